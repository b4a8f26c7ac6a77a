package com.lornerex.activity;

import android.app.Activity;
import android.os.Bundle;

import com.lornerex.controller.ClearRamController;

/**
 * This activity has no layout. It cleans the RAM once, with a toast, and closes.
 */
public class PhoneBoostActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ClearRamController(this).cleanRam(true);
        finish();
    }
}

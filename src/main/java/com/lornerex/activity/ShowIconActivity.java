package com.lornerex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lornerex.constant.Constants;
import com.lornerex.service.LorneRexService;

/**
 * This activity has no layout. It sends one start request to the service with the icon shown and
 * then closes.
 */
public class ShowIconActivity extends Activity {
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // show icon
        Intent startIntent = new Intent(ShowIconActivity.this, LorneRexService.class);
        startIntent.setAction("com.truiton.foregroundservice.action.startforeground");
        startIntent.putExtra(Constants.SHOW_ICON_EXTRA, true);
        // Without overlay permission it closes without contacting the service.
        if (!MainActivity.isSystemAlertPermissionGranted(ShowIconActivity.this)) {
            finish();
            return;
        }
        startService(startIntent);
        finish();
    }
}

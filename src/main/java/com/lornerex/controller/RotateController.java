package com.lornerex.controller;

import android.content.Context;
import android.provider.Settings;

/** Switches the screen's auto rotation (needs the write-settings permission). */
public class RotateController {
    private Context context;

    public RotateController(Context context) {
        this.context = context;
    }

    /** Auto rotation on when checked is 1, else off. */
    public void setRotateSetting(int checked) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION,
                checked == 1 ? 1 : 0);
    }
}

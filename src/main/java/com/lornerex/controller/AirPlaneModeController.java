package com.lornerex.controller;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/** Opens the airplane mode settings (apps may not switch it themselves). */
public class AirPlaneModeController {
    private Context context;

    public AirPlaneModeController(Context context) {
        this.context = context;
    }

    public void gotoAirplaneSetting() {
        Controller.startActivity(context, new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
    }
}

package com.lornerex.controller;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/** Opens the location settings (apps may not switch location themselves). */
public class LocationController {
    private Context context;

    public LocationController(Context context) {
        this.context = context;
    }

    public void gotoLocationSetting() {
        Controller.startActivity(context, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}

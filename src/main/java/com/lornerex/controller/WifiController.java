package com.lornerex.controller;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;

/** Switches wifi and opens the wifi settings. */
public class WifiController {
    private Context context;

    public WifiController(Context context) {
        this.context = context;
    }

    /** Turns wifi on when checked is 1, else off. */
    public void setWifi(int checked) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(checked == 1);
    }

    public void gotoWifiSetting() {
        Controller.startActivity(context, new Intent(Settings.ACTION_WIFI_SETTINGS));
    }
}

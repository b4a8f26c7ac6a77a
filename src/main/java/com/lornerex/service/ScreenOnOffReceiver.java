package com.lornerex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lornerex.activity.MainActivity;

/**
 * Registered by LorneRexService for screen on/off: starts the service again so the icon keeps
 * running. newInstance() always returns the same receiver, so the service can unregister it.
 */
public class ScreenOnOffReceiver extends BroadcastReceiver {
    private static ScreenOnOffReceiver instance;

    public static ScreenOnOffReceiver newInstance() {
        if (instance == null) {
            instance = new ScreenOnOffReceiver();
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        startIconService(context);
    }

    /** Sends the start action to LorneRexService when the app may draw over other apps. */
    public static void startIconService(Context context) {
        if (MainActivity.isSystemAlertPermissionGranted(context)) {
            Intent start = new Intent(context, LorneRexService.class);
            start.setAction("com.truiton.foregroundservice.action.startforeground");
            context.startService(start);
        }
    }
}

package com.lornerex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by LorneRexService for power connected/disconnected: starts the service again so the
 * icon keeps running. newInstance() always returns the same receiver, so the service can
 * unregister it.
 */
public class PlugInControlReceiver extends BroadcastReceiver {
    private static PlugInControlReceiver instance;

    public static PlugInControlReceiver newInstance() {
        if (instance == null) {
            instance = new PlugInControlReceiver();
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ScreenOnOffReceiver.startIconService(context);
    }
}

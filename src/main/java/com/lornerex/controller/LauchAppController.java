package com.lornerex.controller;

import android.content.Context;
import android.content.Intent;

/** Launches an installed app by its package name. */
public class LauchAppController {
    private Context context;

    public LauchAppController(Context context) {
        this.context = context;
    }

    /** Does nothing when the package has no launch screen (e.g. it was uninstalled). */
    public void launchApp(String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            Controller.startActivity(context, intent);
        }
    }
}

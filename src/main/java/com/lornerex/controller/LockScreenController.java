package com.lornerex.controller;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.lornerex.service.NavigationService;

/**
 * Locks the screen through the accessibility service (Android P on); while that service is not
 * connected, opens the accessibility settings so the user can turn it on.
 */
public class LockScreenController {
    private Context context;

    public LockScreenController(Context context) {
        this.context = context;
    }

    public void handleClickLockScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && NavigationService.navigationService != null) {
            NavigationService.navigationService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN);
        } else {
            Controller.startActivity(context, new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        }
    }
}

package com.lornerex.controller;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Steps the manual screen brightness through low, medium and high; the level 0/1/2 is the image
 * level of the brightness icon.
 */
public class BrightnessController {
    private static final int[] BRIGHTNESS = {64, 128, 255};
    private Context context;

    public BrightnessController(Context context) {
        this.context = context;
    }

    /** Sets the next brightness step and returns its level. */
    public int switchBrighness() {
        int level = (getBrighnessImageLevel() + 1) % BRIGHTNESS.length;
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, BRIGHTNESS[level]);
        return level;
    }

    /** The step nearest to the stored brightness. */
    public int getBrighnessImageLevel() {
        int brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        if (brightness < 96) {
            return 0;
        }
        return brightness < 192 ? 1 : 2;
    }

    public void gotoBrightnessSetting() {
        Controller.startActivity(context, new Intent(Settings.ACTION_DISPLAY_SETTINGS));
    }
}

package com.lornerex.animation;

import android.app.Activity;

/**
 * Transitions between the app's screens, made of the framework's slide animations.
 */
public class ActivityAnim {
    /** Slides the closing screen out to the right; call it right after finish(). */
    public static void slideOut(Activity activity) {
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
}

/*
 * Stand-in for the ad network's wrapper, which is not available here. It shows no ad.
 */
package com.lornerex.util;

import android.app.Activity;

/** Reloads the native ad of a settings screen: stand-in, does nothing. */
public class AdmobNativeAdvanceUtils {
    public static void refreshAdMain(Activity activity, int screen) {
    }
}

/*
 * Stand-in for the ad network's wrapper, which is not available here. It shows no ad.
 */
package com.lornerex.util;

import android.app.Activity;

/** Hides the native ad of premium users: stand-in, does nothing. */
public class AdmobUtils {
    public static void hideAdsNative(Activity activity) {
    }
}

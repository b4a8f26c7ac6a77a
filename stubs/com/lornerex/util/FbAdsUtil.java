/*
 * Stand-in for the ad network's wrapper, which is not available here. It shows no ad.
 */
package com.lornerex.util;

import android.app.Activity;

/** Native ads of the settings screens: stand-in, does nothing. */
public class FbAdsUtil {
    public static void showNativeAd(Activity activity) {
    }

    public static void showNativeAd_120(Activity activity, boolean show) {
    }
}

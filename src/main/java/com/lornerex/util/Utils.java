/*
 * Checks whether the device runs at least Android M (API 23) or Android O (API 26).
 */
package com.lornerex.util;

import android.os.Build;

public class Utils {
    public static boolean isAndroid23() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAndroid26() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}

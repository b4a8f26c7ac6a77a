/*
 * Shows a toast with the given text and duration in one call.
 */
package com.lornerex.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    public static void showToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }
}

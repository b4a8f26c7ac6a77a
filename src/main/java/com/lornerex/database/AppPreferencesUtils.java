package com.lornerex.database;

import android.content.Context;

/**
 * The same preferences as SharedPreferenceUtils, under the name the service uses.
 */
public class AppPreferencesUtils extends SharedPreferenceUtils {
    private AppPreferencesUtils(Context context) {
        super(context);
    }
}

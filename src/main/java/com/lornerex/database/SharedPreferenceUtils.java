/*
 * Reads and writes ints and booleans in one private preferences file opened through the
 * application context, so the passed-in activity or service is not kept. Getters fall back to the
 * given default for a missing key, and setters write in the background with apply().
 */
package com.lornerex.database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed reads and writes on the app's SharedPreferences.
 */
public class SharedPreferenceUtils {
    private static final String PREFS = "lornerex_prefs";
    private final SharedPreferences prefs;

    protected SharedPreferenceUtils(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Builds a new wrapper on every call, but all wrappers share the same file.
     */
    public static SharedPreferenceUtils getInstance(Context context) {
        return new SharedPreferenceUtils(context);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void setInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}

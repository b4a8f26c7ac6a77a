/*
 * Writes each item of an action list to the debug log as index, action code and name, and prints
 * "null" for null entries.
 */
package com.lornerex.util;

import android.util.Log;

import com.lornerex.datamodel.ActionItem;

import java.util.List;

public class LogUtils {
    public static void showLogList(String tag, List<ActionItem> list) {
        for (int i = 0; i < list.size(); i++) {
            ActionItem item = list.get(i);
            Log.d(tag, i + ": " + (item == null ? "null" : item.getAction() + " " + item.getName()));
        }
    }
}

package com.lornerex.constant;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.assistivetouch.quicktouch.R;
import com.lornerex.datamodel.ActionItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Every action as one shared ActionItem per code, so a checked state set on an item shows in
 * every list that holds it. LorneRexApplication builds them once it has a context.
 */
public class ACTION {
    public static ActionItem ADD_APP;

    private static final LinkedHashMap<Integer, ActionItem> actionMap = new LinkedHashMap<>();

    /** The choices of the gesture dialog: none, then each code that the service's doAction handles. */
    private static final int[] GESTURE_CODES = {1029, 1026, 1027, 1000, 1020, 1018, 1021, 1002, 1009,
            1010, 1022, 1023, 1028, 1019};

    public static void init(Context context) {
        actionMap.clear();
        put(context, 1000, "Home", R.drawable.ic_home);
        put(context, 1001, "Settings", R.drawable.ic_setting_panel);
        put(context, 1002, "Lock screen", R.drawable.ic_lock);
        put(context, 1003, "Favourites", R.drawable.ic_favor_panel);
        put(context, 1004, "Location", R.drawable.ic_location);
        put(context, 1005, "Wifi", R.drawable.ic_wifi);
        put(context, 1006, "Airplane mode", R.drawable.ic_airplane);
        put(context, 1007, "Bluetooth", R.drawable.ic_bluetooth);
        put(context, 1008, "Auto rotate", R.drawable.ic_rotate);
        put(context, 1009, "Clear RAM", R.drawable.ic_clear_ram);
        put(context, 1010, "Flashlight", R.drawable.ic_flashlight);
        put(context, 1011, "Back to menu", R.drawable.ic_back_main);
        put(context, 1012, "Sound mode", R.drawable.ic_sound_mode);
        put(context, 1013, "Add app", R.drawable.ic_add_app);
        put(context, 1014, "Back to menu", R.drawable.ic_back_main);
        put(context, 1015, "Volume up", R.drawable.ic_volume_up);
        put(context, 1016, "Volume down", R.drawable.ic_volume_down);
        put(context, 1017, "Brightness", R.drawable.ic_brightness);
        put(context, 1018, "Notifications", R.drawable.ic_notification);
        put(context, 1019, "Recent apps", R.drawable.ic_recents);
        put(context, 1020, "All apps", R.drawable.ic_all_apps);
        put(context, 1021, "Screenshot", R.drawable.ic_screenshot);
        put(context, 1022, "Back", R.drawable.ic_back);
        put(context, 1023, "Power", R.drawable.ic_power);
        put(context, 1025, "Mobile data", R.drawable.ic_mobile_data);
        put(context, 1026, "Open menu", R.drawable.ic_open_menu);
        put(context, 1027, "Hide icon", R.drawable.ic_hide_icon);
        put(context, 1028, "Camera", R.drawable.ic_camera);
        put(context, 1029, "None", R.drawable.ic_none);
        ADD_APP = actionMap.get(1013);
    }

    private static void put(Context context, int action, String name, int icon) {
        // mutate() gives each item its own drawable state, so an image level set on one button
        // does not change the others.
        actionMap.put(action, new ActionItem(action, name,
                ContextCompat.getDrawable(context, icon).mutate(), 0, null));
    }

    public static LinkedHashMap<Integer, ActionItem> getActionMap() {
        return actionMap;
    }

    public static ArrayList<ActionItem> getActionGestureList() {
        ArrayList<ActionItem> list = new ArrayList<>();
        for (int code : GESTURE_CODES) {
            list.add(actionMap.get(code));
        }
        return list;
    }

    /** The actions a main or setting panel slot can hold: every code but add app and the gesture-only ones. */
    public static ArrayList<ActionItem> getActionMenuList() {
        ArrayList<ActionItem> list = new ArrayList<>();
        for (ActionItem item : actionMap.values()) {
            if (item.getAction() < 1026 && item != ADD_APP) {
                list.add(item);
            }
        }
        return list;
    }
}

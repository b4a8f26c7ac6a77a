/*
 * Holds app-wide settings in one private preferences file: gesture actions as ints keyed by
 * gesture name, display settings with defaults, and three nine-slot menu lists. onCreate
 * initialises ACTION before loading the lists, because loadList looks each stored code up in
 * ACTION's action map. The lists live in memory. Callers change a returned list in place, then
 * call saveList, which writes it as a comma-joined string that loadList turns back into items on
 * the next load.
 */
package com.lornerex;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.assistivetouch.quicktouch.R;
import com.lornerex.constant.ACTION;
import com.lornerex.datamodel.ActionItem;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * App-wide state: the gesture actions, the display settings and the three menu lists, kept in the
 * app's preferences.
 */
public class LorneRexApplication extends Application {
    private static final String PREFS = "lornerex_settings";

    /**
     * Action codes for the first-run lists, used only while nothing is saved under the list's key.
     * Each code is looked up in ACTION's map, and a code may repeat, as in the favourite list.
     */
    private static final int[] DEFAULT_MAIN = {1000, 1003, 1001, 1002, 1009, 1021, 1018, 1019, 1022};
    private static final int[] DEFAULT_FAVOR = {1011, 1013, 1013, 1013, 1013, 1013, 1013, 1013, 1013};
    private static final int[] DEFAULT_SETTING = {1014, 1005, 1007, 1010, 1008, 1012, 1017, 1015, 1016};

    private ArrayList<ActionItem> actionListMain = new ArrayList<>(9);
    private ArrayList<ActionItem> actionListFavor = new ArrayList<>(9);
    private ArrayList<ActionItem> actionListSetting = new ArrayList<>(9);

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before loadDataList, since loadList resolves every code through
        // ACTION.getActionMap().
        ACTION.init(this);
        loadDataList();
    }

    private SharedPreferences prefs() {
        // Each call asks for the same named file. apply() updates the in-memory copy at once, so a
        // later read here sees the write.
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    public int getGestureAction(String key) {
        // The default depends on the gesture: "one_click" gives 1026, "long_press" gives 1027 and
        // any other key gives 1029.
        int def = "one_click".equals(key) ? 1026 : "long_press".equals(key) ? 1027 : 1029;
        return prefs().getInt(key, def);
    }

    public void setGestureAction(String key, int action) {
        prefs().edit().putInt(key, action).apply();
    }

    /** Speed level: 1 quick, 2 normal, 3 smooth. */
    public int getDisplayAnim() {
        return prefs().getInt("display_anim", 2);
    }

    /** Offset above a base of 50 percent of the icon size. */
    public int getDisplaySize() {
        return prefs().getInt("display_size", 50);
    }

    /** Offset above a floor of 10 percent opacity. */
    public int getDisplayAlpha() {
        return prefs().getInt("display_alpha", 30);
    }

    public int getDisplayTheme() {
        return prefs().getInt("display_theme", 0);
    }

    /** Opaque ARGB colour of the menu buttons. */
    public int getDisplayBackground() {
        return prefs().getInt("display_background", 0xFF263238);
    }

    /** The floating icon's themes, as drawable ids. */
    public ArrayList<Integer> getThemeList() {
        return new ArrayList<>(Arrays.asList(R.drawable.ic_theme_circle, R.drawable.ic_theme_ring,
                R.drawable.ic_theme_square));
    }

    /**
     * Replaces all three list references. Lists handed out earlier keep their old contents and are
     * no longer the ones held here.
     */
    public void loadDataList() {
        actionListMain = loadList("list_main", DEFAULT_MAIN);
        actionListFavor = loadList("list_favor", DEFAULT_FAVOR);
        actionListSetting = loadList("list_setting", DEFAULT_SETTING);
    }

    public ArrayList<ActionItem> getActionListMain() {
        return actionListMain;
    }

    public ArrayList<ActionItem> getActionListFavor() {
        return actionListFavor;
    }

    public ArrayList<ActionItem> getActionListSetting() {
        return actionListSetting;
    }

    /** Stores each slot as its action code, or an app as its package name. */
    public void saveList(String key, ArrayList<ActionItem> list) {
        ArrayList<String> slots = new ArrayList<>();
        for (ActionItem item : list) {
            // Code 2000 marks an app slot, saved by package name so loadList can rebuild it. For
            // example, an action 1011 and an app give "1011,com.example.app".
            slots.add(item.getAction() == 2000 ? item.getPackageName() : String.valueOf(item.getAction()));
        }
        prefs().edit().putString(key, TextUtils.join(",", slots)).apply();
    }

    private ArrayList<ActionItem> loadList(String key, int[] defaults) {
        ArrayList<ActionItem> list = new ArrayList<>(9);
        // Null means the list was never saved, so the defaults apply.
        String saved = prefs().getString(key, null);
        if (saved == null) {
            for (int code : defaults) {
                list.add(ACTION.getActionMap().get(code));
            }
            return list;
        }
        PackageManager pm = getPackageManager();
        for (String slot : saved.split(",")) {
            // Digit-only slots are action codes. Anything else is taken as a package name, as
            // saveList writes it.
            if (TextUtils.isDigitsOnly(slot)) {
                list.add(ACTION.getActionMap().get(Integer.parseInt(slot)));
                continue;
            }
            try {
                ApplicationInfo info = pm.getApplicationInfo(slot, 0);
                // Rebuilt with code 2000, so saveList writes the package name back out. The label
                // and icon come from the app as it is installed now.
                list.add(new ActionItem(2000, pm.getApplicationLabel(info).toString(),
                        pm.getApplicationIcon(info), 1, slot));
            } catch (PackageManager.NameNotFoundException e) {
                // The app is no longer installed: its slot offers "add app" again.
                list.add(ACTION.ADD_APP);
            }
        }
        // One item per saved slot, in saved order.
        return list;
    }
}

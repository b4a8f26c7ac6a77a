package com.lornerex.datamodel;

import android.graphics.drawable.Drawable;

/**
 * One menu action: its code, name and icon; checked holds the on/off state, or the image level of
 * the multi-step actions; packageName is set for a launchable app (action 2000).
 */
public class ActionItem {
    private int action;
    private String name;
    private Drawable icon;
    private int checked;
    private String packageName;

    public ActionItem(int action, String name, Drawable icon, int checked, String packageName) {
        this.action = action;
        this.name = name;
        this.icon = icon;
        this.checked = checked;
        this.packageName = packageName;
    }

    public int getAction() {
        return action;
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return icon;
    }

    public int isChecked() {
        return checked;
    }

    public void setChecked(int checked) {
        this.checked = checked;
    }

    public String getPackageName() {
        return packageName;
    }
}

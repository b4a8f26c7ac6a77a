package com.lornerex.constant;

public class Constants {
    /** Boolean extra of the service's start intent: false starts it with the icon hidden. */
    public static final String SHOW_ICON_EXTRA = "show_icon_extra";
}

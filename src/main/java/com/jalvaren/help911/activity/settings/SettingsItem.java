/*
 * Lists the settings rows, each with a label resource, an optional leading icon and a trailing row
 * drawable. Constructors chain from label only, to label and icon, to all three. Every constant
 * uses one of the first two forms, so each row gets the right_stroke drawable. Declaration order
 * matters, because SettingsHomeActivity places its switch rows between ordinals 7 and 8.
 */
package com.jalvaren.help911.activity.settings;

import com.jalvaren.help911.core.R;

public enum SettingsItem {
    FEEDBACK(R.string.contact_support),
    EditInfoAndFamilyList(R.string.set_family_list, R.drawable.my_profile_and_contacts),
    SMART_LOCATIONS(R.string.add_smart_location, R.drawable.smart_location),
    EMERGENCY_NUMBER(R.string.set_emergency_number),
    GPS_SETTINGS(R.string.gps_setup),
    RATE_THIS_APP(R.string.rate_this_app),
    TERMS(R.string.terms_of_use),
    EMERGENCY_NUMBERS(R.string.emergency_numbers),
    TEXT_911(R.string.settings_text_911_title),
    PEBBLE_WATCH_NEWS(R.string.settings_pebble_watch_news_title),
    WhatIsQrScan(R.string.what_is_qr_scan)
    ;

    private final int label;
    private final int itemTypeDrawable;
    /**
     * Null means the row has no icon of its own.
     */
    private final Integer icon;

    private SettingsItem(final int setting) {
        this(setting, null);
    }

    private SettingsItem(final int setting, final Integer icon) {
        this(setting, icon, R.drawable.right_stroke);
    }

    private SettingsItem(final int setting, final Integer icon, final int itemTypeDrawable) {
        this.label = setting;
        this.itemTypeDrawable = itemTypeDrawable;
        this.icon = icon;
    }

    public int getLabel () {
        return label;
    }

    public int getItemTypeDrawable() {
        return itemTypeDrawable;
    }

    public Integer getIcon() {
        return icon;
    }
}

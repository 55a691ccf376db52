package com.jalvaren.help911.notification;

import com.jalvaren.help911.core.R;

/**
 * The app's notification channels: id and the string resource of the name users see.
 */
public enum ChannelDescriptors {
    Alerts("alerts", R.string.alerts),
    Reports("reports", R.string.reports);

    private final String id;
    private final int nameRes;

    ChannelDescriptors(String id, int nameRes) {
        this.id = id;
        this.nameRes = nameRes;
    }

    public String id() {
        return id;
    }

    public int nameRes() {
        return nameRes;
    }
}

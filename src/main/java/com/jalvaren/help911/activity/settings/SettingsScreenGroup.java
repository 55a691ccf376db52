/*
 * Screen group for the settings tab: it reports SettingsHome as its action, saves no instance
 * state and, on back, does not close the app.
 */
package com.jalvaren.help911.activity.settings;

import android.os.Bundle;

import com.jalvaren.help911.activity.ScreenGroup;
import com.jalvaren.help911.enums.AttachedActivity;

public class SettingsScreenGroup extends ScreenGroup {

    @Override
    public AttachedActivity getAction() {
        return AttachedActivity.SettingsHome;
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
    }

    @Override
    protected boolean shouldCloseAppOnBack() {
        return false;
    }
}

package com.jalvaren.help911.activity;

import android.app.Activity;
import android.view.KeyEvent;

import com.jalvaren.help911.enums.AttachedActivity;

/**
 * Screen group hosting AlertListActivity.
 */
public class AlertListGroup extends ScreenGroup {

    @Override
    public AttachedActivity getAction() {
        return AttachedActivity.Alerts;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys the current AlertListActivity does not consume destroy the current screen. Every
        // key event is reported as consumed.
        final Activity localActivity = getLocalActivityManager().getCurrentActivity();

        if (localActivity != null
                && localActivity instanceof AlertListActivity
                && ((AlertListActivity) (localActivity)).handleOnKeyDown(keyCode, event)) {
            return true;
        }
        destroyActivity();
        return true;
    }

    @Override
    protected boolean shouldCloseAppOnBack() {
        return false;
    }
}

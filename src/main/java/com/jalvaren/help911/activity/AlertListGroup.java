/*
 * Host ScreenGroup for the alert list, reporting AttachedActivity.Alerts as its action. Each key
 * press goes first to the current AlertListActivity. The group itself does not close the app on
 * back.
 */
package com.jalvaren.help911.activity;

import android.app.Activity;
import android.view.KeyEvent;

import com.jalvaren.help911.enums.AttachedActivity;

public class AlertListGroup extends ScreenGroup {

    @Override
    public AttachedActivity getAction() {
        return AttachedActivity.Alerts;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back press the current AlertListActivity does not consume destroys the current screen.
        // Other unconsumed keys get their default handling.
        final Activity localActivity = getLocalActivityManager().getCurrentActivity();

        if (localActivity != null
                && localActivity instanceof AlertListActivity
                && ((AlertListActivity) (localActivity)).handleOnKeyDown(keyCode, event)) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            destroyActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns false; back presses that AlertListActivity does not consume are already handled in
     * onKeyDown by destroying the current screen.
     */
    @Override
    protected boolean shouldCloseAppOnBack() {
        return false;
    }
}

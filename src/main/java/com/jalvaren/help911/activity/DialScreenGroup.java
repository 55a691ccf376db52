/*
 * A ScreenGroup whose root screen is DialHome, which saves no instance state and does not close
 * the app on back.
 */
package com.jalvaren.help911.activity;

import android.os.Bundle;

import com.jalvaren.help911.enums.AttachedActivity;

public class DialScreenGroup extends ScreenGroup {

    @Override
    public AttachedActivity getAction() {
        return AttachedActivity.DialHome;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // do nothing to save instance state
    }

    @Override
    protected boolean shouldCloseAppOnBack() {
        return false;
    }

}

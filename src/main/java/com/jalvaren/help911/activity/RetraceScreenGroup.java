/*
 * A ScreenGroup whose root screen is Retrace. Pressing back on the root switches to the Home tab
 * instead of closing the app, and the group saves no instance state.
 */
package com.jalvaren.help911.activity;

import android.os.Bundle;

import com.jalvaren.help911.enums.AttachedActivity;

public class RetraceScreenGroup extends ScreenGroup {

    @Override
    protected boolean shouldCloseAppOnBack() {
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {}

    @Override
    public AttachedActivity getAction() {
        return AttachedActivity.Retrace;
    }
}

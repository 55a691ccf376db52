/*
 * A ScreenGroup for the help screen, with shouldCloseAppOnBack returning false.
 */
package com.jalvaren.help911.activity;

import com.jalvaren.help911.enums.AttachedActivity;

public class HelpScreenGroup extends ScreenGroup {

    @Override
    public AttachedActivity getAction() {
        return AttachedActivity.HelpScreen;
    }

    @Override
    protected boolean shouldCloseAppOnBack() { return false; }
}

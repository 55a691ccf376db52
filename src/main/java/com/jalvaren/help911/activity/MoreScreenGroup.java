/*
 * Screen group reporting AttachedActivity.More as its action; it saves no instance state and does
 * not close the app on back.
 */
package com.jalvaren.help911.activity;

import android.os.Bundle;

import com.jalvaren.help911.enums.AttachedActivity;

public class MoreScreenGroup extends ScreenGroup {

	@Override
	public AttachedActivity getAction() {
		return AttachedActivity.More;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// do not save state
	}

	@Override
	protected boolean shouldCloseAppOnBack() {
		return false;
	}
	
	

}

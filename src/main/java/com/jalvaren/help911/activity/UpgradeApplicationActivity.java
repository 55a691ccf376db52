/*
 * Screen without a title bar that asks a question and offers an upgrade button plus an optional
 * cancel button, all configured through intent extras read in onCreate. Blank question or label
 * extras leave the layout's own texts in place. Pressing the upgrade button either just closes the
 * screen, when the action extra equals "none", or first passes this activity to the configuration
 * object's upgradeLabelClicked and then closes.
 */
package com.jalvaren.help911.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.jalvaren.help911.ConfigurationFactory;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.ui.ViewUtil;

import org.apache.commons.lang3.StringUtils;

public class UpgradeApplicationActivity extends Activity {
	
	private static final String EXTRA_UPGRADE_LABEL = "upgrade";
	private static final String EXTRA_QUESTION = "question";
	private static final String EXTRA_SHOW_CANCEL = "show_cancel";
	private static final String EXTRA_UPGRADE_ACTION = "u_a";
	private static final String UPGRADE_ACTION_NONE = "none";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, because the platform throws if a
		// window feature is requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.upgrade_application_activity);

		String question = getIntent().getStringExtra(EXTRA_QUESTION);
		if (StringUtils.isNotBlank(question)) {
			TextView v = (TextView) findViewById(R.id.question);
			v.setText(question);
		}

		String upgradeString = getIntent().getStringExtra(EXTRA_UPGRADE_LABEL);
		TextView okButton = (TextView) findViewById(R.id.btn_ok);
		if (StringUtils.isNotBlank(upgradeString)) {
			okButton.setText(upgradeString);
		}

		// A missing extra defaults to true, so callers must pass false explicitly to hide the
		// cancel button.
		boolean showCancel = getIntent().getBooleanExtra(EXTRA_SHOW_CANCEL, true);
		if (showCancel) {
			findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		} else {
			ViewUtil.hide(findViewById(R.id.btn_cancel));
		}
		
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The action extra is read at click time, not in onCreate, and any value other
				// than exactly "none", including a missing extra (null), takes the upgrade path.
				String action = getIntent().getStringExtra(EXTRA_UPGRADE_ACTION);
				if(UPGRADE_ACTION_NONE.equals(action)){
					finish();
				} else {
					ConfigurationFactory.get(getApplicationContext()).upgradeLabelClicked(UpgradeApplicationActivity.this);
					finish();
				}
			}
		});
	}
}

/*
 * Displays one announcement, the name and description of an ExtendedRequestMetadata taken from the
 * intent on first start and from the saved state after recreation, and writes it back in
 * onSaveInstanceState so both sources stay in step. The close button hands shutdown to the parent
 * screen group when one exists, otherwise it finishes the activity.
 */
package com.jalvaren.help911.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalvaren.help911.core.R;
import com.jalvaren.help911.model.ExtendedRequestMetadata;
import com.jalvaren.help911.util.DoubleClickProtectionOnClickListener;
import com.jalvaren.help911.util.Utils;

public class ViewAnnouncementActivity extends BaseActivity {

	public static final String REQUEST = "request";

	private ExtendedRequestMetadata requestMetadata;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			requestMetadata = (ExtendedRequestMetadata) getIntent().getSerializableExtra(REQUEST);
		} else {
			requestMetadata = (ExtendedRequestMetadata) savedInstanceState.getSerializable(REQUEST);
		}

		// Missing metadata only shows a toast and returns before any layout is set; the activity
		// is not finished here.
		if (requestMetadata == null) {
			Utils.showToast(getApplicationContext(), R.string.failed_to_initialize_operation);
			return;
		}

		setContentView(R.layout.view_announcement_activity);

		TextView descriptionView = (TextView) findViewById(R.id.announcement);
		descriptionView.setText(requestMetadata.getDescription());

		findViewById(R.id.btn_cancel).setOnClickListener(new DoubleClickProtectionOnClickListener() {

			@Override
			public void doClickAction(View v) {
				ScreenGroup parent = getParentActivity();
				if (parent != null) {
					parent.destroyActivity();
				} else {
					finish();
				}
			}
		});
		TextView tvTitle = (TextView) findViewById(R.id.title);
		// A blank name hides the title view entirely instead of showing empty text.
		if (Utils.isBlank(requestMetadata.getName())) {
			tvTitle.setVisibility(View.GONE);
		} else {
			tvTitle.setText(requestMetadata.getName());
		}
		TextView header = (TextView) findViewById(R.id.header_title);
		header.setVisibility(View.VISIBLE);
		header.setText(R.string.announcement);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Uses the same key as the intent extra, so onCreate reads it back under REQUEST on
		// recreation.
		outState.putSerializable(REQUEST, requestMetadata);
	}

}

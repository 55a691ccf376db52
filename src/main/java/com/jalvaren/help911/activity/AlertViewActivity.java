/*
 * Shows one alert's name, description and short date, and offers directions when its city service
 * has coordinates. The alert comes from the "bk_message" intent extra on first creation and from
 * saved state on recreation, and onSaveInstanceState writes it back under that same key. Cancel
 * and the back key both close through finishActivity. Any exception while filling the views shows
 * a toast and closes the screen.
 */
package com.jalvaren.help911.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.jalvaren.help911.core.R;
import com.jalvaren.help911.model.ExtendedRequestMetadata;
import com.jalvaren.help911.util.DoubleClickProtectionOnClickListener;
import com.jalvaren.help911.util.Utils;

/**
 * Alert details screen.
 */
public class AlertViewActivity extends BaseActivity {

    private ExtendedRequestMetadata alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_view);

        TextView tvHeaderTitle = (TextView)findViewById(R.id.header_title);
        tvHeaderTitle.setText( R.string.alert_details );
        tvHeaderTitle.setVisibility(View.VISIBLE);

        findViewById(R.id.btn_cancel).setOnClickListener(new DoubleClickProtectionOnClickListener() {
            @Override
            public void doClickAction(View v) {
                finishActivity();
            }
        });

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // This key has to match the one used in onSaveInstanceState, or a recreated screen
            // gets null.
            alert = (ExtendedRequestMetadata)intent.getSerializableExtra("bk_message");
        } else {
            alert = (ExtendedRequestMetadata)savedInstanceState.getSerializable("bk_message");
        }
        // A null alert makes the first getName call throw, which the catch below turns into the
        // failed-to-load toast.
        try {
            ((TextView)findViewById(R.id.message_title)).setText(alert.getName());
            ((TextView)findViewById(R.id.message)).setText(alert.getDescription());
            ((TextView)findViewById(R.id.message_time)).setText(alert.getShortDateAsString());

            // directions are only offered when the alert has coordinates
            if (alert.getCityService() != null && alert.getCityService().getLat() != null && alert.getCityService().getLon() != null) {
                View directionsView = findViewById(R.id.get_directions);
                directionsView.setVisibility(View.VISIBLE);
                directionsView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    // For lat 40.5 and lon -3.7 the destination becomes "daddr=40.5,-3.7", with
                    // the user's current location as the start.
                    String url = "https://maps.google.com?saddr=Current+Location&daddr=" + alert.getCityService().getLat() + "," + alert.getCityService().getLon();
                    Utils.startWebBrowser(url, AlertViewActivity.this, AlertViewActivity.this, getString(R.string.alert_details));
                    }
                });
            }
        } catch (Exception e) {
            Utils.showToast(this, R.string.failed_to_load_screen);
            finishActivity();
            return;
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("bk_message", alert);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishActivity();
            // Returning true consumes the key, so the default back handling does not also run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void finishActivity() {
        // When hosted inside a ScreenGroup, the parent is asked to remove this screen; otherwise
        // the activity simply finishes.
        final ScreenGroup parentActivity = getParentActivity();
        if (parentActivity == null) {
            finish();
        } else {
            parentActivity.destroyActivity();
        }
    }
    
}

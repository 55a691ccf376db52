package com.jalvaren.help911.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.jalvaren.help911.Help911Application;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.service.CountryEmergencyInfo;
import com.jalvaren.help911.util.Utils;

/**
 * Shows the warning view while the 24 h limit of family alerts (max_sends_per_24_hours) is
 * reached, with the time until the next alert can go out and the police number; hides it
 * otherwise.
 */
public class ReportLimitReachedWarningMsgManager {
	private final TextView warningView;

	public ReportLimitReachedWarningMsgManager(TextView warningView) {
		this.warningView = warningView;
	}

	public void handle(Context context, Help911Application app) {
		Long remaining = Datasource.calcTimeToNextPost(app);
		if (remaining == null) {
			warningView.setVisibility(View.GONE);
			return;
		}
		String waitText = Utils.remainingTimeToWait(remaining, context);
		CountryEmergencyInfo emergencyInfo = Datasource.getCountryEmergencyInfoOrDefault(app);
		String police = emergencyInfo != null ? emergencyInfo.getPolice() : null;
		if (Utils.isBlank(police)) {
			warningView.setText(context.getString(R.string.maximum_alerts_reached_warning_wo_police, waitText));
		} else {
			warningView.setText(context.getString(R.string.maximum_alerts_reached_warning, waitText, police));
		}
		warningView.setVisibility(View.VISIBLE);
	}
}

/*
 * Asks whether emergency dials should require confirmation. Either answer stores the choice, marks
 * the question as asked, opens MainActivity and finishes this screen.
 */
package com.jalvaren.help911.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;

public class EmergencyDialConfirmationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_emergency_dial_confirmation);
        // The header back button is hidden, leaving the two answers as the screen's own way out.
        findViewById(R.id.btn_back).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.title)).setText(R.string.emergency_settings);
    }

    /**
     * Public and taking a View, matching the signature the layout's onClick handlers use, since no
     * listeners are set here.
     */
    public void answerNo(View v) {
        Datasource.setEmergencyDialConfirmationEnabled(false, this);
        Datasource.emergencyDialConfirmationAsked(this);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    public void answerYes(View v) {
        Datasource.setEmergencyDialConfirmationEnabled(true, this);
        Datasource.emergencyDialConfirmationAsked(this);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}

package com.jalvaren.help911.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.ui.ViewUtil;
import com.jalvaren.help911.util.DoubleClickProtectionOnClickListener;
import com.jalvaren.help911.util.Utils;

public class AcceptAgreementsActivity extends BaseActivity {

    private TextView btnAccept;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accept_agreements_activity);
        initVariables();
        initListeners();
    }

    private void initVariables() {
        // The layout's btn_next is reused as the accept button, so its label, colour and
        // visibility are set here in code.
        btnAccept = findViewById(R.id.btn_next);
        btnAccept.setText(R.string.i_agree);
        btnAccept.setTextColor(getResources().getColor(R.color.red_text_color));
        ViewUtil.show(btnAccept);

        ViewUtil.hide(findViewById(R.id.btn_back));
    }

    private void initListeners() {
        btnAccept.setOnClickListener(new DoubleClickProtectionOnClickListener() {
            @Override
            public void doClickAction(View view) {
                Datasource.setAcceptTerms(getApplicationContext(), true);
                emailSettingsScreen();
            }
        });
    }

    private void emailSettingsScreen() {
        if (PhoneVerificationActivity.shouldLaunchPhoneVerification(this)) {
            PhoneVerificationActivity.start(false, this);
            finish();
        } else {
            Intent intent = new Intent(this, ContactSettingsActivity.class);
            intent.putExtra("bk_first_time_screen", true);
            startActivity(intent);
            finish();
        }
    }

    /**
     * The public View-parameter signature matches an android:onClick handler; it opens the
     * supported-areas link in a browser titled with text_911_areas.
     */
    public void onSupportedAreasClick(View view) {
        String supportedAreasUrl = getString(R.string.tutorial_step4_link);
        Utils.startWebBrowser(supportedAreasUrl, AcceptAgreementsActivity.this, this, getString(R.string.text_911_areas));
    }
}

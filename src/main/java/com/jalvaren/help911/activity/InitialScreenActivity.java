/*
 * Shows the first-run screen with only a Next button; a tap records the screen as shown, opens
 * TutorialActivity and finishes this activity, so Back from the tutorial does not return here.
 */
package com.jalvaren.help911.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.ui.ViewUtil;
import com.jalvaren.help911.util.DoubleClickProtectionOnClickListener;

/**
 * First-run screen. Next records it as shown and opens the tutorial, which leads on to the terms.
 */
public class InitialScreenActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.initial_screen_activity);
        setHeaderTitle(R.string.initial_screen);

        // The back button is hidden because this screen begins the flow and has no earlier step.
        ViewUtil.hide(findViewById(R.id.btn_back));
        TextView next = findViewById(R.id.btn_next);
        next.setText(R.string.btn_next);
        ViewUtil.show(next);
        next.setOnClickListener(new DoubleClickProtectionOnClickListener() {
            @Override
            public void doClickAction(View view) {
                // Recorded before the tutorial starts, so the flag is saved even if the user
                // leaves during the tutorial.
                Datasource.initialScreenShown(getApplicationContext());
                startActivity(new Intent(InitialScreenActivity.this, TutorialActivity.class));
                finish();
            }
        });
    }
}

/*
 * Shows a help screen with three actions: a phone call, an SMS and a chat page opened in the
 * browser under the chat title. The back button returns to the Home tab when the screen is hosted
 * inside a ScreenGroup that has a MainActivity, and otherwise closes the activity.
 */
package com.jalvaren.help911;

import android.os.Bundle;

import com.jalvaren.help911.activity.BaseActivity;
import com.jalvaren.help911.activity.MainActivity;
import com.jalvaren.help911.activity.ScreenGroup;
import com.jalvaren.help911.enums.Tab;
import com.jalvaren.help911.util.Utils;

public class HelpActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(com.jalvaren.help911.core.R.layout.help_activity);

        findViewById(com.jalvaren.help911.core.R.id.call).setOnClickListener(i -> Utils.makePhoneCall("988", false, null, this));

        findViewById(com.jalvaren.help911.core.R.id.text).setOnClickListener(i -> Utils.sendSmsTo("988", this));

        findViewById(com.jalvaren.help911.core.R.id.chat).setOnClickListener(i -> Utils.startWebBrowser("https://suicidepreventionlifeline.org/chat/", this,
                this, getString(com.jalvaren.help911.core.R.string.chat)));

        // Returns early after switching tabs, so finish is reached only when there is no parent
        // ScreenGroup or that group has no MainActivity.
        findViewById(com.jalvaren.help911.core.R.id.btn_back).setOnClickListener(i -> {
            ScreenGroup parentActivity = getParentActivity();
            if (parentActivity != null) {
                MainActivity mainActivity = parentActivity.getMainActivity();
                if (mainActivity != null) {
                    mainActivity.setCurrentTab(Tab.Home);
                    return;
                }
            }
            finish();
        });
    }


}

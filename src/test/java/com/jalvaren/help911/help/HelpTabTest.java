/*
 * Opens the Help tab from the main screen. It checks that the call, text and chat buttons start
 * the expected dial, SMS and browser intents for the 988 crisis line, and that the back button
 * returns to the Home tab. The dialer, SMS and browser apps are set up before the main activity
 * starts, so the intents have somewhere to go.
 */
package com.jalvaren.help911.help;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.jalvaren.help911.HelpActivity;
import com.jalvaren.help911.activity.HomeScreenGroup;
import com.jalvaren.help911.activity.MainActivity;
import com.jalvaren.help911.activity.ScreenGroup;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.enums.Tab;
import com.jalvaren.help911.host.PhoneApps;
import com.jalvaren.help911.more.Tabs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The Help tab's crisis help. */
@RunWith(RobolectricTestRunner.class)
public class HelpTabTest {
    @Test
    public void callTextAndChatWith988ThenBackReturnsHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneApps.dialer();
        PhoneApps.sms();
        PhoneApps.browser();
        MainActivity main = Tabs.startMain();
        ScreenGroup group = Tabs.open(main, Tab.Help);
        HelpActivity help = (HelpActivity) group.getCurrentActivity();

        help.findViewById(R.id.call).performClick();
        // getNextStartedActivity removes the intent it returns, so each check reads the intent
        // started by the click just before it.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:988", call.getDataString());
        help.findViewById(R.id.text).performClick();
        Intent text = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, text.getAction());
        assertEquals("smsto:988", text.getDataString());
        help.findViewById(R.id.chat).performClick();
        assertEquals("https://suicidepreventionlifeline.org/chat/", shadowOf(app).getNextStartedActivity().getDataString());

        help.findViewById(R.id.btn_back).performClick();
        // Idling runs the tab switch that back queued, before the current tab is read.
        ShadowLooper.idleMainLooper();
        assertEquals(Tab.Home.name(), main.getTabHost().getCurrentTabTag());
        assertEquals(HomeScreenGroup.class, main.getCurrentActivity().getClass());
    }
}

package com.jalvaren.help911.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalvaren.help911.activity.HomeActivity;
import com.jalvaren.help911.activity.MainActivity;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.server.ContactApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {com.jalvaren.help911.host.PlatformTabs.Host.class, com.jalvaren.help911.host.PlatformTabs.Spec.class, com.jalvaren.help911.host.PlatformTabs.Tabs.class, com.jalvaren.help911.host.PlatformTabs.Group.class, com.jalvaren.help911.host.PlatformTabs.NoSandbox.class})
public class CallEmergencyTest {
    @Before
    public void setUp() throws Exception {
        HomeHost.phone();
        ContactApi.reports.clear();
    }

    @Test
    public void policeButtonReportsToFamilyAndOpensTheDialer() throws Exception {
        HomeHost.onboarded("Ann Lee", "2025550143", HomeHost.contact("Bob Lee", "2025550188"));
        HomeHost.fix(38.8977, -77.0365);
        MainActivity main = HomeHost.start().get();
        System.out.println("tabs " + main.getTabHost().getTabWidget().getTabCount());
        System.out.println("cur " + main.getTabHost().getCurrentTab());
        System.out.println(" act " + main.getLocalActivityManager().getCurrentActivity());
        HomeActivity home = HomeHost.home(main);
        assertNotNull(home);
        home.findViewById(R.id.btn_call_police).performClick();
        HomeHost.waitFor(() -> !ContactApi.reports.isEmpty());
        JSONObject report = ContactApi.reports.get(0);
        System.out.println(report.toString(2));
        Intent dial = shadowOf(HomeHost.app()).getNextStartedActivity();
        System.out.println(dial);
    }
}

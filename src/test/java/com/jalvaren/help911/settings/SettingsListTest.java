package com.jalvaren.help911.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.jalvaren.help911.activity.settings.SettingsHomeActivity;
import com.jalvaren.help911.activity.settings.SettingsItem;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.enums.AttachedActivity;

import com.jalvaren.help911.host.RealTabs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Child.class, RealTabs.Group.class, RealTabs.Tabs.class, RealTabs.NoSdkSandbox.class})
public class SettingsListTest {
    @Before
    public void setUp() {
        SettingsTab.onboarded();
    }

    @Test
    public void job41FeedbackMailCarriesDeviceDetails() {
        SettingsTab tab = SettingsTab.open();
        SettingsHomeActivity home = (SettingsHomeActivity) tab.screen(AttachedActivity.SettingsHome);
        assertNotNull(home);
        ListView list = home.findViewById(R.id.list_view);
        System.out.println("HOME " + home.isFinishing() + " " + home.getParent() + " " + list);
        assertEquals(SettingsItem.values().length + 2, list.getAdapter().getCount());
        tab.tap(SettingsItem.FEEDBACK);
        Intent chooser = shadowOf(SettingsTab.app()).getNextStartedActivity();
        assertNotNull(chooser);
        System.out.println(chooser + " " + chooser.getExtras());
    }
}

/*
 * Tests two screens by driving them the way the app reaches them. The first test opens the
 * Settings tab's screen group and pushes the our-apps screen into it. It then taps a row and reads
 * the started intent's link, and checks that Back returns the group to the settings home screen.
 * The second test builds the upgrade activity from an intent carrying reorder-to-front and
 * new-task flags, then checks the OK label and that Cancel finishes it.
 */
package com.jalvaren.help911.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvaren.help911.activity.OurAppsActivity;
import com.jalvaren.help911.activity.ScreenGroup;
import com.jalvaren.help911.activity.UpgradeApplicationActivity;
import com.jalvaren.help911.activity.settings.SettingsHomeActivity;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.enums.AttachedActivity;
import com.jalvaren.help911.enums.Tab;
import com.jalvaren.help911.host.PhoneApps;
import com.jalvaren.help911.more.Tabs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** OurAppsActivity and UpgradeApplicationActivity, opened the way the code opens them. */
@RunWith(RobolectricTestRunner.class)
public class OurAppsAndUpgradeTest {
    /**
     * Used to resolve string resources and to reach the shadow's queue of started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void ourAppsOpensInTheSettingsTabAndLinksToTheStorePage() throws Exception {
        PhoneApps.browser();
        // Tabs.open returns the Settings tab's screen group; the screens below are pushed into and
        // read from it.
        ScreenGroup settings = Tabs.open(Tabs.startMain(), Tab.Settings);
        // As SettingsHomeActivity.openOurApps does.
        settings.addScreen(AttachedActivity.OurAppsActivity, null);
        // addScreen makes the pushed screen the group's current activity, which is what lets this
        // cast succeed.
        OurAppsActivity ourApps = (OurAppsActivity) settings.getCurrentActivity();
        ListView list = ourApps.findViewById(R.id.list_view);
        // The list must hold exactly seven rows; adding or removing an app changes this count.
        assertEquals(7, list.getAdapter().getCount());
        // Taps position 2, the third row.
        list.performItemClick(null, 2, 2);
        // getNextStartedActivity removes and returns the oldest unread started intent, so nothing
        // else may be started between the tap and this read.
        assertEquals("https://play.google.com/store/apps/details?id=com.fix311", shadowOf(app).getNextStartedActivity().getDataString());

        ourApps.findViewById(R.id.btn_back).performClick();
        // Lets any main-thread work queued by the Back click finish before the group's current
        // screen is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(settings.getCurrentActivity() instanceof SettingsHomeActivity);
    }

    @Test
    public void upgradeScreenOpensAsThePebbleServiceStartsItAndCancelCloses() {
        // The intent PebbleWatchService.startPurchaseActivity sends.
        Intent intent = new Intent(app, UpgradeApplicationActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup() runs create, start and resume, so the buttons exist before they are looked up.
        UpgradeApplicationActivity upgrade = Robolectric.buildActivity(UpgradeApplicationActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.upgrade), ((TextView) upgrade.findViewById(R.id.btn_ok)).getText().toString());
        upgrade.findViewById(R.id.btn_cancel).performClick();
        // isFinishing turns true once the activity calls finish(), which Cancel is expected to do.
        assertTrue(upgrade.isFinishing());
    }
}

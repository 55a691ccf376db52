/*
 * Launches MainActivity as an onboarded user, then checks each tab's label, icon and first screen,
 * and checks that a screen pushed onto a tab returns on back. launchOnboarded sets the stored
 * state that lets SplashScreen go straight to MainActivity, and shown reads the top activity of
 * the current tab's screen group.
 */
package com.jalvaren.help911.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.jalvaren.help911.HelpActivity;
import com.jalvaren.help911.activity.retrace.ManageRetraceLocationsActivity;
import com.jalvaren.help911.activity.settings.SettingsHomeActivity;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.enums.Tab;
import com.jalvaren.help911.model.PhoneNumber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * MainActivity's five tabs, reached from the launcher by an onboarded user.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity launchOnboarded() throws Exception {
        // Granting every permission, accepting the terms and saving a phone let SplashScreen skip
        // the onboarding steps. follow then asserts that MainActivity comes next.
        OnboardingTest.grantAll(app);
        Datasource.setAcceptTerms(app, true);
        Datasource.savePhone(new PhoneNumber("US", 2025550123L, app), app);
        MainActivity main = OnboardingTest.follow(OnboardingTest.launch(), MainActivity.class);
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static Activity shown(MainActivity main) {
        return main.getCurrentScreenGroup().getCurrentActivity();
    }

    @Test
    public void eachTabShowsItsLabelAndIconAndOpensItsFirstScreen() throws Exception {
        MainActivity main = launchOnboarded();
        // firstScreens is indexed the same way as Tab.values(), so entry i is the screen expected
        // for tab i.
        Class<?>[] firstScreens = {HomeActivity.class, MoreActivity.class, HelpActivity.class,
                ManageRetraceLocationsActivity.class, SettingsHomeActivity.class};
        TabWidget tabs = main.getTabWidget();
        assertEquals(5, tabs.getTabCount());
        // The loop walks from the last tab down, so each click selects a tab other than the one
        // just checked.
        for (int i = tabs.getTabCount() - 1; i >= 0; i--) {
            View tabView = tabs.getChildTabViewAt(i);
            Tab tab = Tab.values()[i];
            assertEquals(app.getString(tab.getLabelId()), ((TextView) tabView.findViewById(R.id.tv_tab_title)).getText().toString());
            assertNotNull(((ImageView) tabView.findViewById(R.id.iv_tab_image)).getDrawable());

            tabView.performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(i, main.getTabHost().getCurrentTab());
            // The class name is the assertion's failure message, which identifies the tab that
            // failed.
            assertTrue(firstScreens[i].getName(), firstScreens[i].isInstance(shown(main)));
        }
    }

    @Test
    public void addedScreenStacksOnItsTabAndBackReturns() throws Exception {
        MainActivity main = launchOnboarded();
        main.getTabWidget().getChildTabViewAt(Tab.More.ordinal()).performClick();
        MoreActivity more = (MoreActivity) shown(main);

        ListView items = more.findViewById(R.id.list_view);
        // Each row is built with getView and searched for the nearby_places text; the matching row
        // is clicked at its position.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            View row = items.getAdapter().getView(i, null, items);
            if (OnboardingTest.viewWithText(row, app.getString(R.string.nearby_places)) != null) {
                items.performItemClick(row, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
        Activity nearby = shown(main);
        assertTrue(nearby instanceof NearbyActivity);

        nearby.onBackPressed();
        ShadowLooper.idleMainLooper();
        // assertSame shows that back returns to the same MoreActivity instance, not to a new one.
        assertSame(more, shown(main));
        // Back on the tab's first screen switches to the Home tab.
        more.onBackPressed();
        assertEquals(Tab.Home.ordinal(), main.getTabHost().getCurrentTab());
    }
}

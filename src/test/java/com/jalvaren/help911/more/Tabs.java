/*
 * Seeds the stored onboarding data, runs the splash screen, and starts MainActivity with the
 * intent the splash produced. open then taps a tab by its position and returns that tab's screen
 * group.
 */
package com.jalvaren.help911.more;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.jalvaren.help911.activity.MainActivity;
import com.jalvaren.help911.activity.ScreenGroup;
import com.jalvaren.help911.activity.SplashScreen;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.enums.Tab;
import com.jalvaren.help911.model.Contact;
import com.jalvaren.help911.model.ContactSettings;
import com.jalvaren.help911.model.PhoneNumber;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/** Starts the app as a user who went through onboarding, and opens its tabs. */
public final class Tabs {
    private Tabs() {
    }

    /** Host: every permission granted; onboarding done (terms, name, phone, one contact); splash → MainActivity. */
    public static MainActivity startMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the app's manifest requests.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Datasource.setAcceptTerms(app, true);
        PhoneNumber phone = new PhoneNumber("US", 2025550143L, app);
        Datasource.setPhoneNumber(phone, app);
        Datasource.saveSettings(new ContactSettings("Ann Walker", phone, Collections.emptyList()), false, true, app);
        Datasource.saveEmergencyContact(new Contact().name("Bob Walker").email("bob@example.org")
                .phoneNumber(new PhoneNumber("US", 2025550178L, app)), app);
        // MainActivity is built from the splash's own next intent, so whatever extras the splash
        // passes carry over.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Taps the tab (every tab is available in this edition, in Tab's order). */
    public static ScreenGroup open(MainActivity main, Tab tab) {
        // The tab's view index is its ordinal, which holds only while every tab shows in Tab
        // order.
        main.getTabWidget().getChildTabViewAt(tab.ordinal()).performClick();
        ShadowLooper.idleMainLooper();
        // The local activity manager keys each tab's group by the tab's name.
        return (ScreenGroup) main.getLocalActivityManager().getActivity(tab.name());
    }
}

package com.jalvaren.help911.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TabHost;

import com.jalvaren.help911.activity.MainActivity;
import com.jalvaren.help911.activity.ScreenGroup;
import com.jalvaren.help911.activity.settings.SettingsItem;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.enums.AttachedActivity;
import com.jalvaren.help911.model.PhoneNumber;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Opens the app's main screen with onboarding done (as stored by onboarding) and its Settings tab. */
final class SettingsTab {
    final MainActivity main;
    final ScreenGroup group;

    private SettingsTab(MainActivity main) {
        this.main = main;
        this.group = main.getCurrentScreenGroup();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Onboarding's result: terms accepted, own phone and name stored; the host granted permissions. */
    static void onboarded() {
        Application app = app();
        try {
            shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        Datasource.setAcceptTerms(app, true);
        Datasource.savePhone(new PhoneNumber("US", "2025550143", app), app);
        Datasource.saveFullName("Ann Lee", app);
    }

    static SettingsTab open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(4).performClick();
        ShadowLooper.idleMainLooper();
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // only what the settings tab starts from here on counts
        }
        return new SettingsTab(main);
    }

    Activity screen(AttachedActivity screen) {
        return group.getLocalActivityManager().getActivity(screen.name());
    }

    /** Taps the settings row showing the item's label. */
    void tap(SettingsItem item) {
        ListView list = screen(AttachedActivity.SettingsHome).findViewById(R.id.list_view);
        String label = app().getString(item.getLabel());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == item) {
                list.performItemClick(null, i, 0);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }
}

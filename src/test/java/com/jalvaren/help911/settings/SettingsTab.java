package com.jalvaren.help911.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TabHost;

import com.jalvaren.help911.activity.MainActivity;
import com.jalvaren.help911.host.FusedLocation;
import com.jalvaren.help911.activity.ScreenGroup;
import com.jalvaren.help911.activity.settings.SettingsItem;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.enums.AttachedActivity;
import com.jalvaren.help911.model.PhoneNumber;
import com.jalvaren.help911.util.location.LocationUpdateBroadcastReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.function.BooleanSupplier;

/** Opens the app's main screen with onboarding done (as stored by onboarding) and its Settings tab. */
final class SettingsTab {
    final ActivityController<MainActivity> controller;
    final MainActivity main;
    final ScreenGroup group;

    private SettingsTab(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.main = controller.get();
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
        Datasource.markText911MessageDisplayed(app);
        // the phone's media player plays the app's sounds (the chime after a report)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    static SettingsTab open() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(4).performClick();
        ShadowLooper.idleMainLooper();
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // only what the settings tab starts from here on counts
        }
        return new SettingsTab(controller);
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

    /** The host starts the activity the app asked for, as its own screen. */
    static <T extends Activity> T startNext(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("not started: " + type.getName() + ", but " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The app comes back to the front (after a screen of its own or the host's closed). */
    void resume() {
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
    }

    /** The host's fused location provider hands the app a fix, as its location requests ask. */
    static Location locationFix(double lat, double lng) {
        return FusedLocation.fix("fused", lat, lng);
    }

    /** The latest showing alert whose message is the given text (the Home tab behind may show its own). */
    static AlertDialog alert(int message) {
        return alert(app().getString(message));
    }

    static AlertDialog alert(String message) {
        AlertDialog alert = shownAlert(message);
        if (alert == null) {
            throw new AssertionError("no dialog: " + message);
        }
        return alert;
    }

    /** The latest showing alert with the message, or null. */
    static AlertDialog shownAlert(String message) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            TextView text = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && text != null && text.getText().toString().equals(message)) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** The latest showing dialog holding the view. */
    static Dialog dialogWith(int viewId) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(viewId) != null) {
                return shown.get(i);
            }
        }
        throw new AssertionError("no dialog with view " + viewId);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }
}

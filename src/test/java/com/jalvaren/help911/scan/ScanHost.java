package com.jalvaren.help911.scan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;

import com.jalvaren.help911.activity.HomeActivity;
import com.jalvaren.help911.host.FusedLocation;
import com.jalvaren.help911.activity.HomeScreenGroup;
import com.jalvaren.help911.activity.MainActivity;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.model.PhoneNumber;
import com.jalvaren.help911.server.Backend;
import com.jalvaren.help911.util.location.LocationUpdateBroadcastReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * The host's part for the scan tests: a phone with every declared permission granted and the
 * state onboarding leaves (terms, name, phone); MainActivity's tabs run as on a phone
 * (RealTabs), and the started screens are shown and return their results as the phone would.
 */
public final class ScanHost {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void onboardedPhone() throws Exception {
        Backend.start();
        Application app = app();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        Context c = app;
        Datasource.setAcceptTerms(c, true);
        Datasource.saveFullName("Ann Lee", c);
        Datasource.savePhone(new PhoneNumber("US", "2025550143", c), c);
        Datasource.setEmergencyDialConfirmationEnabled(false, c);
        Datasource.setAuditoryConfirmationEnabled(false, c);
    }

    public static ActivityController<MainActivity> main() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Home's button, as shown, starts a screen through the group; the phone shows it over MainActivity. */
    public static <T extends Activity> ActivityController<T> startedFromHome(ActivityController<MainActivity> main, int button, Class<T> type) {
        View shown = home(main.get()).findViewById(button);
        if (!shown.isShown()) {
            throw new AssertionError("not on display: " + shown);
        }
        shown.performClick();
        Intent intent = shadowOf((Activity) group(main.get())).getNextStartedActivityForResult().intent;
        main.pause();
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The started screen's result goes to the group that asked for it, and Home shows again. */
    public static HomeActivity backHome(ActivityController<MainActivity> main, Activity finished) {
        ShadowLooper.idleMainLooper();
        shadowOf((Activity) group(main.get())).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        main.resume();
        ShadowLooper.idleMainLooper();
        return home(main.get());
    }

    /** The shown dialog whose message starts with the text; its positive button is pressed. */
    public static String accept(String start) throws InterruptedException {
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog && d.isShowing()
                && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith(start)));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            CharSequence message = dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : null;
            if (message != null && message.toString().startsWith(start)) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                ShadowLooper.idleMainLooper();
                return message.toString();
            }
        }
        throw new AssertionError("no dialog " + start);
    }

    public static HomeScreenGroup group(MainActivity main) {
        return (HomeScreenGroup) main.getCurrentActivity();
    }

    public static HomeActivity home(MainActivity main) {
        return (HomeActivity) group(main).getCurrentActivity();
    }

    /** Play services' fused provider hands a fix to the location requests the app made, as the phone would. */
    public static void fix(double lat, double lng) {
        FusedLocation.fix(LocationManager.GPS_PROVIDER, lat, lng);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}

package com.jalvaren.help911.scan;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.app.TabActivity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.TabHost;

import com.google.android.gms.location.LocationResult;
import com.jalvaren.help911.util.location.LocationUpdateBroadcastReceiver;

import java.util.Arrays;

import com.jalvaren.help911.activity.HomeActivity;
import com.jalvaren.help911.activity.HomeScreenGroup;
import com.jalvaren.help911.activity.MainActivity;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.model.PhoneNumber;
import com.jalvaren.help911.server.Backend;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import android.app.Activity;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.function.BooleanSupplier;

/**
 * The host's part for the scan tests: a phone with every declared permission granted and the
 * state onboarding leaves (terms, name, phone). Its nested shadows implement nothing, so the
 * framework's own tabs run: MainActivity's tabs start their ScreenGroups through the
 * LocalActivityManager as on a phone (Robolectric's default shadows start no tab content).
 */
public final class ScanHost {
    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    /** An activity's parent is the one the framework attached it to (Robolectric keeps its own). */
    @Implements(Activity.class)
    public static class Child extends ShadowActivity {
        @RealObject
        private Activity real;

        @Implementation
        @Override
        protected Activity getParent() {
            return ReflectionHelpers.getField(real, "mParent");
        }
    }

    @Implements(ActivityGroup.class)
    public static class Group extends Child {
    }

    @Implements(TabActivity.class)
    public static class Tabs extends Group {
    }

    /** No SDK sandbox on this phone: the framework asks the package manager, which Robolectric lacks. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, android.content.Intent intent) {
            return false;
        }
    }

    /**
     * The camera and ZBar's native decoder (the device's part): its library is not loadable here,
     * so no scanner is set up; the test hands ScannerActivity the decoded result as ZBar would.
     */
    @Implements(value = ZBarScannerView.class, isInAndroidSdk = false)
    public static class Decoder extends ShadowViewGroup {
        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected void setupScanner() {
        }
    }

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
        Class<?> thread = Class.forName("android.app.ActivityThread");
        Object current = thread.getMethod("currentActivityThread").invoke(null);
        thread.getMethod("getSystemContext").invoke(current);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Home's button starts a screen through the group; the phone shows it over MainActivity. */
    public static <T extends Activity> ActivityController<T> startedFromHome(ActivityController<MainActivity> main, int button, Class<T> type) {
        home(main.get()).findViewById(button).performClick();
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

    /** Play services' fused provider hands a fix to the app's receiver, as the phone would. */
    public static void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Intent intent = new Intent(app(), LocationUpdateBroadcastReceiver.class).setType("102").addCategory("REQUEST_home_screen_balanced");
        intent.putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Arrays.asList(location)));
        app().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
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

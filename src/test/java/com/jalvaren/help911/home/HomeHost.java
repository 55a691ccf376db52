/*
 * Sets up the simulated device and stored app state that the Home tab tests start from, and offers
 * shortcuts for driving the Home screen. A test calls phone() and then onboarded() before start()
 * builds MainActivity, so the activity sees the stored state and the registered SMS and dialer
 * handlers when it is created. home() and located() reach into the running tab group. fix() and
 * startReportService() stand in for the platform delivering a location and starting the report
 * service.
 */
package com.jalvaren.help911.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.jalvaren.help911.ReportSenderService;
import com.jalvaren.help911.host.FusedLocation;
import com.jalvaren.help911.activity.HomeActivity;
import com.jalvaren.help911.activity.HomeScreenGroup;
import com.jalvaren.help911.activity.MainActivity;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.model.Contact;
import com.jalvaren.help911.model.ContactSettings;
import com.jalvaren.help911.model.MedicalRecord;
import com.jalvaren.help911.model.PhoneNumber;
import com.jalvaren.help911.scan.ScanHost;
import com.jalvaren.help911.server.Backend;
import com.jalvaren.help911.util.location.LocationUpdateBroadcastReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The host's part for Home tab tests: a phone with telephony, a dialer and an SMS app, all
 * permissions granted, location on, and the state onboarding leaves behind (name, phone,
 * contacts, terms accepted).
 */
final class HomeHost {
    /**
     * The Robolectric application every helper works with.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void phone() throws Exception {
        Backend.start();
        Application app = app();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        handles(new ComponentName("com.android.dialer", "Dialer"), Intent.ACTION_DIAL, "tel");
        handles(new ComponentName("com.android.mms", "Sms"), Intent.ACTION_VIEW, "sms");
        handles(new ComponentName("com.android.mms", "Sms"), Intent.ACTION_SENDTO, "smsto");
    }

    /**
     * The component is added before its filter because the filter is attached to an existing
     * activity entry. CATEGORY_DEFAULT is required because implicit activity intents only match
     * filters that declare it.
     */
    private static void handles(ComponentName component, String action, String scheme) {
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        try {
            shadowOf(app().getPackageManager()).addIntentFilterForActivity(component, filter);
        } catch (Exception e) {
            // The checked exception is rethrown unchecked so phone() can call this helper without
            // a try block.
            throw new RuntimeException(e);
        }
    }

    /** What onboarding stores: terms, the caller's name and phone, contacts; dial confirmation and chime off. */
    static void onboarded(String name, String phone, Contact... contacts) {
        // Each contact is stored twice: inside the settings list and again as its own emergency
        // contact.
        Context c = app();
        Datasource.setAcceptTerms(c, true);
        Datasource.savePhone(new PhoneNumber("US", phone, c), c);
        Datasource.saveSettings(new ContactSettings(name, null, Arrays.asList(contacts)), false, true, c);
        for (Contact contact : contacts) {
            Datasource.saveEmergencyContact(contact, c);
        }
        Datasource.setEmergencyDialConfirmationEnabled(false, c);
        Datasource.setAuditoryConfirmationEnabled(false, c);
    }

    static Contact contact(String name, String phone) {
        // Every test contact gets the relationship "Family" and a US number.
        return new Contact().name(name).relationship("Family").phoneNumber(new PhoneNumber("US", phone, app()));
    }

    /** The fused location provider hands a fix to the location requests the app made, as Play services would. */
    static Location fix(double lat, double lng) {
        // Fixes are always reported as coming from the GPS provider.
        return FusedLocation.fix(LocationManager.GPS_PROVIDER, lat, lng);
    }

    static ActivityController<MainActivity> start() {
        // setup() takes the activity through its start-up callbacks; idling then runs work they
        // posted, so the Home group and screen exist when start returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static HomeActivity home(MainActivity main) {
        HomeScreenGroup group = (HomeScreenGroup) main.getCurrentActivity();
        return (HomeActivity) group.getCurrentActivity();
    }

    /** Home tab with a fix the screen has picked up and geocoded. */
    static HomeActivity located(MainActivity main, double lat, double lng) throws InterruptedException {
        // After the fix is delivered, five seconds of main-looper time let the screen react. The
        // helper then waits until the address view contains a comma, the sign that the geocoded
        // city line has been filled in.
        HomeActivity home = home(main);
        fix(lat, lng);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TextView address = (TextView) home.findViewById(R.id.tv_address_view);
        waitFor(() -> address.getText().toString().contains(","));
        return home;
    }

    /** Android starts the report service the app asked for. */
    static void startReportService() {
        // Intents for other services are skipped until one names ReportSenderService. One must
        // already be queued: once the queue is empty, getNextStartedService returns null.
        Intent service = shadowOf(app()).getNextStartedService();
        while (service.getComponent() == null || !ReportSenderService.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(app()).getNextStartedService();
        }
        // The service is built with the app's own intent, then onCreate and onStartCommand run
        // with flags 0 and start id 1.
        Robolectric.buildService(ReportSenderService.class, service).create().startCommand(0, 1);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polling is shared with the scan tests' helper.
        ScanHost.waitFor(condition);
    }
}

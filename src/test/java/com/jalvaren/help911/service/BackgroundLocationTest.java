/*
 * Checks that a boot broadcast starts background location, and that fixes delivered to the
 * resulting requests are stored and rebroadcast. FusedProvider replaces
 * LocationServices.getFusedLocationProviderClient with a dynamic proxy; it records each
 * PendingIntent passed to requestLocationUpdates and drops it on removeLocationUpdates. The test
 * then fires those PendingIntents with a LocationResult extra, as the fused provider does, and
 * reads the stored locations, LocationUpdateBroadcastReceiver's last known location and the
 * broadcast log.
 */
package com.jalvaren.help911.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.util.location.LocationUpdateBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * instrumentedPackages lets Robolectric apply the shadow to the Play services location classes,
 * which are not part of the Android SDK.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundLocationTest.FusedProvider.class, instrumentedPackages = "com.google.android.gms.location")
public class BackgroundLocationTest {
    /** Play services' fused location provider (the phone's part): keeps the PendingIntents it is asked to fill. */
    @Implements(value = LocationServices.class, isInAndroidSdk = false)
    public static class FusedProvider {
        /**
         * Static so the shadow and the test share it; entries keep the order of the app's
         * requests.
         */
        static final List<PendingIntent> subscribed = new ArrayList<>();

        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
            // Every client method goes through this handler, and calls other than the two handled
            // names only get a return value.
            return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                    new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                        // Only the overload whose last argument is a PendingIntent is recorded.
                        if (method.getName().equals("requestLocationUpdates") && args[args.length - 1] instanceof PendingIntent) {
                            subscribed.add((PendingIntent) args[args.length - 1]);
                        } else if (method.getName().equals("removeLocationUpdates")) {
                            // Removal matches the PendingIntent argument, so a request the app
                            // removes no longer counts.
                            subscribed.remove(args[0]);
                        }
                        // Task-returning methods get an already completed Task with a null result,
                        // so callers that chain on it see success; other methods return null.
                        return method.getReturnType() == Task.class ? Tasks.forResult(null) : null;
                    });
        }
    }

    /**
     * Builds a network fix with 30 m accuracy and the given timestamp, so the time argument
     * decides which fix is newer.
     */
    private static Location fix(double lat, double lng, long time) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        location.setAccuracy(30f);
        return location;
    }

    @Test
    public void afterBootTheBackgroundListenerStoresAndRebroadcastsFixes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // setPackage makes the boot broadcast explicit to this app's receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        // Balanced (60 s) and no-power (10 s) requests.
        assertEquals(2, FusedProvider.subscribed.size());

        // The first request gets a fix a minute old and the second a current one; the assertions
        // expect the newer fix to be stored.
        long now = System.currentTimeMillis();
        FusedProvider.subscribed.get(0).send(app, 0, new Intent().putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                LocationResult.create(Arrays.asList(fix(41.8781, -87.6298, now - 60000)))));
        FusedProvider.subscribed.get(1).send(app, 0, new Intent().putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                LocationResult.create(Arrays.asList(fix(41.8827, -87.6233, now)))));
        ShadowLooper.idleMainLooper();

        // Both stored values and the receiver's static last known location hold the newer fix.
        assertEquals(41.8827, Datasource.loadLastLocation(app).getLatitude(), 1e-9);
        assertEquals(-87.6233, Datasource.getLastAccurateLocation(app).getLongitude(), 1e-9);
        assertEquals(41.8827, LocationUpdateBroadcastReceiver.getLastKnownLocation().getLatitude(), 1e-9);
        // Each delivered fix is rebroadcast once under LOCATION_UPDATE_ACTION, which gives two.
        assertEquals(2, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> LocationUpdateBroadcastReceiver.LOCATION_UPDATE_ACTION.equals(i.getAction())).count());
    }
}

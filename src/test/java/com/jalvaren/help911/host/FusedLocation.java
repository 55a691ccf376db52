package com.jalvaren.help911.host;

import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;

import com.google.android.gms.location.LocationResult;
import com.jalvaren.help911.util.location.LocationUpdateBroadcastReceiver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/** Host: Play services' fused location provider hands the app a fix through its location receiver, as the phone would. */
public final class FusedLocation {
    private FusedLocation() {
    }

    public static Location fix(String provider, double lat, double lng) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationUpdateBroadcastReceiver.class).setType("1").addCategory("REQUEST_fix")
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(location)));
        new LocationUpdateBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
        ShadowLooper.idleMainLooper();
        return location;
    }
}

/*
 * Adapts a single abstract callback to both the Play services and the framework listener
 * interfaces, so one object can be registered with the fused client and with LocationManager.
 * Every fix is routed to onNewLocation, and provider status events are ignored.
 */
package com.jalvaren.help911.util.location;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;

public abstract class ComposeLocationListener extends LocationCallback implements LocationListener, android.location.LocationListener {
    @Override
    public final void onLocationChanged(Location location) {
        onNewLocation(location);
    }

    public abstract void onNewLocation(Location location);

    public abstract void onLocationDetectionFailed();

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onProviderDisabled(String provider) {
    }
}

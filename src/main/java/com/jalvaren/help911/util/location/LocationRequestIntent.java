/*
 * Pairs a fused LocationRequest with the PendingIntent that receives its results, so both can be
 * handed around together; no setters change them after construction.
 */
package com.jalvaren.help911.util.location;

import android.app.PendingIntent;

import com.google.android.gms.location.LocationRequest;

public class LocationRequestIntent {

    private LocationRequest locationRequest;
    private PendingIntent pendingIntent;

    public LocationRequestIntent(LocationRequest locationRequest, PendingIntent pendingIntent) {
        this.locationRequest = locationRequest;
        this.pendingIntent = pendingIntent;
    }

    public LocationRequest getLocationRequest() {
        return locationRequest;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }
}

package com.jalvaren.help911.util.location;

import android.location.Location;

import com.google.android.gms.maps.LocationSource;

/**
 * Location Source which allows location change notification and also remembers
 * previous location
 *
 */

public class UpdatableLocationSource implements LocationSource {

    private OnLocationChangedListener onLocationChangedListener;
    private Location lastLocation;

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        this.onLocationChangedListener = onLocationChangedListener;
        // Replays the last known location, so the listener gets a position as
        // soon as it activates.
        if (this.onLocationChangedListener != null && lastLocation != null) {
            this.onLocationChangedListener.onLocationChanged(lastLocation);
        }
    }

    @Override
    public void deactivate() {
        this.onLocationChangedListener = null;
    }

    public void updateLocation(Location location) {
        // A location is kept whether or not a listener is attached, so the latest one is
        // replayed on activation.
        this.lastLocation = location;
        if (this.onLocationChangedListener != null) {
            this.onLocationChangedListener.onLocationChanged(location);
        }
    }
}

/*
 * Feeds fixes to a Google Maps LocationSource. The constructor builds a MyLocationManager with a
 * 30-second last-location threshold and a callback that forwards detected fixes to
 * onLocationChanged. The map calls activate, which stores its listener and starts a request, and
 * later deactivate, which removes the listeners and clears the map listener. Detection failure
 * shows a toast and then notifies the optional failure listener.
 */
package com.jalvaren.help911.util.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;

import com.jalvaren.help911.core.R;
import com.jalvaren.help911.util.Utils;
import com.google.android.gms.maps.LocationSource;

public class FollowMeLocationSource implements LocationSource, LocationListener {

    /**
     * Thirty seconds, in milliseconds, passed to MyLocationManager.
     */
    private static final long LAST_LOCATION_DELAY_THRESHOLD = 30 * 1000;
    private MyLocationManager locationManager;
    /**
     * Map listener, set only between activate and deactivate; null at any other time.
     */
    private OnLocationChangedListener mListener;

    public FollowMeLocationSource(final Context context, long locationDetectionTimeout,
                                  final LocationDetectionFailedListener onLocationDetectionFailedListener) {
        // The no-argument Handler binds to the looper of the thread that runs this constructor, so
        // the object must be built on a looper thread.
        locationManager = new MyLocationManager(context,
                new Handler(),
                false,
                LAST_LOCATION_DELAY_THRESHOLD,
                locationDetectionTimeout,
                new MyLocationManager.OnPositionChangedListener() {

                    public void onLocationDetected(Location lastLocation) {
                        FollowMeLocationSource.this.onLocationChanged(lastLocation);
                    }

                    public void onLocationDetectionFailed() {
                        Utils.showToast(context, R.string.failed_to_detect_location);
                        // The failure listener is optional; passing null only suppresses this
                        // extra callback, and the toast is still shown.
                        if(onLocationDetectionFailedListener != null){
                            onLocationDetectionFailedListener.onLocationDetectionFailed();
                        }
                    }

                    @Override
                    public void onCanceled() {

                    }
                });
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        mListener = onLocationChangedListener;
        locationManager.requestLocationUpdate(false);
    }

    @Override
    public void deactivate() {
        locationManager.removeLocationListeners();
        mListener = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes that arrive after deactivate, or before activate, are dropped because the map
        // listener is null.
        if (mListener != null) {
            mListener.onLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Lets callers react to detection failure in addition to the toast.
     */
    public interface LocationDetectionFailedListener{
        void onLocationDetectionFailed();
    }
}

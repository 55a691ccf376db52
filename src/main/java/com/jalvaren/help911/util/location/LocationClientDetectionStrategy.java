/*
 * Detects location through the fused provider client and falls back to a LocationManager strategy
 * for cached fixes and provider checks. requestUpdates either reuses a fresh cached fix at once or
 * posts work to the shared Handler. That work snapshots the cached fix and then asks the fused
 * client for a single update, which is delivered to the ComposeLocationListener. The requested
 * flag is shared between the caller's thread and the posted runnables: removeUpdates clears it so
 * that queued work does nothing, and it also stops the LocationManager strategy.
 */
package com.jalvaren.help911.util.location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.jalvaren.help911.Help911Application;
import com.jalvaren.help911.concurrency.GmsTaskFuture;
import com.jalvaren.help911.util.Analytics;
import com.jalvaren.help911.util.Logger;
import com.jalvaren.help911.util.Utils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.TimeUnit;

public class LocationClientDetectionStrategy extends BaseLocationDetectionStrategy implements LocationDetectionStrategy {

    private long maxDetectionTime;
    private FusedLocationProviderClient locationClient;

    /**
     * True from a requestUpdates call until removeUpdates; posted runnables check it before they
     * request anything.
     */
    private boolean requested = false;
    private static final int SMALL_REQUEST_INTERVAL = 500;
    private static final int LARGE_REQUEST_INTERVAL = 700;
    private static final int FASTEST_INTERVAL = 100;
    private LocationManagerDetectionStrategy locationManagerDetectionStrategy;
    private Handler handler;

    /**
     * Cached fix captured when detection starts, used by getBestLastKnownLocation when no current
     * cached fix can be read.
     */
    private Location lastKnownLocationBeforeDetection;

    public LocationClientDetectionStrategy(Context context, ComposeLocationListener listener,
                                           long maxTimeToReuseLastKnownLocation, long maxDetectionTime, boolean needAccurateLocation,
                                           LocationManagerDetectionStrategy locationManagerDetectionStrategy, Handler handler) {
        super(maxTimeToReuseLastKnownLocation, listener, needAccurateLocation, handler);
        this.maxDetectionTime = maxDetectionTime;
        createGoogleApiClient(context);
        this.locationManagerDetectionStrategy = locationManagerDetectionStrategy;
        this.handler = handler;
    }

    private void createGoogleApiClient(Context context) {
        locationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    @Override
    public void removeUpdates() {
        // Cleared first, so a runnable already queued by requestUpdates sees the request as
        // cancelled.
        requested = false;

        try {
            // The cast holds because ComposeLocationListener implements the Play services
            // LocationListener; failures here are logged so that the LocationManager strategy is
            // still stopped.
            locationClient.removeLocationUpdates((LocationListener) getListener());
        } catch (Exception ignored) {
            Logger.w(ignored, "Failed to remove updates on LocationClient");
        }
        locationManagerDetectionStrategy.removeUpdates();
    }

    @Override
    public boolean requestUpdates() {
        // Without the accuracy requirement, a fresh cached fix is delivered at once and false
        // tells the caller that no update is pending.
        if (!isNeedAccurateLocation()) {
            if (checkIfLocationAvailable(getLastLocationImpl())) {
                return false;
            }
            this.requested = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onInitialized();
                }
            });
            return true;
        } else {
            // Captured before the flag is set: the first call runs full initialization, while
            // repeated calls only re-request updates, and only if removeUpdates has not run in
            // between.
            final boolean firstRequest = !requested;
            requested = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (firstRequest) {
                        onInitialized();
                    } else if (requested) {
                        requestUpdatesImpl();
                    }
                }
            });
            return true;
        }
    }

    /**
     * Reads the fused client's cached fix, waiting at most 200 ms for the task. A missing
     * permission returns null without any fallback. A null result, or any exception including a
     * timeout, falls through to the LocationManager strategy's best cached fix.
     */
    private Location getLastLocationImpl() {
        try {
            if (!Utils.hasLocationPermission(Help911Application.getInstance())) {
                Analytics.logFirebase("NO PERMISSIONS FOR LOCATION in GoogleApiClientLocationDetectionStrategy.getLastLocationImpl()");

                Analytics.flushFirebase();
                return null;
            }
            Task<Location> locationTask = locationClient.getLastLocation();
            GmsTaskFuture<Location> gmsTaskFuture = new GmsTaskFuture<>(locationTask);
            Location location = gmsTaskFuture.get(200, TimeUnit.MILLISECONDS);
            if (location != null) {
                return location;
            }
        } catch (Exception ignored) {
            Logger.w(ignored, "Failed to call getLastLocation on LocationClient");
        }
        return locationManagerDetectionStrategy.getBestLastKnownLocation();
    }

    @Override
    public Location getBestLastKnownLocation() {
        // getLastLocationImpl already falls back to LocationManager, so the snapshot taken at
        // detection start is only the last resort.
        Location lastLocation = getLastLocationImpl();
        if (lastLocation != null) {
            return lastLocation;
        }
        lastLocation = lastKnownLocationBeforeDetection;
        if (lastLocation != null) {
            return lastLocation;
        }
        return null;
    }

    @Override
    public boolean isAnyLocationProviderEnabled() {
        return locationManagerDetectionStrategy.isAnyLocationProviderEnabled();
    }

    /**
     * Fused results are accepted as they arrive, so the first fix ends detection.
     */
    @Override
    public boolean isGoodLocation(Location location, boolean maxTimeOutHappened) {
        return true;
    }

    /**
     * Runs on the handler; it does nothing if removeUpdates ran after the post.
     */
    private void onInitialized() {
        if (requested) {
            lastKnownLocationBeforeDetection = getLastLocationImpl();
            if (isNeedAccurateLocation()) {
                requestUpdatesImpl();
            } else {
                // The snapshot is checked again because it may differ from the fix seen in
                // requestUpdates; if it is fresh, it is delivered and all updates are stopped.
                if (checkIfLocationAvailable(lastKnownLocationBeforeDetection)) {
                    removeUpdates();
                } else {
                    requestUpdatesImpl();
                }
            }
        }
    }

    private void requestUpdatesImpl() {
        // Request location updates
        try {
            // Without permission the listener is told detection failed, so callers are not left
            // waiting; other failures are only logged.
            if (!Utils.hasLocationPermission(Help911Application.getInstance())) {
                Analytics.logFirebase("NO PERMISSIONS FOR LOCATION in GoogleApiClientLocationDetectionStrategy.requestUpdatesImpl()");

                Analytics.flushFirebase();
                getListener().onLocationDetectionFailed();
                return;
            }
            // Updates are delivered on the main looper no matter which thread the handler uses.
            locationClient.requestLocationUpdates(createLocationRequest(),
                    (LocationListener) getListener(), Looper.getMainLooper());
        }catch (Throwable throwable){
            Logger.e(throwable, "Failed to request location updates");
        }
    }

    /**
     * Builds a single-update request that expires after maxDetectionTime. High accuracy uses a 500
     * ms interval and balanced power uses a 700 ms interval; the 100 ms fastest interval lets an
     * earlier fix from another client be accepted.
     */
    private LocationRequest createLocationRequest() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(isNeedAccurateLocation() ? LocationRequest.PRIORITY_HIGH_ACCURACY :
                LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setExpirationDuration(maxDetectionTime);
        locationRequest.setInterval(isNeedAccurateLocation() ? SMALL_REQUEST_INTERVAL :
                LARGE_REQUEST_INTERVAL);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);
        locationRequest.setNumUpdates(1);
        return locationRequest;
    }
}

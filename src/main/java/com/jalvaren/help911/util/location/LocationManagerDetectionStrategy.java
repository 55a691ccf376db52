/*
 * Detects location through the framework LocationManager on every enabled provider. requestUpdates
 * reads the enabled providers, may reuse a fresh cached fix, and otherwise posts a task that
 * registers the shared listener on each provider. getBestLastKnownLocation combines the cached
 * fixes of the network, GPS and passive providers by recency and then by accuracy. isGoodLocation
 * depends on the provider list stored by requestUpdates.
 */
package com.jalvaren.help911.util.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocationManagerDetectionStrategy extends BaseLocationDetectionStrategy implements LocationDetectionStrategy {

    /**
     * Zero minimum distance and time, so providers report every fix.
     */
    private static final int METERS_RELOAD = 0;
    private static final int SECONDS_RELOAD = 0;
    private LocationManager locationManager;
    /**
     * Enabled providers captured in requestUpdates; read later by the registration task and by
     * isGoodLocation, so those must run after requestUpdates.
     */
    private List<String> providers;
    /**
     * Volatile so removeUpdates, on any thread, sees the latest posted task and can cancel it
     * before it registers.
     */
    private volatile Runnable registerTask;

    /**
     * Orders fixes from newest to oldest.
     */
    private static final Comparator<Location> LOCATION_COMPARATOR = new Comparator<Location>() {
        public int compare(Location first, Location second) {
            return new Long(second.getTime()).compareTo(first.getTime());
        }
    };

    public LocationManagerDetectionStrategy(LocationManager locationManager, ComposeLocationListener listener,
                                            long maxTimeToReuseLastKnownLocation, boolean needAccurateLocation,
                                            Handler handler) {
        super(maxTimeToReuseLastKnownLocation, listener, needAccurateLocation, handler);
        this.locationManager = locationManager;
    }

    @Override
    public void removeUpdates() {
        // A registration that has been posted but not yet run is cancelled first; otherwise it
        // could register the listener after this removal.
        final Runnable pending = registerTask;
        if (pending != null) {
            getHandler().removeCallbacks(pending);
        }
        locationManager.removeUpdates(getListener());
    }

    @Override
    public boolean requestUpdates() {
        providers = locationManager.getProviders(true);
        // No enabled provider means no fix can come, so failure is reported and false is returned.
        if (providers.isEmpty()) {
            getListener().onLocationDetectionFailed();
            return false;
        }
        if (!isNeedAccurateLocation()) {
            if (checkIfLocationAvailable(getBestLastKnownLocation())) {
                return false;
            }
        }
        if (providers.isEmpty()) {
            final Location lastKnownLocation = getBestLastKnownLocation();
            if (lastKnownLocation != null) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        getListener().onLocationChanged(lastKnownLocation);
                    }
                });
            }

            return false;
        } else {
            // Registration is posted to the handler so that the listener callbacks use the
            // handler's looper.
            registerTask = new Runnable() {
                @Override
                public void run() {
                    for (String provider : providers) {
                        locationManager.requestLocationUpdates(provider, SECONDS_RELOAD,
                                METERS_RELOAD, getListener());
                    }
                }
            };
            getHandler().post(registerTask);
        }
        return true;
    }

    @Override
    public Location getBestLastKnownLocation() {
        // Collects the non-null cached fixes of the three providers. Several fixes are sorted
        // newest first, only those less than two minutes older than the newest are kept, and the
        // most accurate of those wins. Example: network at 300000 ms with accuracy 50, passive at
        // 290000 with accuracy 20, GPS at 100000 with accuracy 5. GPS is 200000 ms behind and
        // dropped, so passive is chosen.
        final List<Location> locationList = new ArrayList<>(3);
        addLocation(locationList, locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
        addLocation(locationList, locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        addLocation(locationList, locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER));
        if (locationList.isEmpty()) {
            return null;
        }
        if (locationList.size() == 1) {
            return locationList.get(0);
        }
        Collections.sort(locationList, LOCATION_COMPARATOR);
        final List<Location> closestByTime = filterWithCloseTime(locationList, 2 * 60 * 1000);
        return findBestByAccuracy(closestByTime);
    }

    @Override
    public boolean isGoodLocation(Location location, boolean maxTimeOutHappened) {
        // A fix is accepted if there is no second provider to wait for, the timeout has passed,
        // accuracy is not required, or the fix came from GPS.
        return providers.size() <= 1 || maxTimeOutHappened || !isNeedAccurateLocation() || isBestProvider(location);
    }

    @Override
    public boolean isAnyLocationProviderEnabled() {
        return !locationManager.getProviders(true).isEmpty();
    }

    private boolean isBestProvider(Location location) {
        return LocationManager.GPS_PROVIDER.equals(location.getProvider());
    }

    /**
     * Picks the smallest accuracy radius; because the test is <=, a tie goes to the later, older
     * element.
     */
    private Location findBestByAccuracy(List<Location> closestByTime) {
        float theBestAccuracy = Float.MAX_VALUE;
        Location resultLocation = null;
        for (Location location : closestByTime) {
            if (location.getAccuracy() <= theBestAccuracy) {
                theBestAccuracy = location.getAccuracy();
                resultLocation = location;
            }
        }
        return resultLocation;
    }

    /**
     * Expects a non-empty list sorted newest first; a fix exactly timeOffset ms older than the
     * newest is excluded.
     */
    private List<Location> filterWithCloseTime(List<Location> locationList, int timeOffset) {
        final List<Location> result = new ArrayList<>(locationList.size());
        final long theBestTime = locationList.get(0).getTime();
        for (Location location : locationList) {
            if (theBestTime - location.getTime() < timeOffset) {
                result.add(location);
            }
        }
        return result;
    }

    private void addLocation(List<Location> locationList, Location location) {
        if (location != null) {
            locationList.add(location);
        }
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }
}

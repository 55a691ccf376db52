/*
 * Common contract for the strategies: start and stop updates, read cached fixes, judge fixes,
 * check providers.
 */
package com.jalvaren.help911.util.location;

import android.location.Location;

public interface LocationDetectionStrategy {
    void removeUpdates();
    boolean requestUpdates();
    Location getBestLastKnownLocation();
    boolean isGoodLocation(Location location, boolean maxTimeOutHappened);
    boolean isAnyLocationProviderEnabled();
}

/*
 * Decides whether a cached fix is recent enough to reuse, and holds the settings shared by the
 * concrete strategies. The constructor fixes the listener, the reuse window, the accuracy flag and
 * the Handler that subclasses post their work to. When a cached fix is reused, the result is
 * pushed straight to the listener, so callers only learn from the return value that no live
 * request is needed.
 */
package com.jalvaren.help911.util.location;

import android.location.Location;
import android.os.Handler;

public abstract class BaseLocationDetectionStrategy {
    private final ComposeLocationListener listener;

    /**
     * Reuse window in milliseconds, measured back from the current time.
     */
    private long maxTimeToReuseLastKnownLocation;

    private boolean needAccurateLocation;
    private Handler handler;

    protected BaseLocationDetectionStrategy(long maxTimeToReuseLastKnownLocation,
                                            ComposeLocationListener listener,
                                            boolean needAccurateLocation,
                                            Handler handler) {
        this.maxTimeToReuseLastKnownLocation = maxTimeToReuseLastKnownLocation;
        this.listener = listener;
        this.needAccurateLocation = needAccurateLocation;
        this.handler = handler;
    }

    protected long getMaxTimeToReuseLastKnownLocation() {
        return maxTimeToReuseLastKnownLocation;
    }

    protected ComposeLocationListener getListener() {
        return listener;
    }

    protected boolean isNeedAccurateLocation() {
        return needAccurateLocation;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Returns true and delivers the fix to the listener when it is no older than the reuse window.
     * For example, with a 30000 ms window at time 100000, a fix stamped 75000 passes (75000 >=
     * 70000) but one stamped 65000 does not. A null fix always returns false.
     */
    protected boolean checkIfLocationAvailable(Location lastKnownLocation) {
        if (lastKnownLocation == null) {
            return false;
        }
        if (lastKnownLocation.getTime() >= System.currentTimeMillis() - maxTimeToReuseLastKnownLocation) {
            listener.onLocationChanged(lastKnownLocation);
            return true;
        }
        return false;
    }
}

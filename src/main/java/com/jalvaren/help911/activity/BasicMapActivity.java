/*
 * Provides a base map screen whose subclasses supply the map and a MapOperationHelper, and which
 * applies shared map UI defaults and moves the camera through that helper. Two nested helpers feed
 * device locations to a map. PickAndShowBestLocationHelper runs on a handler loop, picks cached
 * last-known locations, also takes one location broadcast per schedule() call, and throttles how
 * often its listener is called. FollowMyLocationSource is the map's location source: it passes
 * each fix to the map's listener and, while visible, animates the camera, keeping only the newest
 * update queued while an animation runs.
 */
package com.jalvaren.help911.activity;

import static com.jalvaren.help911.util.Analytics.isFirebaseLogEnabled;
import static com.jalvaren.help911.util.Analytics.logFirebase;
import static com.jalvaren.help911.util.Analytics.reportHandledException;
import static com.jalvaren.help911.util.RegisterReceiverUtil.registerNotExportedReceiver;
import static com.jalvaren.help911.util.Utils.createAlertDialogBuilder;
import static com.jalvaren.help911.util.Utils.describeLocation;
import static com.jalvaren.help911.util.Utils.testLocation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.jalvaren.help911.core.R;
import com.jalvaren.help911.interfaces.DestroyAwareActivity;
import com.jalvaren.help911.util.MapOperationHelper;
import com.jalvaren.help911.util.Utils;
import com.jalvaren.help911.util.location.LocationUpdateBroadcastReceiver;
import com.jalvaren.help911.util.location.LocationUpdatesManager;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.LocationSource.OnLocationChangedListener;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;

import java.util.concurrent.TimeUnit;

public abstract class BasicMapActivity extends FragmentActivity implements DestroyAwareActivity {

    /**
     * Set to true in onDestroy() and read back by isDestroyed(); nothing in this class resets it.
     */
    private boolean destroyed;

    /**
     * Both the OK button and cancelling the dialog close the screen through destroyActivity(). Any
     * exception while building or showing the dialog is reported as handled instead of being
     * thrown.
     */
    protected void showMapNotAvailableDialog() {
        try {
            createAlertDialogBuilder(this)
                    .setMessage(R.string.failed_to_load_map)
                    .setPositiveButton(R.string.btn_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    destroyActivity();
                                }
                            }).setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            destroyActivity();
                        }
                    }).show();
        } catch (Exception e) {
            reportHandledException(e, "Failed to showMapNotAvailableDialog");
        }
    }

    /**
     * When the activity is embedded in a ScreenGroup parent, the parent is asked to close, which
     * closes the whole group; a standalone activity simply finishes.
     */
    protected void destroyActivity() {
        Activity parent = getParent();
        if (parent != null && (parent instanceof ScreenGroup)) {
            ((ScreenGroup) parent).destroyActivity();
        } else {
            finish();
        }
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Does nothing while the subclass has no map yet. Rotation is turned off and zoom buttons and
     * gestures are turned on before the subclass hook runs, so the hook can override any of these
     * defaults.
     */
    private void setMapViewSettings() {
        GoogleMap map = getMap();
        if (map == null) {
            return;
        }
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        UiSettings settings = map.getUiSettings();

        settings.setMyLocationButtonEnabled(true);
        settings.setZoomControlsEnabled(true);
        settings.setRotateGesturesEnabled(false);
        settings.setZoomGesturesEnabled(true);

        configureMapUiSettings(settings);
    }

    /**
     * Runs after the base defaults are applied; the empty default keeps them unchanged.
     */
    protected void configureMapUiSettings(UiSettings settings) {

    }

    public abstract GoogleMap getMap();

    protected abstract MapOperationHelper getMapOperationHelper();

    /**
     * Applies the map view settings and returns true in every case here.
     */
    public boolean externalOnCreate() {
        setMapViewSettings();
        return true;
    }

    protected void onDestroy() {
        super.onDestroy();
        if (isFirebaseLogEnabled()) {
            logFirebase("BasicMapActivity.onDestroy()");
        }
        destroyed = true;
    }

    protected static Location resolveBestLastKnownLocation(long millisSinceLastLocation, Context context) {
        return resolveBestLastKnownLocation(millisSinceLastLocation, context, true);
    }

    /**
     * Looks in this order: the best location within the given time window; if useFallback is
     * false, that result is returned even when null. Otherwise it uses the cached last known
     * location of any age, then asks LocationUpdatesManager, blocking the calling thread for at
     * most 500 ms.
     */
    protected static Location resolveBestLastKnownLocation(long millisSinceLastLocation, Context context, boolean useFallback) {
        Location location = LocationUpdateBroadcastReceiver.getBestLastKnownLocationWithinTimePeriod(millisSinceLastLocation);
        if (!useFallback) {
            return location;
        }

        if (location == null) {
            //fall back to the cached last known location before asking the location manager
            location = LocationUpdateBroadcastReceiver.getLastKnownLocation();
        }

        if (location != null) {
            return location;
        } else {
            try {
                return (Location) LocationUpdatesManager.instance(context).getLastKnownLocation().get(500, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                if (isFirebaseLogEnabled()) {
                    logFirebase("BasicMapActivity.resolveBestLastKnownLocation: Failed to obtain last know location in 500 millis");
                }
                // location is always null on this path, so a timeout or failure yields null.
                return location;
            }
        }
    }

    /**
     * Returns the parent when this activity is embedded in another, otherwise this activity
     * itself.
     */
    protected Activity getParentOrThisActivity() {
        Activity activity = getParent();
        if (activity == null) {
            activity = this;
        }
        return activity;
    }

    /**
     * location must not be null; only its latitude and longitude are used.
     */
    public void centerOnLocation(final Location location, final float zoom) {
        centerOnLocation(new LatLng(location.getLatitude(), location.getLongitude()), zoom);
    }

    /**
     * The move is wrapped in a Runnable and handed to the helper along with the current map.
     * getMap() is read again inside run(), so the move uses whatever map exists when the operation
     * actually runs.
     */
    public void centerOnLocation(final LatLng latLng, final float zoom) {
        Runnable mapOperation = new Runnable() {
            @Override
            public void run() {
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
                getMap().moveCamera(update);
            }
        };

        getMapOperationHelper().runOrScheduleOperation(mapOperation, getMap());
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Reports locations to an OnLocationChangedListener from two sources: a self-reposting handler
     * loop that reads cached locations, and a single location-update broadcast. Both share the
     * throttle state, so reports from either count against the same interval.
     */
    public static class PickAndShowBestLocationHelper extends BroadcastReceiver implements Runnable {
        private static final String TAG = "PICK_SHOW_HELPER";
        private Handler handler;
        private OnLocationChangedListener locationChangedListener;
        /**
         * Both the repost period of run() and the age window for lookups after the first.
         */
        private long updateDelayMs;
        /**
         * Passed as useFallback to resolveBestLastKnownLocation(), and together with
         * oldLocationMaxTimeInMillis it selects the wider window on the first lookup.
         */
        private boolean useOldLocation = true;
        /**
         * Set by schedule() and cleared by the first lookup made while no location has been
         * reported yet.
         */
        private boolean firstTime;
        private Long oldLocationMaxTimeInMillis;
        /**
         * null disables throttling; otherwise this is the minimum number of elapsedRealtime
         * milliseconds between two reports.
         */
        private Long throttleMillis = null;
        /**
         * elapsedRealtime of the last report. stop() clears it, so the first location after a
         * restart is never throttled.
         */
        private Long lastLocationReportedAt;
        /**
         * Set only by run() when a location is actually reported; broadcast reports and stop()
         * leave it untouched.
         */
        private Location lastLocation;
        private Context context;

        public PickAndShowBestLocationHelper(OnLocationChangedListener locationChangedListener, Handler handler, Context context) {
            this.handler = handler;
            this.locationChangedListener = locationChangedListener;
            this.context = context;
        }

        public PickAndShowBestLocationHelper useOldLocation(boolean useOldLocation) {
            this.useOldLocation = useOldLocation;
            return this;
        }

        public PickAndShowBestLocationHelper withThrottle(long throttleMillis) {
            this.throttleMillis = throttleMillis;
            return this;
        }

        /**
         * Sets the age window used only for the first lookup, then sets the flag.
         */
        public PickAndShowBestLocationHelper useOldLocation(boolean useOldLocation, long oldLocationMaxTimeInMillis) {
            this.oldLocationMaxTimeInMillis = oldLocationMaxTimeInMillis;
            return this.useOldLocation(useOldLocation);
        }

        /**
         * stop() runs first so an earlier loop or receiver registration is not doubled. The first
         * run() happens after delayMs, and each run() then reposts itself every updateDelayMs. The
         * receiver is registered for one update broadcast.
         */
        public void schedule(int delayMs, long updateDelayMs) {
            stop();
            firstTime = true;
            this.updateDelayMs = updateDelayMs;
            handler.postDelayed(this, delayMs);
            if (isFirebaseLogEnabled()) {
                logFirebase("PickAndShowBestLocationHelper.schedule(), firstDelay=" + delayMs + ", updateDelayMs=" + updateDelayMs);
            }
            registerNotExportedReceiver(this, new IntentFilter("com.fix311.LOCATION_UPDATE"), context);
        }

        /**
         * Removes any pending run() and unregisters the receiver, but keeps lastLocation, so a
         * later schedule() continues from the last reported fix.
         */
        public void stop() {
            lastLocationReportedAt = null;
            if (isFirebaseLogEnabled()) {
                logFirebase("PickAndShowBestLocationHelper.stop(). Unregistering location receiver");
            }
            handler.removeCallbacks(this);
            Utils.unregisterReceiver(this, context);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = intent.getParcelableExtra("location");
            long now = SystemClock.elapsedRealtime();
            if (canReportLocation(now)) {
                reportLocation(location, now);
            } else {
                if (isFirebaseLogEnabled()) {
                    logFirebase("PickAndShowBestLocationHelper.onReceive(), throttled location " + describeLocation(location, context)
                            + ", throttle = " + throttleMillis + ", lastLocationReportedAt = " + lastLocationReportedAt);
                }
                Log.i(TAG, "onReceive, Throttled location, throttle = " + throttleMillis + ", lastLocationReportedAt = " + lastLocationReportedAt);
            }

            if (isFirebaseLogEnabled()) {
                logFirebase("PickAndShowBestLocationHelper.onReceive(), location: " + describeLocation(location, context) + ". Unregistering location receiver");
            }
            Utils.unregisterReceiver(this, context);
        }

        /**
         * Once a location has been reported, the window is that fix's current age. For example, a
         * fix taken 10 000 ms ago gives a 10 000 ms window. This path has no fallback and may
         * return null.
         */
        private Location resolveLocationToReport() {
            if (lastLocation != null) {
                Location res = LocationUpdateBroadcastReceiver.getBestLastKnownLocationWithinTimePeriod(System.currentTimeMillis() - lastLocation.getTime());
                if (isFirebaseLogEnabled()) {
                    logFirebase("PickAndShowBestLocationHelper.resolveLocationToReport(). lastLocation != null, resolvedLocation = " + describeLocation(res, context));
                }
                return res;
            } else {
                //first time or when location is requested for some time
                long updateDelay;
                // Example: with useOldLocation true, oldLocationMaxTimeInMillis 60 000 and
                // updateDelayMs 5 000, the first lookup allows 60 000 ms, and every later lookup
                // before a report allows 5 000 ms.
                if (firstTime && useOldLocation && oldLocationMaxTimeInMillis != null) {
                    updateDelay = oldLocationMaxTimeInMillis;
                } else {
                    updateDelay = updateDelayMs;
                }
                firstTime = false;
                Location location = resolveBestLastKnownLocation(updateDelay, context, useOldLocation);
                // A non-null test location replaces whatever was resolved.
                Location testLocation = testLocation();
                if (testLocation != null) {
                    location = testLocation;
                }

                if (isFirebaseLogEnabled()) {
                    logFirebase("PickAndShowBestLocationHelper.resolveLocationToReport(). lastLocation == null, resolveBestLastKnownLocation(updateDelayMs="
                            + updateDelayMs + ", useOldLocation=" + useOldLocation + ") returned " + describeLocation(location, context));
                }
                return location;
            }
        }

        @Override
        public void run() {
            if (isFirebaseLogEnabled()) {
                logFirebase("PickAndShowBestLocationHelper.run(), useOldLocation = " + useOldLocation + ", calling resolveLocationToReport()");
            }
            Location location = resolveLocationToReport();
            if (location != null) {
                if (isFirebaseLogEnabled()) {
                    logFirebase("PickAndShowBestLocationHelper.run(), resolveLocationToReport() returned location " + describeLocation(location, context) + ". Calling locationChangedListener.onLocationChanged");
                }
                long now = SystemClock.elapsedRealtime();
                if (canReportLocation(now)) {
                    lastLocation = location;
                    reportLocation(location, now);
                } else {
                    if (isFirebaseLogEnabled()) {
                        logFirebase("PickAndShowBestLocationHelper.run(), throttled location " + describeLocation(location, context)
                                + ", throttle = " + throttleMillis + ", lastLocationReportedAt = " + lastLocationReportedAt);
                    }
                    Log.i(TAG, "Throttled location, throttle = " + throttleMillis + ", lastLocationReportedAt = " + lastLocationReportedAt);
                }
            } else {
                if (isFirebaseLogEnabled()) {
                    logFirebase("PickAndShowBestLocationHelper.run(), resolveLocationToReport() returned null");
                }
            }

            if (isFirebaseLogEnabled()) {
                logFirebase("PickAndShowBestLocationHelper.run(), rescheduling self in " + updateDelayMs);
            }
            handler.postDelayed(this, updateDelayMs);
        }

        /**
         * Example: with a throttle of 2 000 and a last report at 10 000, now = 11 500 gives 1 500
         * < 2 000, so the report is blocked; now = 12 000 allows it.
         */
        private boolean canReportLocation(long now) {
            return throttleMillis == null || lastLocationReportedAt == null || (now - lastLocationReportedAt) >= throttleMillis;
        }

        /**
         * The timestamp is taken only after the listener has been called.
         */
        private void reportLocation(Location location, long now) {
            locationChangedListener.onLocationChanged(location);
            lastLocationReportedAt = now;
        }
    }

    /**
     * Acts as the map's LocationSource and also receives location broadcasts and listener
     * callbacks. All of them lead to onLocationUpdated(), which forwards the fix to the map's
     * listener and, while visible, animates the camera to it.
     */
    public static class FollowMyLocationSource extends BroadcastReceiver implements LocationSource, OnLocationChangedListener {

        private BasicMapActivity basicMapActivity;
        private Handler handler;
        private OnLocationChangedListener onLocationChangedListener;
        /**
         * Zoom level used only for the first camera animation.
         */
        private int locationZoom;
        /**
         * While false, fixes are still forwarded to the map's listener, but the camera is not
         * moved.
         */
        private boolean visible;
        /**
         * Stays false until the first showAnimation(). That first animation zooms to locationZoom,
         * and later ones only pan, which keeps the user's zoom.
         */
        private boolean locationUpdated = false;
        private Location lastLocation;
        /**
         * True from the start of an animation until its callback finishes, including the 300 ms
         * wait after a cancel.
         */
        private boolean animationInProgress = false;
        /**
         * Holds only the newest queued update; an older one is overwritten and never runs.
         */
        private CameraUpdate pendingUpdate;

        /**
         * new Handler() binds to the looper of the thread that builds the source.
         */
        private FollowMyLocationSource(Builder builder) {
            this.basicMapActivity = builder.basicMapActivity;
            this.locationZoom = builder.locationZoom;
            this.visible = builder.visible;
            this.handler = new Handler();
        }

        @Override
        public void activate(OnLocationChangedListener onLocationChangedListener) {
            if (isFirebaseLogEnabled()) {
                logFirebase("BasicMapActivity.FollowMyLocationSource.activate()");
            }
            this.onLocationChangedListener = onLocationChangedListener;
        }

        /**
         * When the source becomes visible, the camera is animated to the last known fix right
         * away. Calling it while already visible does nothing.
         */
        public void show() {
            if (isFirebaseLogEnabled()) {
                logFirebase("BasicMapActivity.FollowMyLocationSource.show()");
            }
            if (!visible) {
                visible = true;

                Location location = lastLocation;
                if (location != null) {
                    if (isFirebaseLogEnabled()) {
                        logFirebase("BasicMapActivity.FollowMyLocationSource.show(), visible == false, calling showAnimation for " + describeLocation(location, basicMapActivity));
                    }
                    showAnimation(location);
                } else {
                    if (isFirebaseLogEnabled()) {
                        logFirebase("BasicMapActivity.FollowMyLocationSource.show(), visible == false, location is null");
                    }
                }
            } else {
                if (isFirebaseLogEnabled()) {
                    logFirebase("BasicMapActivity.FollowMyLocationSource.show(), visible == true");
                }
            }
        }

        /**
         * Only stops camera following; fixes are still forwarded and stored.
         */
        public void hide() {
            this.visible = false;
            if (isFirebaseLogEnabled()) {
                logFirebase("BasicMapActivity.FollowMyLocationSource.hide()");
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            onLocationUpdated(location);
        }

        /**
         * A non-null test location overrides the incoming one. A null fix is ignored, so
         * lastLocation always keeps the last non-null value.
         */
        public void onLocationUpdated(Location location) {
            Location testLocation = testLocation();
            if (testLocation != null) {
                location = testLocation;
            }

            if (location == null) {
                //just skip
                if (isFirebaseLogEnabled()) {
                    logFirebase("BasicMapActivity.FollowMyLocationSource.onLocationUpdated(), location is null");
                }
            } else {
                lastLocation = location;

                if (onLocationChangedListener != null) {
                    onLocationChangedListener.onLocationChanged(location);
                } else {
                    if (isFirebaseLogEnabled()) {
                        logFirebase("BasicMapActivity.FollowMyLocationSource.onLocationUpdated(), onLocationChangedListener == null");
                    }
                }

                if (visible) {
                    showAnimation(location);
                } else {
                    if (isFirebaseLogEnabled()) {
                        logFirebase("BasicMapActivity.FollowMyLocationSource.onLocationUpdated(), !visible");
                    }
                }
            }
        }

        /**
         * Drains the queue one update at a time: each finish or cancel starts the pending update,
         * if there is one.
         */
        private final GoogleMap.CancelableCallback animationCallback = new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                onAnimationFinished();
            }

            @Override
            public void onCancel() {
                if (isFirebaseLogEnabled()) {
                    logFirebase("BasicMapActivity.FollowMyLocationSource.animationCallback.onCancel()");
                }

                //wait for animation to properly finish
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onAnimationFinished();
                    }
                }, 300);
            }

            // State is cleared before executeAnimation() runs, so that call can set
            // animationInProgress again for the new animation.
            private void onAnimationFinished() {
                CameraUpdate currentPendingUpdate = pendingUpdate;
                pendingUpdate = null;
                animationInProgress = false;

                if (currentPendingUpdate != null) {
                    if (isFirebaseLogEnabled()) {
                        logFirebase("BasicMapActivity.FollowMyLocationSource.animationCallback.onAnimationFinished(), executing next pendingUpdated");
                    }
                    executeAnimation(currentPendingUpdate);
                } else {
                    if (isFirebaseLogEnabled()) {
                        logFirebase("BasicMapActivity.FollowMyLocationSource.animationCallback.onAnimationFinished(), no animations left");
                    }
                }
            }
        };

        /**
         * When the map is null, the update is dropped and animationInProgress stays false, so the
         * next fix animates immediately.
         */
        private void executeAnimation(CameraUpdate update) {
            if (isFirebaseLogEnabled()) {
                logFirebase("BasicMapActivity.FollowMyLocationSource.executeAnimation");
            }
            GoogleMap map = basicMapActivity.getMap();
            if (map != null) {
                animationInProgress = true;
                map.animateCamera(update, animationCallback);
            } else {
                if (isFirebaseLogEnabled()) {
                    logFirebase("BasicMapActivity.FollowMyLocationSource.executeAnimation, map is null");
                }
            }
        }

        /**
         * locationUpdated is set even when the update is queued or the map is null. The zoom-in
         * therefore happens at most once per source, even if it never reaches the map.
         */
        private void showAnimation(Location location) {
            CameraUpdate cameraUpdate;
            if (locationUpdated) {
                cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
                if (isFirebaseLogEnabled()) {
                    logFirebase("BasicMapActivity.FollowMyLocationSource.showAnimation newLatLng for location: " + describeLocation(location, basicMapActivity));
                }
            } else {
                cameraUpdate = createZoomCameraUpdate(location);
                if (isFirebaseLogEnabled()) {
                    logFirebase("BasicMapActivity.FollowMyLocationSource.showAnimation newLatLngZoom for location: " + describeLocation(location, basicMapActivity) + " with zoom " + locationZoom);
                }
            }

            locationUpdated = true;

            if (animationInProgress) {
                //another animation in progress, writing to pending update to update later
                this.pendingUpdate = cameraUpdate;
                if (isFirebaseLogEnabled()) {
                    logFirebase("BasicMapActivity.FollowMyLocationSource.showAnimation(). Animation in progress, writing pendingUpdated");
                }
                return;
            } else {
                if (isFirebaseLogEnabled()) {
                    logFirebase("BasicMapActivity.FollowMyLocationSource.showAnimation(). Calling executeAnimation");
                }
                executeAnimation(cameraUpdate);
            }
        }

        @Override
        public void deactivate() {
            this.onLocationChangedListener = null;
        }

        private CameraUpdate createZoomCameraUpdate(Location location) {
            return CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), locationZoom);
        }

        @Override
        public void onReceive(Context receiver, Intent intent) {
            Location location = intent.getParcelableExtra("location");
            onLocationUpdated(location);
        }

        /**
         * The defaults are visible true and zoom 18; the builder cannot change the zoom.
         */
        public static class Builder {
            private BasicMapActivity basicMapActivity;
            private boolean visible = true;
            private int locationZoom = 18;

            public Builder(BasicMapActivity basicMapActivity) {
                this.basicMapActivity = basicMapActivity;
            }

            public Builder visible(boolean visible) {
                this.visible = visible;
                return this;
            }

            public FollowMyLocationSource build() {
                return new FollowMyLocationSource(this);
            }
        }

        /**
         * The last non-null fix received, or the test location when one was set; null before any
         * fix arrives.
         */
        public Location getLastLocation() {
            return lastLocation;
        }
    }


}

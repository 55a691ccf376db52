/*
 * Reports the walker's location on a 30 second cycle driven by a repeating wakeup alarm, whose
 * broadcasts arrive in onReceive, while the job service reuses the same handle logic through its
 * own callback. handle reads the walk state shared in WalkSafelyScreen.state and submits a
 * location while the walk is in progress. Otherwise it calls the callback so the caller stops its
 * own schedule, and it stops location following. The static lastReportedLocation links consecutive
 * runs by setting how far back a location may be looked for.
 */
package com.jalvaren.help911.walksafely;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.ReportLocationService;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.jalvaren.help911.util.Utils;
import com.jalvaren.help911.util.location.LocationUpdateBroadcastReceiver;
import com.jalvaren.help911.util.location.LocationUpdatesManager;

/**
 * Task which creates a location update every {@value REPEAT_INTERVAL_MILLIS}
 * milliseconds.
 * If the walk is no longer in progress, cancels the update cycle
 *
 */

public class WalkSafelyReportLocationTask extends WakefulBroadcastReceiver {

    public static final int REQUEST_CODE = 7473;
    // 30 sec
    public static final int REPEAT_INTERVAL_MILLIS = 30 * 1000;
    private static final String STATE = "state";
    /**
     * Shared by the alarm path and the job path alike, and held only in memory, so it starts empty
     * again in a new process.
     */
    private static Location lastReportedLocation;

    interface WalkSafelyTaskCallback {
        void onCancel(Context context);
    }

    private static final WalkSafelyTaskCallback CANCEL_CALLBACK = new WalkSafelyTaskCallback() {
        @Override
        public void onCancel(Context context) {
            cancelLocationReporter(context);
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        handle(context, CANCEL_CALLBACK);
    }

    /**
     * The callback decides what gets cancelled: the alarm for this receiver, or the pending job
     * for the job service.
     */
    public static void handle(Context context, WalkSafelyTaskCallback callback) {
        Log.d("PotholeAlert", "Starting WalkSafelyReportLocationTask.handle");
        final WalkSafelyState state = WalkSafelyScreen.state;
        // With no state there is no walk to report for, so the running schedule is cancelled.
        if (state == null) {
            Log.d("PotholeAlert", "WalkSafelyReportLocationTask.handle: state is null");
            callback.onCancel(context);
            return;

        }
        if (state.isWalkInProgress()) {
            submitLocation(state, context);
        } else {
            // it's no longer active stopped
            Log.i("PotholeAlert", "It's no longer active stopped");
            callback.onCancel(context);
            LocationUpdatesManager.instance(context).stopFollowMyLocationLocationListener();
        }
    }

    public static void submitLocation(WalkSafelyState state, Context context) {
        Location location = resolveLocationToReport();
        Log.i("PotholeAlert", "Going to submit location: " + location);
        if (location != null) {
            // Recorded before enqueueing, so the next run measures its time window from this
            // location's timestamp.
            lastReportedLocation = location;
            ReportLocationService.enqueueWork(context, new Intent()
                    .putExtra(STATE, state)
                    .putExtra("location", location));
        }
    }

    private static Location resolveLocationToReport() {
        long timeout;
        // The window is the age of the last reported location. If that location is 45000 ms old,
        // the window is 45000 ms, so nothing older than what was already sent can be chosen. With
        // no earlier report, the window is one interval, 30000 ms.
        if (lastReportedLocation != null) { // we need most fresh that we have submitted before that
            timeout = System.currentTimeMillis() - lastReportedLocation.getTime();
        } else { // we have never reported location
            timeout = REPEAT_INTERVAL_MILLIS;
        }
        return LocationUpdateBroadcastReceiver.getBestLastKnownLocationWithinTimePeriod(timeout);
    }

    public static void cancelLocationReporter(Context context) {
        Context applicationContext = context.getApplicationContext();
        // No state is needed here, because alarm cancellation matches pending intents by intent
        // equality, which ignores extras. The same request code and target class are enough to
        // find the scheduled alarm.
        PendingIntent sender = createPendingIntent(null, applicationContext);
        AlarmManager am = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    public static void scheduleLocationReporter(WalkSafelyState state, Context context) {
        Context applicationContext = context.getApplicationContext();
        PendingIntent sender = createPendingIntent(state, applicationContext);

        AlarmManager am = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first drops any earlier schedule before the new one is set. The first
        // broadcast fires one interval from now and then repeats every 30 seconds, waking the
        // device if it is asleep.
        am.cancel(sender);
        // schedule the first repeat after one interval
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime()
                        + REPEAT_INTERVAL_MILLIS,
                REPEAT_INTERVAL_MILLIS, sender);
    }

    private static PendingIntent createPendingIntent(WalkSafelyState state, Context applicationContext) {
        Intent intent = new Intent(applicationContext, WalkSafelyReportLocationTask.class);
        if (state != null) { // we need state only when scheduling
            intent.putExtra(STATE, state);
        }
        // FLAG_CANCEL_CURRENT discards any existing pending intent for this request, so the new
        // extras take effect.
        return PendingIntent.getBroadcast(applicationContext, REQUEST_CODE, intent,
                Utils.immutableFlag(PendingIntent.FLAG_CANCEL_CURRENT));
    }
}

/*
 * Sends an emergency report of type Police on a background thread and shows the outcome as toasts.
 * report starts a worker thread only when none is running. The worker resolves an address, falling
 * back to a fresh location fix, and passes it to ReportTaskSender. The listener callbacks clear
 * runningThread so the next report call can start, and post their toasts through the shared
 * Handler. After destroy, the destroyed flag stops a new worker from doing its work and suppresses
 * toasts.
 */
package com.jalvaren.help911;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;

import com.jalvaren.help911.activity.HomeModeActions;
import com.jalvaren.help911.activity.LocationState;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.enums.EmergencyType;
import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.model.ContactSettings;
import com.jalvaren.help911.model.Request;
import com.jalvaren.help911.task.ReportTask;
import com.jalvaren.help911.task.ReportTaskListener;
import com.jalvaren.help911.task.ReportTaskSender;
import com.jalvaren.help911.ui.ToastExpander;
import com.jalvaren.help911.util.Logger;
import com.jalvaren.help911.util.Utils;
import com.jalvaren.help911.util.location.LocationUtils;

import java.util.concurrent.atomic.AtomicLong;

public class BackgroundReportSender {

    private Context context;
    private Handler handler;
    /**
     * Non-null while a report is being prepared. The listener callbacks clear it on failure or
     * once sending has started.
     */
    private Thread runningThread;
    private boolean destroyed;
    private String logTag;
    private ReportTask.Mode mode;

    public BackgroundReportSender(Context context, Handler handler, ReportTask.Mode mode) {
        this.context = context;
        this.handler = handler;
        this.mode = mode;
        // A mode named X gives the tag "rep_snd_X".
        this.logTag = "rep_snd_" + mode.name();
    }

    public void report(final Handler operationHandler, final Handler reportTaskHandler) {
        // A thread that is dead or interrupted counts as finished, so a stale reference left by a
        // worker that never reached a callback does not block later reports.
        if (runningThread == null || runningThread.isInterrupted() || !runningThread.isAlive()) {
            releaseRunningThread();
            runningThread = new Thread() {
                @Override
                public void run() {
                    //skip when destroyed or in airplane mode
                    if (destroyed || Utils.isAirplaneModeOn(context)) {
                        releaseRunningThread();
                        return;
                    }
                    doWork(operationHandler, reportTaskHandler);

                }
            };
            runningThread.start();
        }
    }

    private void doWork(Handler operationHandler, Handler reportTaskHandler) {
        // Captured so that later callbacks clear runningThread only if it still refers to this
        // worker, not to a newer one started after reporting began.
        final Thread owner = Thread.currentThread();
        AppAddress address = LocationUtils.resolveSmartLocation(context);

        if (address == null) {
//            fall back to a freshly loaded location
            LocationState locationState = loadNewLocation(context, handler);
            if (locationState != null) {
                address = locationState.getAddress();
            }

        }
        // An AtomicLong lets the anonymous listener replace the start time. It holds the time of
        // the attempt until onReportingStarted resets it to when sending actually began.
        final AtomicLong reportTime = new AtomicLong(System.currentTimeMillis());
        ReportTaskSender.sendReport(
                new ReportTaskListener() {
                    @Override
                    public void onAirPlaneMode() {
                        showBigMessage(R.string.cannot_send_in_airplane_mode);
                        // Setup failures clear the field unconditionally, unlike the owner-checked
                        // clears used once reporting is under way.
                        releaseRunningThread();
                    }

                    @Override
                    public void onNoContactSettings() {
                        showBigMessage (R.string.no_contact_settings);
                        releaseRunningThread();
                    }

                    @Override
                    public void onInvalidContactSettings(ContactSettings contactSettings) {
                        showBigMessage (R.string.no_contact_settings);
                        releaseRunningThread();
                    }

                    @Override
                    public void sendingReport() {

                    }

                    @Override
                    public void onReportingStarted() {
                        reportTime.set(System.currentTimeMillis());
                        showMessage (R.string.sending_pebble_report);
                        // After this, a new report call may start another worker while this one's
                        // send is still in progress.
                        releaseRunningThread(owner);
                    }

                    @Override
                    public void onTaskCompleted(ReportTask result, ReportTask.PostResult postResult, final Request request) {
                        releaseRunningThread(owner);
                        // When the limit is reached, no toast is shown at all.
                        if (!postResult.isLimitReached()) {
                            if (!postResult.isSuccess()) {
                                if (result.getOutcomeError() == ReportTask.OutcomeError.timeout) {
                                    showBigMessage(R.string.report_failed_timeout);
                                }
                                else{
                                    showBigMessage(R.string.report_failed);
                                }
                            } else {
                                showBigMessage(R.string.report_sent);
                                if (!result.isSpam()) {
                                    // Only successful, non-spam reports are recorded, stamped with
                                    // the time reporting started.
                                    Datasource.trackEventReport(context, reportTime.get());
                                }
                            }
                        }
                    }

                    @Override
                    public boolean onSpam() {
                        return true;
                    }
                }, address, operationHandler, reportTaskHandler, context, mode, EmergencyType.Police, Help911Application.getInstance());
    }

    /**
     * Saves the NotAtHome mode and broadcasts CHANGE_APP_MODE. setPackage limits delivery to
     * receivers in this app.
     */
    private void notifyHomeModeChange() {
        HomeModeActions.Mode mode = HomeModeActions.Mode.NotAtHome;
        Datasource.saveHomeScreenMode(context, mode);
        Intent intent = new Intent("CHANGE_APP_MODE");
        intent.putExtra("mode", mode.name());
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * A smart-location mode uses the current smart location; any other mode uses the saved home
     * address.
     */
    private AppAddress resolveHomeAddress(HomeModeActions.Mode mode) {
        AppAddress appAddress;
        if (mode.isSmartLocation()) {
            appAddress = LocationUtils.resolveSmartLocation(context);
        } else {
            appAddress = Datasource.loadHomeAddress(context);
        }
        return appAddress;
    }

    /**
     * The toast is posted to the handler rather than shown from the worker thread. It is dropped
     * silently if the sender is destroyed or has no handler.
     */
    private void showMessage(final int message) {
        if(!destroyed) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showToast(context, message);
                    }
                });
            }
        }
    }
    private void showBigMessage(final int message){
        showBigMessage(context.getString(message));
    }

    private void showBigMessage(final String message){
        if(!destroyed) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastExpander.showLargeToastAtCenter(message, context);
                    }
                });
            }
        }

    }

    /**
     * Returns null when no fix arrives within the timeouts. On success, the new state is also
     * saved through Datasource before it is returned.
     */
    public LocationState loadNewLocation(Context context, Handler locationWorker) {

        Location reportedLocation = Utils.loadLocation(context, locationWorker, true, 14000L, 14000L);

        if (reportedLocation == null) {
            Logger.e(logTag, "Failed to load reportedLocation");
            return null;
        }
        AppAddress address = new AppAddress(reportedLocation);
        LocationState locationState = new LocationState(address, false, System.currentTimeMillis());
        Datasource.saveLocationState(context, locationState);
        return locationState;
    }


    private void releaseRunningThread() {
        runningThread = null;
    }

    private void releaseRunningThread(Thread owner) {
        if (runningThread == owner) {
            runningThread = null;
        }
    }

    /**
     * The field is cleared, but a worker already in doWork is not interrupted; it finishes, and
     * its toasts are suppressed by the flag.
     */
    public void destroy() {
        releaseRunningThread();
        this.destroyed = true;
    }

}

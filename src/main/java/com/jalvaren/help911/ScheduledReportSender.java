package com.jalvaren.help911;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.CountDownTimer;
import android.os.Handler;

import com.jalvaren.help911.activity.HomeModeActions;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.task.ReportTask;
import com.jalvaren.help911.util.Constants;
import com.jalvaren.help911.util.Utils;
import com.jalvaren.help911.util.location.LocationUpdatesManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sends a report either now or after waiting for a fresh GPS fix. The report builder is mutated in
 * place before it is built.
 */
public class ScheduledReportSender {
    private Context context;
    private ReportTask.Builder reportTask;

    public ScheduledReportSender(ReportTask.Builder reportTask, Context context) {
        this.reportTask = reportTask;
        this.context = context;
    }

    /**
     * If real location detection enabled, loads last GPS accurate location and if it is no longer
     * fresh, starts {@link ReportSenderService} to wait for a fresher location.
     * Otherwise, or has good location, sets report location from last accurate gps detected location
     * and sends report.
     */
    public void startFromUi() {
        Location lastGpsAccurateLocation = Datasource.getLastGpsAccurateLocation(context);
        if (shouldWaitForLocation(lastGpsAccurateLocation)) {
            // The UI path never waits itself. It hands the builder to ReportSenderService as an
            // extra, so the builder must be storable in an Intent.
            context.startService(new Intent(context, ReportSenderService.class)
                    .putExtra("reportTask", reportTask));
        } else {
            // Passing null makes the stored location be re-read, and it is applied only if it is
            // still good.
            applyLocationToReportTask(null);
            reportTask.build().execute();
        }
    }

    /**
     * If real location detection enabled, loads last GPS accurate location and if it is no longer
     * fresh, tries to fetch fresher location from GPS for 14 seconds, then sends report with it
     * or without one.
     * Otherwise, or has good location, sets report location from last accurate gps detected location
     * and sends report.
     */
    public void startFromService(Handler handler, final Handler reportTaskHandler) {
        Location lastGpsAccurateLocation = Datasource.getLastGpsAccurateLocation(context);
        if (shouldWaitForLocation(lastGpsAccurateLocation)) {
            waitForLocation(handler, reportTaskHandler);
        } else {
            sendReportTaskFromService(lastGpsAccurateLocation, reportTaskHandler);
        }
    }

    private void sendReportTaskFromService(Location locationIf, Handler handler) {
        applyLocationToReportTask(locationIf);
        reportTask
                .context(context)
                .application(Help911Application.getInstance())
                .handler(handler).build().execute();
    }

    // Set the report's main address from the given or last good GPS location, if it is newer
    private void applyLocationToReportTask(Location locationIf) {
        AppAddress mainAddress = reportTask.getMainAddress();

        // A null mode counts as away from home. AtHome and other modes keep the existing main
        // address.
        if (reportTask.getMode() == null
                // apply location only in case mode is NotAtHome or WalkSafely
                || reportTask.getMode() == HomeModeActions.Mode.NotAtHome || reportTask.getMode() == HomeModeActions.Mode.WalkSafely) {

            if (locationIf == null) {
                // no passed in better location
                Location lastGpsAccurateLocation = Datasource.getLastGpsAccurateLocation(context);
                if (isGoodLocation(lastGpsAccurateLocation)) {
                    locationIf = lastGpsAccurateLocation;
                }
            }

            // The address is replaced only by a strictly newer fix. If the times are equal, the
            // current address is kept.
            if (locationIf != null && (mainAddress == null || mainAddress.getLocation() == null
                    || mainAddress.getLocation().getTime() < locationIf.getTime())) {
                reportTask.mainAddress(new AppAddress(locationIf));
            }
        }

    }

    /**
     * Launch a location listener and check every 400 ms for up to 14 seconds.
     * Sends the report as soon as a good GPS location is found,
     * otherwise sends it without a location when time runs out.
     */
    private void waitForLocation(Handler handler, final Handler reportTaskHandler) {
        // Shared by the tick and finish paths so the report is sent at most once.
        final AtomicBoolean sent = new AtomicBoolean(false);
        LocationUpdatesManager.instance(context).startFollowBackgroundLocationLocationListener();
        // The timer is created on the handler's thread, so its callbacks run on that thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 14000 ms with 400 ms ticks gives about 35 checks before onFinish.
                new CountDownTimer(Constants.ReportTask.WAIT_TIMEOUT, 400) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        Location lastGpsAccurateLocation = Datasource.getLastGpsAccurateLocation(context);
                        if (!shouldWaitForLocation(lastGpsAccurateLocation)) {
                            stopLocationListenerAndReport(lastGpsAccurateLocation);
                            // cancel() stops any further ticks and onFinish.
                            cancel();
                        }
                    }


                    private void report(Location lastGpsLocationIf) {
                        if (sent.get()) {
                            return;
                        }
                        sent.set(true);
                        sendReportTaskFromService(lastGpsLocationIf, reportTaskHandler);
                    }


                    @Override
                    public void onFinish() {
                        if (sent.get()) {
                            return;
                        }

                        // A null location still lets applyLocationToReportTask try the stored fix,
                        // but it is used only if it is under 14 s old.
                        stopLocationListenerAndReport(null);
                    }

                    private void stopLocationListenerAndReport(Location lastGpsLocationIf) {
                        LocationUpdatesManager.instance(context).stopFollowBackgroundLocationLocationListener();
                        report(lastGpsLocationIf);
                    }
                }.start();
            }
        });
    }

    private boolean shouldWaitForLocation(Location lastGpsAccurateLocation) {
        // When real location detection is off, this never waits, even if no location exists.
        return Utils.isRealLocationDetectionEnabled(context) && !isGoodLocation(lastGpsAccurateLocation);
    }

    private boolean isGoodLocation(Location lastGpsAccurateLocation) {
        // A location is good only when it is present and isTimePassedStrict reports that 14000 ms
        // have not passed since its time.
        return lastGpsAccurateLocation != null && !Utils.isTimePassedStrict(lastGpsAccurateLocation.getTime(), Constants.ReportTask.LOCATION_VALIDITY_PERIOD);
    }
}

package com.jalvaren.help911.task;

import android.content.Context;
import android.os.Handler;

import com.jalvaren.help911.Help911Application;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.enums.EmergencyType;
import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.model.ContactSettings;
import com.jalvaren.help911.model.Request;
import com.jalvaren.help911.util.Utils;

/**
 * Builds and starts a report task outside the UI: checks airplane mode, contact settings and the
 * report-spam window, then runs the task and hands its end to the listener.
 */
public class ReportTaskSender {

    private static final long TIMEOUT = 30000L;

    /**
     * The task is executed on operationHandler's thread; reportTaskHandler runs its timeout and
     * end callbacks. A null address lets the task fall back to the last known location.
     */
    public static void sendReport(final ReportTaskListener listener, AppAddress address, Handler operationHandler,
                                  Handler reportTaskHandler, Context context, ReportTask.Mode mode,
                                  EmergencyType emergencyType, Help911Application application) {
        if (Utils.isAirplaneModeOn(context)) {
            listener.onAirPlaneMode();
            return;
        }
        ContactSettings contactSettings = Datasource.getContactSettings(context);
        if (contactSettings == null) {
            listener.onNoContactSettings();
            return;
        }
        if (!contactSettings.isBasicInfoDefined()) {
            listener.onInvalidContactSettings(contactSettings);
            return;
        }
        boolean spam = !Datasource.validateEventReportSpam(context);
        if (spam && !listener.onSpam()) {
            return;
        }
        // build() returns null only without a name or phone, which isBasicInfoDefined excludes.
        final ReportTask task = new ReportTask.Builder(contactSettings, mode, TIMEOUT, reportTaskHandler, context, application)
                .reportedAddress(address)
                .emergencyType(emergencyType)
                .gpsEnabled(Utils.checkGPS(context))
                .reportTaskEndListener(new ReportTask.OnReportTaskEndListener() {
                    @Override
                    public void onReportTaskEnd(ReportTask.PostResult result, Request request, ReportTask reportTask) {
                        listener.onTaskCompleted(reportTask, result, request);
                    }
                })
                .build();
        task.setSpam(spam);
        listener.sendingReport();
        operationHandler.post(new Runnable() {
            @Override
            public void run() {
                task.execute();
                listener.onReportingStarted();
            }
        });
    }
}

package com.jalvaren.help911.task;

import com.jalvaren.help911.model.ContactSettings;
import com.jalvaren.help911.model.Request;

/**
 * Callbacks of {@link ReportTaskSender#sendReport}.
 */
public interface ReportTaskListener {

    void onAirPlaneMode();

    void onNoContactSettings();

    void onInvalidContactSettings(ContactSettings contactSettings);

    /**
     * The task is built and about to be started.
     */
    void sendingReport();

    /**
     * The task has been started.
     */
    void onReportingStarted();

    void onTaskCompleted(ReportTask result, ReportTask.PostResult postResult, Request request);

    /**
     * Called when the report-spam check fails. Returning true sends the report anyway, flagged as
     * spam; false drops it.
     */
    boolean onSpam();
}

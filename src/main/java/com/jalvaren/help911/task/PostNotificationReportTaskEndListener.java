package com.jalvaren.help911.task;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.jalvaren.help911.activity.MainActivity;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.model.Request;
import com.jalvaren.help911.notification.ChannelDescriptors;
import com.jalvaren.help911.notification.NotificationHelpers;
import com.jalvaren.help911.util.Utils;

/**
 * Ends a report started from the emergency buttons: the user is in the dialer or SMS app by then,
 * so the outcome is posted as a notification. A successful report that is not spam is recorded
 * for the report-spam check with the time the report was started. Nothing is posted when the
 * report was refused by the post limit.
 */
public class PostNotificationReportTaskEndListener implements ReportTask.OnReportTaskEndListener {

    private final String emergencyNumber;
    private final Context context;

    public PostNotificationReportTaskEndListener(String emergencyNumber, Context context) {
        this.emergencyNumber = emergencyNumber;
        this.context = context.getApplicationContext();
    }

    @Override
    public void onReportTaskEnd(ReportTask.PostResult result, Request request, ReportTask reportTask) {
        if (result.isLimitReached()) {
            return;
        }
        int message;
        if (!result.isSuccess()) {
            message = reportTask.getOutcomeError() == ReportTask.OutcomeError.timeout
                    ? R.string.report_failed_timeout : R.string.report_failed;
        } else {
            message = R.string.report_sent;
            if (!reportTask.isSpam()) {
                Datasource.trackEventReport(context, request.getTime() != null ? request.getTime() : System.currentTimeMillis());
            }
        }
        postNotification(Utils.replaceEmergencyNumberIfAny(context.getString(message), emergencyNumber));
    }

    private void postNotification(String message) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        NotificationHelpers.createChannel(ChannelDescriptors.Reports, notificationManager, context);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, R.id.report_failure_notification_id,
                new Intent(context, MainActivity.class), Utils.immutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        // One id for every outcome, so the latest report's outcome replaces the previous one.
        notificationManager.notify(R.id.report_failure_notification_id, new NotificationCompat.Builder(context, ChannelDescriptors.Reports.id())
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_stat_gcm)
                .setAutoCancel(true)
                .setContentTitle(context.getString(R.string.our_app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .build());
    }
}

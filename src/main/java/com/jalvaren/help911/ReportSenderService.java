package com.jalvaren.help911;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.jalvaren.help911.task.ReportTask;

/**
 * Sends a report handed over by {@link ScheduledReportSender#startFromUi} when no fresh GPS fix
 * was at hand. ScheduledReportSender waits up to 14 seconds for a fix and then runs the report;
 * the service stays started for that wait.
 */
public class ReportSenderService extends Service {

    private static final long LOCATION_WAIT_MILLIS = 14000;

    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        ReportTask.Builder reportTask = intent == null ? null : (ReportTask.Builder) intent.getSerializableExtra("reportTask");
        if (reportTask == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        new ScheduledReportSender(reportTask, getApplicationContext()).startFromService(handler, handler);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSelf(startId);
            }
        }, LOCATION_WAIT_MILLIS);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

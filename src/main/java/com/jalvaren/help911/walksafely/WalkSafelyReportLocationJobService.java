/*
 * Reports the walker's location through a chain of one-shot JobScheduler jobs rather than a
 * repeating alarm. Each run hands CANCEL_CALLBACK to WalkSafelyReportLocationTask.handle, which
 * submits a location while the walk in WalkSafelyScreen.state is in progress and cancels
 * otherwise. The run then schedules the next job if the walk is still going. Scheduling and
 * cancelling both use JOB_ID, so at most one such job is pending.
 */
package com.jalvaren.help911.walksafely;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

public class WalkSafelyReportLocationJobService extends JobService {
    private static final int JOB_ID = 0x32C0;
    /**
     * Lets the shared handle logic cancel the pending job instead of the alarm when the walk has
     * ended or the state is gone.
     */
    private static final WalkSafelyReportLocationTask.WalkSafelyTaskCallback CANCEL_CALLBACK =
            new WalkSafelyReportLocationTask.WalkSafelyTaskCallback() {
                @Override
                public void onCancel(Context context) {
                    cancelLocationReporter(context);
                }
    };

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d("PotholeAlert", "Starting WalkSafelyReportLocationJobService");
        WalkSafelyReportLocationTask.handle(this, CANCEL_CALLBACK);
        final WalkSafelyState state = WalkSafelyScreen.state;
        if (state != null && state.isWalkInProgress()) {
            scheduleLocationReporter(state, this);
        }
        this.jobFinished(jobParameters, false);
        return true;
    }

    public static void cancelLocationReporter(Context context) {
        Log.d("PotholeAlert", "Cancelling WalkSafelyReportLocationJobService");
        final JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.cancel(JOB_ID);
    }

    public static void scheduleLocationReporter(WalkSafelyState state, Context context) {


        ComponentName serviceName = new ComponentName(context,
                WalkSafelyReportLocationJobService.class);
        // The window of 27 to 33 seconds keeps runs close to the task's 30 second interval, and
        // past the deadline the job runs even without a network. Reusing JOB_ID replaces any job
        // already pending.
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setOverrideDeadline(Math.round(33 * 1000.0))
                .setMinimumLatency(Math.round(27 * 1000.0));

        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        int resultCode = jobScheduler.schedule(builder.build());
        if (resultCode == JobScheduler.RESULT_SUCCESS) {
            Log.d("PotholeAlert", "Job scheduled successfully");
        } else {
            Log.d("PotholeAlert", "Job scheduling failed");
        }
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {

        // Returning true asks the scheduler to reschedule the job if it is stopped before it
        // finishes.
        return true;
    }
}

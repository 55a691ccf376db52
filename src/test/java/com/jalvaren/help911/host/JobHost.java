/*
 * Keeps each job's enqueued work items beside Robolectric's pending-job list, and drives one job
 * to its end when a test asks. enqueue files each item under its job id, then lets the superclass
 * record the job. run removes the job and its items, builds JobParameters around a Callback that
 * owns those items, and starts the job through the service's binder. It then pumps the main looper
 * until the Callback or the service's shadow reports the job finished.
 */
package com.jalvaren.help911.host;

import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.app.Notification;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Host: the phone's job scheduler. Robolectric's scheduler keeps pending jobs but drops enqueued
 * work and never runs anything; this one also keeps each job's work items, and run(jobId) does
 * what the system does when a job's time comes: it takes the job off the pending list, binds the
 * job's service, starts the job through the service's binder and hands it its work items through
 * the job callback until the job finishes. Use with @Config(shadows = JobHost.class).
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobHost extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    /**
     * Work items per job id, filled by enqueue and emptied by run. The concurrent map and queues
     * let enqueue on other threads and the Callback's polling share them; items keep their enqueue
     * order.
     */
    private final Map<Integer, Queue<JobWorkItem>> work = new ConcurrentHashMap<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem item) {
        // The item is stored first and the superclass then records the job, so the job is pending
        // with its work already kept.
        work.computeIfAbsent(job.getId(), id -> new ConcurrentLinkedQueue<>()).add(item);
        return super.enqueue(job, item);
    }

    /** Runs the pending job with this id, as the system would when its constraints are met. */
    public static void run(int jobId) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        JobHost host = Shadow.extract(scheduler);
        JobInfo job = scheduler.getPendingJob(jobId);
        if (job == null) {
            throw new AssertionError("no pending job " + jobId);
        }
        // Cancelling takes the job off the pending list before it runs, so a second run for the
        // same id throws the AssertionError unless the job was scheduled again.
        scheduler.cancel(jobId);
        // A job scheduled without work gets an empty queue, so its first dequeueWork returns null
        // and marks it finished. Removing the entry leaves items enqueued later for a later run.
        Queue<JobWorkItem> items = host.work.getOrDefault(jobId, new ConcurrentLinkedQueue<>());
        host.work.remove(jobId);

        // The service class comes from the job's component name; asSubclass throws if it is not a
        // Service.
        Class<? extends Service> type = Class.forName(job.getService().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        Service service = controller.get();
        IBinder binder = service.onBind(new Intent().setComponent(job.getService()));
        Callback callback = new Callback(items);
        // Built by reflection with the callback passed as the IBinder, so the service's
        // dequeueWork and jobFinished calls land on this Callback. The argument types must match a
        // JobParameters constructor of the running SDK exactly, or the call fails.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, callback), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, jobId), ClassParameter.from(PersistableBundle.class, job.getExtras()),
                ClassParameter.from(Bundle.class, job.getTransientExtras()), ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
        IJobService.Stub.asInterface(binder).startJob(params);
        // Each turn runs what the service posted to the main looper, then sleeps so other threads
        // can progress. The wait ends after at most 400 turns of 25 ms, about 10 seconds, and run
        // then returns without error even if the job never finished.
        for (int i = 0; i < 400 && !callback.finished; i++) {
            ShadowLooper.idleMainLooper();
            // A second way out: when the service's shadow is Robolectric's JobService shadow, its
            // own finished flag also ends the wait.
            if (Shadow.extract(service) instanceof ShadowJobService && ((ShadowJobService) Shadow.extract(service)).getIsJobFinished()) {
                break;
            }
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
        controller.destroy();
    }

    /** The system's side of a running job. */
    private static class Callback extends IJobCallback.Stub {
        private final Queue<JobWorkItem> items;
        /**
         * Set by the service's calls and read by run's loop; once true it stays true.
         */
        volatile boolean finished;

        Callback(Queue<JobWorkItem> items) {
            this.items = items;
        }

        @Override
        public void acknowledgeStartMessage(int jobId, boolean ongoing) {
            // False here ends the run without waiting for jobFinished.
            finished |= !ongoing;
        }

        @Override
        public JobWorkItem dequeueWork(int jobId) {
            JobWorkItem item = items.poll();
            // An empty queue means the job has no more work, so the run ends.
            finished |= item == null;
            return item;
        }

        @Override
        public boolean completeWork(int jobId, int workId) {
            return true;
        }

        @Override
        public void jobFinished(int jobId, boolean reschedule) {
            finished = true;
        }

        @Override
        public void acknowledgeStopMessage(int jobId, boolean reschedule) {
        }

        @Override
        public void acknowledgeGetTransferredDownloadBytesMessage(int jobId, int workId, long bytes) {
        }

        @Override
        public void acknowledgeGetTransferredUploadBytesMessage(int jobId, int workId, long bytes) {
        }

        @Override
        public void updateEstimatedNetworkBytes(int jobId, JobWorkItem item, long download, long upload) {
        }

        @Override
        public void updateTransferredNetworkBytes(int jobId, JobWorkItem item, long download, long upload) {
        }

        @Override
        public void setNotification(int jobId, int id, Notification notification, int policy) {
        }
    }
}

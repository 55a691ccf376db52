/*
 * Gets the Firebase messaging registration token in the background, saves it, and announces the
 * result by broadcast so other components can register push alerts with the app server.
 * onStartCommand puts the service in the foreground, reads the optional "flag" and subscribe start
 * id extras, and starts a RegistrationTask. That task either handles an already completed token at
 * once or attaches listeners that handle it later, and then stops the service for its start id.
 * processToken and handleError both send a broadcast and also pass it to
 * DeliverGcmRegistrationIntentToWorker. The static FOREGROUND_REQUESTED flag links
 * startForegroundServiceCompat to the next onCreate.
 */
package com.jalvaren.help911.alerts;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.jalvaren.help911.Help911Application;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.util.Analytics;
import com.jalvaren.help911.util.Utils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class RegistrationIntentService extends Service {

    /**
     * This differs from the 43637 used by SubscribeToJurisdictionAlertsService, so the two
     * services post separate foreground notifications.
     */
    private static final int NOTIFICATION_ID = 43638;
    /**
     * The Runnable passed to Utils.startForegroundService sets this to true, and the next onCreate
     * clears it. It is static so it outlives any one service instance.
     */
    private static boolean FOREGROUND_REQUESTED = false;

    private static final String TAG = "RegIntentService";
    /**
     * Built lazily by getNotification and reused for the life of this instance.
     */
    private Notification notification;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The flag is cleared before going foreground, so only one onCreate acts on each request.
        if (FOREGROUND_REQUESTED) {
            FOREGROUND_REQUESTED = false;
            startForegroundNotification();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            startForegroundServiceCompat(intent, this);

            // The extras are boxed and stay null when absent, which lets later code tell a missing
            // flag from -1. processToken and handleError copy flag into their broadcast only when
            // it is non-null.
            Long flag = intent.hasExtra("flag") ? intent.getLongExtra("flag", -1) : null;
            Integer subscribeServiceStartId = intent.hasExtra(SubscribeToJurisdictionAlertsService.START_ID) ? intent.getIntExtra(SubscribeToJurisdictionAlertsService.START_ID, -1) : null;
            boolean refresh = intent.getBooleanExtra("refresh_token", false);
            // The task keeps startId so it can later stop exactly this start request.
            new RegistrationTask(startId, refresh, flag, subscribeServiceStartId).execute();

            // START_NOT_STICKY means the system will not restart the service with a null intent
            // after killing it.
            return START_NOT_STICKY;
        } else {
            // A null intent starts no task and does not stop the service here.
            return super.onStartCommand(intent, flags, startId);
        }
    }

    /**
     * Deletes the saved registration id and broadcasts the exception message under "error", adding
     * the flag when present. exception must be non-null, because getMessage is called on it.
     */
    public static void handleError(final Long flag, Exception exception, final Integer subscribeServiceStartId) {
        Context context = Help911Application.getInstance();
        Datasource.removePushAlertRegistrationId(context);
        // The action and category match the IntentFilter in
        // SubscribeToJurisdictionAlertsService.registerGcmReceiver, and setPackage keeps delivery
        // inside this app.
        Intent broadcastIntent = new Intent("com.shake.gcm_registration");
        broadcastIntent.setPackage(context.getPackageName());
        broadcastIntent.putExtra("error", exception.getMessage());
        broadcastIntent.addCategory(context.getPackageName());
        if (flag != null) {
            broadcastIntent.putExtra("flag", flag);
        }
        context.sendBroadcast(broadcastIntent);
        DeliverGcmRegistrationIntentToWorker.deliver(broadcastIntent, context);
    }

    /**
     * A null token is ignored, with no broadcast and no error. Any exception thrown while saving
     * or broadcasting goes to handleError, which removes the id that was just saved.
     */
    public static void processToken(String token, boolean refresh, Long flag, Integer subscribeServiceStartId) {

        if (token != null) {
            Context context = Help911Application.getInstance();

            try {
                Log.i(TAG, "GCM Registration Token received");

                Datasource.savePushNotificationId(token, context);

                // When refresh is true, the broadcast becomes an explicit intent to
                // RegistrationTokenUpdatedReceiver; otherwise it is the package-scoped
                // registration broadcast.
                Intent broadcastIntent = createIntent(refresh);
                broadcastIntent.putExtra("fcm_registration_id", token);
                if (flag != null) {
                    broadcastIntent.putExtra("flag", flag);
                }
                Analytics.logFirebase("Sending a success broadcast, refresh = " + refresh + ", intent: " + broadcastIntent.toString());
                context.sendBroadcast(broadcastIntent);
                DeliverGcmRegistrationIntentToWorker.deliver(broadcastIntent, context);
            } catch (Exception e) {
                Analytics.logFirebase("RegistrationIntentService.processToken failed: " + e.getMessage());
                handleError(flag, e, subscribeServiceStartId);
            }
        }
    }

    private static Intent createIntent(boolean refresh) {
        Context context = Help911Application.getInstance();
        if (!refresh) {
            Intent broadcastIntent = new Intent("com.shake.gcm_registration");
            broadcastIntent.addCategory(context.getPackageName());
            broadcastIntent.setPackage(context.getPackageName());
            return broadcastIntent;

        } else {
            return new Intent(context, RegistrationTokenUpdatedReceiver.class);
        }
    }

    /**
     * This is a non-static inner class so it can call stopSelfAndRemoveForeground on the owning
     * service.
     */
    private class RegistrationTask extends AsyncTask<Void, Void, Void> {

        private int startId;
        private boolean refresh;
        private Long flag;
        private Integer subscribeServiceStartId;

        public RegistrationTask(int startId, boolean refresh, Long flag, Integer subscribeServiceStartId) {
            this.startId = startId;
            this.refresh = refresh;
            this.flag = flag;
            this.subscribeServiceStartId = subscribeServiceStartId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
                Task<String> token = firebaseMessaging.getToken();
                // When the Task has already failed, getResult throws, and the catch below turns
                // that into handleError.
                if (!token.isComplete()) {
                    // Listeners added without an executor run on the main thread once the token
                    // Task finishes.
                    token.addOnSuccessListener(new SuccessListener(refresh, flag, subscribeServiceStartId))
                         .addOnFailureListener(new FailureListener(flag, subscribeServiceStartId));
                } else {
                    RegistrationIntentService.processToken(token.getResult(), refresh, flag, subscribeServiceStartId);
                }
                // The service stops even while the token is still pending. The listeners are
                // static and reach the app only through Help911Application, so they do not need
                // this instance.
                stopSelfAndRemoveForeground(startId);
            } catch (Exception e) {
                Analytics.logFirebase("RegistrationIntentService.onHandleIntent failed: " + e.getMessage());
                RegistrationIntentService.handleError(flag, e, subscribeServiceStartId);
                stopSelfAndRemoveForeground(startId);
            }
            return null;
        }
    }

    private void startForegroundNotification() {
        startForeground(RegistrationIntentService.NOTIFICATION_ID, getNotification());
    }

    /**
     * The channel is created before building, because on API 26 and above a notification needs an
     * existing channel id.
     */
    private Notification getNotification() {
        if (notification == null) {
            SubscribeToJurisdictionAlertsService.createChannel(this);
            notification = new NotificationCompat.Builder(this, SubscribeToJurisdictionAlertsService.CHANNEL_ID)
                    .setContentText(getString(R.string.updating_alert_settings))
                    .setContentTitle(getString(R.string.alert_settings))
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_stat_gcm)
                    .setPriority(Notification.PRIORITY_LOW)
                    .build();
        }
        return notification;
    }

    public static void startForegroundServiceCompat(Intent intent, Context context) {
        Utils.startForegroundService(intent, context, new Runnable() {
            @Override
            public void run() {
                FOREGROUND_REQUESTED = true;
            }
        });
    }

    /**
     * stopSelfResult returns true only when startId is the latest start request. Only then is the
     * notification removed, so a newer pending command keeps the service in the foreground.
     */
    private void stopSelfAndRemoveForeground(int startId) {
        if (stopSelfResult(startId)) {
            stopForegroundNotification();
        }
    }

    private void stopForegroundNotification() {
        stopForeground(true);
    }

    /**
     * Carries one request's refresh, flag and start id into the asynchronous success path.
     */
    private static class SuccessListener implements OnSuccessListener<String> {

        private boolean refresh;
        private Long flag;
        private Integer subscribeServiceStartId;

        public SuccessListener(boolean refresh, Long flag, Integer subscribeServiceStartId) {
            this.refresh = refresh;
            this.flag = flag;
            this.subscribeServiceStartId = subscribeServiceStartId;
        }

        @Override
        public void onSuccess(String s) {
            Analytics.logFirebase("RegistrationIntentService.onSuccess");
            RegistrationIntentService.processToken(s, refresh, flag, subscribeServiceStartId);
        }
    }

    /**
     * Carries the flag and start id so an asynchronous token failure is reported the same way as a
     * synchronous one.
     */
    private static class FailureListener implements OnFailureListener {

        private Long flag;
        private Integer subscribeServiceStartId;

        public FailureListener(Long flag, Integer subscribeServiceStartId) {
            this.flag = flag;
            this.subscribeServiceStartId = subscribeServiceStartId;
        }

        @Override
        public void onFailure(Exception e) {
            Analytics.logFirebase("RegistrationIntentService.onFailure");
            RegistrationIntentService.handleError(flag, e, subscribeServiceStartId);
        }
    }

}

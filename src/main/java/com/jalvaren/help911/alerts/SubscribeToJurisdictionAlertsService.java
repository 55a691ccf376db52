/*
 * Adds a jurisdiction, and optionally an address, to the saved push alert settings and registers
 * the updated settings for push, running as a foreground service. onStartCommand requires a saved
 * phone and a jurisdiction extra. handleRegistrationForJurisdiction then does one of these: stops
 * early, saves without registering when no category is selected, registers directly with the app
 * server when already registered, or asks GCMIntegrationUtility for a token tagged with
 * currentFlag. The token comes back as a "com.shake.gcm_registration" broadcast to
 * gcmBroadcastReceiver, which accepts only replies to the latest request and then runs a
 * RegisterPushTask.
 */
package com.jalvaren.help911.alerts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.jalvaren.help911.activity.DestroyAwareContext;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.model.ApiEndPoint;
import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.util.Analytics;
import com.jalvaren.help911.util.Logger;
import com.jalvaren.help911.util.RegisterReceiverUtil;
import com.jalvaren.help911.util.Utils;

public class SubscribeToJurisdictionAlertsService extends Service {

    private static final String JURISDICTION = "jurisdiction";
    private static final String ADDRESS = "address";
    /**
     * Extra key that RegistrationIntentService also reads, used to carry this service's start id
     * through the token request.
     */
    public static final String START_ID = "sbc_stid";
    public static final String CHANNEL_ID = "subscribe-to-jurisdiction";
    private static final int NOTIFICATION_ID = 43637;
    private static final String LOG_TAG = "SubscribeToJur";
    private static boolean FOREGROUND_REQUESTED = false;

    /**
     * Reset to 99999 in onCreate and increased by one after each token request; replies are
     * matched against it.
     */
    private Long currentFlag;
    /**
     * Exposed through destroyAwareContext so registration tasks can see that the service has
     * ended.
     */
    private boolean destroyed;
    private Notification notification;

    private final BroadcastReceiver gcmBroadcastReceiver =  new InternalGCMRegistrationReceiver() {

        @Override
        protected void finishWork(Intent intent) {
            // A value of -1 is treated the same as a missing extra, so the service is not stopped
            // in that case.
            Integer subscribeServiceStartId = intent.hasExtra(START_ID) ? intent.getIntExtra(START_ID, -1) : null;
            if (subscribeServiceStartId != null && subscribeServiceStartId != -1) {
                stopSelfAndRemoveForeground(subscribeServiceStartId);
            }
        }
        @Override
        protected RegisterPushTask createRegisterPushTask(PushAlertSettingsStateV2 newState, String gcmRegistrationId, final Intent intent) {
            if (newState == null) {
                return  null;
            }

            // The received token is written into the state before registering it.
            newState.setRegistrationId(gcmRegistrationId);
            return new RegisterPushTask(newState, null , destroyAwareContext, false, currentFlag) {
                @Override
                protected void onSuccessRegistration(PushAlertSettingsStateResult stateResult) {
                    // On success the app is marked auto-subscribed before the service is stopped
                    // for the carried start id.
                    Datasource.setPushAutoSubscribed(SubscribeToJurisdictionAlertsService.this.getApplicationContext());
                    finishWork(intent);
                }

                @Override
                protected void onFailedRegistration(PushAlertSettingsStateResult stateResult) {
                    super.onFailedRegistration(stateResult);
                    finishWork(intent);
                }
            };
        }

        // Example: onCreate sets currentFlag to 99999, the request is sent with 99999, and
        // currentFlag becomes 100000. A reply with flag 99999 equals 100000 - 1 and is accepted,
        // while replies with no flag or an older flag are ignored.
        @Override
        protected boolean canHandleIntent(Intent intent) {
            // currentFlag has already been incremented after the registration request was sent
            return intent.hasExtra("flag") && intent.getLongExtra("flag", -1)  == (currentFlag - 1);
        }

    };

    /**
     * getContext returns the application context, so a task holding this object does not rely on
     * the service's own context.
     */
    private final DestroyAwareContext destroyAwareContext = new DestroyAwareContext() {
        @Override
        public boolean isDestroyed() {
            return destroyed;
        }

        @Override
        public boolean isFinishing() {
            return false;
        }

        @Override
        public Context getContext() {
            return getApplicationContext();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Same one-shot handling of the foreground request as in RegistrationIntentService.
        if (FOREGROUND_REQUESTED) {
            FOREGROUND_REQUESTED = false;
            startForegroundNotification();
        }

        Analytics.logFirebase("SubscribeToJurisdictionAlertsService.onCreate()");
        registerGcmReceiver();
        destroyed = false;
        // Each new instance starts counting from the same value, so replies meant for an earlier
        // instance are matched only if their flag happens to be equal.
        currentFlag = 99999L;
    }

    private void startForegroundNotification() {
        startForeground(NOTIFICATION_ID, getNotification());
    }

    private Notification getNotification() {
        if (notification == null) {
            createChannel(this);
            notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentText(getString(R.string.updating_alert_settings))
                    .setContentTitle(getString(R.string.alert_settings))
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_stat_gcm)
                    .setPriority(Notification.PRIORITY_LOW)
                    .build();
        }
        return notification;
    }

    private void registerGcmReceiver() {
        try {
            // The receiver is unregistered first so it is never registered twice. The exception
            // thrown when it is not yet registered is ignored.
            unregisterReceiver(gcmBroadcastReceiver);
        } catch (Exception e) {
        }

        IntentFilter intentFilter = new IntentFilter("com.shake.gcm_registration");
        intentFilter.addCategory(getPackageName());
        Analytics.logFirebase("SubscribeToJurisdictionAlertsService: registering gcmBroadcastReceiver");
        RegisterReceiverUtil.registerNotExportedReceiver(gcmBroadcastReceiver, intentFilter, this);

    }

    @Override
    public int onStartCommand(Intent intent, int flags,  int startId) {
        if (intent != null) {
            // Every command that has an intent goes foreground at once, before any early stop.
            startForegroundNotification();

            if (!Datasource.hasPhone(this)) {
                Logger.info(LOG_TAG, "No phone set, we don't subscribe to jurisdiction");
                stopSelfAndRemoveForeground(startId);
            } else {
                ApiEndPoint jurisdiction = (ApiEndPoint) intent.getSerializableExtra(JURISDICTION);
                AppAddress address = (AppAddress) intent.getSerializableExtra(ADDRESS);
                if (jurisdiction != null) {
                    handleRegistrationForJurisdiction(jurisdiction, address, startId);
                } else {
                    stopSelfAndRemoveForeground(startId);
                }
            }
        }

        // The base Service result is returned; on current platforms that is START_STICKY, and a
        // restart with a null intent does nothing in the block above.
        return super.onStartCommand(intent, flags, startId);
    }

    private void stopSelfAndRemoveForeground(int startId) {
        if (stopSelfResult(startId)) {
            stopForegroundNotification();
        }
    }

    private void stopForegroundNotification() {
        stopForeground(true);
    }

    private void handleRegistrationForJurisdiction(ApiEndPoint jurisdiction, AppAddress address, int startId) {

        // The saved state is assumed to be non-null, because it is dereferenced without a check.
        PushAlertSettingsStateV2 state = Datasource.getPushAlertSettingsState(getApplicationContext());

        if (state.hasJurisdiction(jurisdiction)) {
            Logger.info(LOG_TAG, "There is already setting for jurisdiction " + jurisdiction.getApiEndpoint());
            stopSelfAndRemoveForeground(startId);
            return;
        }

        // If the address could not be added, nothing is saved and the request just ends.
        boolean addedLocation = state.addAddressesToJurisdiction(jurisdiction, address);
        if (!addedLocation) {
            stopSelfAndRemoveForeground(startId);
            return;
        }

        // The new location is still saved, so it is kept even though no push registration happens.
        if (!state.hasSelectedCategories()) {
            // do not register if all categories are disabled
            Logger.info(LOG_TAG, "All PUSH categories disabled, not registering PUSH for jurisdiction"  + jurisdiction.getApiEndpoint());
            Analytics.logFirebase("All PUSH categories disabled, not registering PUSH for jurisdiction " + jurisdiction.getApiEndpoint() + ", saving savePushAlertSettingsState");
            Datasource.savePushAlertSettingsState(state, this);
            stopSelfAndRemoveForeground(startId);
            return;
        }


        // When already registered, the existing token is sent straight to the server off the main
        // thread, and currentFlag is not advanced.
        if (state.isRegisteredOnAppServer()) {
            Analytics.logFirebase("SubscribeToJurisdictionAlertsService: calling RegisterForPushTask()");
            new RegisterForPushTask(jurisdiction, currentFlag, startId).execute(state);
        } else {
            Analytics.logFirebase("SubscribeToJurisdictionAlertsService.handleRegistrationForJurisdiction()");
            GCMIntegrationUtility.registerForPush(state.getSubscribedLocations(), state.getCategories(),
                    getApplicationContext(), currentFlag, Integer.valueOf(startId));
            // The flag is advanced after the request, so the matching reply carries currentFlag -
            // 1. The service keeps running until finishWork or a later command stops it.
            currentFlag = currentFlag + 1;
        }

    }

    /**
     * The address extra is added only when non-null, and onStartCommand then reads null for it.
     */
    public static Intent createStartIntent(ApiEndPoint apiEndPoint, AppAddress address, Context context) {
        Intent intent = new Intent(context, SubscribeToJurisdictionAlertsService.class)
                            .putExtra(JURISDICTION, apiEndPoint);
        if (address != null) {
            intent.putExtra(ADDRESS, address);
        }

        return intent;
    }

    @Override
    public void onDestroy() {
        // destroyed is set before teardown so running tasks see it, and the receiver registered in
        // onCreate is released.
        destroyed = true;
        super.onDestroy();
        unregisterReceiver(gcmBroadcastReceiver);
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
     * The channel uses low importance. Calling this again with the same id does not create a
     * duplicate channel.
     */
    public static void createChannel(Context context) {
        // Only for API >= 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.push_alerts_channel_title),
                    NotificationManager.IMPORTANCE_LOW);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    private class RegisterForPushTask extends AsyncTask<PushAlertSettingsStateV2, Void, Void> {

        private ApiEndPoint jurisdiction;
        private Long flag;
        private int startId;

        public RegisterForPushTask(ApiEndPoint jurisdiction, Long flag, int startId) {
            this.jurisdiction = jurisdiction;
            this.flag = flag;
            this.startId = startId;
        }

        @Override
        protected Void doInBackground(PushAlertSettingsStateV2... params) {
            try {
                Analytics.logFirebase("Calling RegisterPushTask.registerOnServer(params[0], getApplicationContext(), handler, flag)");
                // Registration runs synchronously on the background thread. A
                // PushRegistrationException is only logged, the saved state is not rolled back,
                // and the service is stopped in either case.
                RegisterPushTask.registerOnServer(params[0], getApplicationContext(), flag);
            } catch (PushRegistrationException e) {
                Log.e(LOG_TAG, "Failed to register"  + jurisdiction.getApiEndpoint(), e);
            }

            stopSelfAndRemoveForeground(startId);
            return null;
        }
    }

}

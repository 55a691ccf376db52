/*
 * Re-registers the saved push alert settings with the app server when a refreshed token arrives,
 * and records the outcome of that registration. onReceive loads the saved state and acts only when
 * it exists and has enabled jurisdictions and selected categories. It then puts the new token into
 * the state and schedules RegistrationTokenUpdatedReceiverWorker. On failure, push is turned off
 * for every subscribed endpoint and the state is saved; on success, the state returned by the
 * server is saved. RegisterTask connects these outcomes to a RegisterPushTask that runs on the
 * application context.
 */
package com.jalvaren.help911.alerts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvaren.help911.activity.DestroyAwareContext;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.util.Analytics;

public class RegistrationTokenUpdatedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Analytics.logFirebase("In RegistrationTokenUpdatedReceiver.onReceive");
        PushAlertSettingsStateV2 state = Datasource.getPushAlertSettingsState(context);

        // With no state, no enabled jurisdiction or no selected category, nothing is scheduled and
        // the new token is not stored in the state.
        if (state != null && state.hasEnabledJurisdictions() && state.hasSelectedCategories()) {
            // This is null if the intent lacks the extra, and it is stored as given.
            String registrationId = intent.getStringExtra("fcm_registration_id");
            state.setRegistrationId(registrationId);
            Analytics.logFirebase("RegistrationTokenUpdatedReceiver.onReceive is registering for push, state=" + state.toString());
            RegistrationTokenUpdatedReceiverWorker.schedule(state, context);
        }

    }

    public static void onFailedRegistration(Context context) {
        PushAlertSettingsStateV2 stateFromDb = Datasource.getPushAlertSettingsState(context);
        // Every subscribed endpoint is marked push-disabled and the whole state is saved once at
        // the end. A missing state or location list leaves storage unchanged.
        if (stateFromDb != null && stateFromDb.getSubscribedLocations() != null) {
            for (JurisdictionWithLocations locations : stateFromDb.getSubscribedLocations()) {
                locations.getApiEndPoint().setPushEnabled(false);
            }

            Datasource.savePushAlertSettingsState(stateFromDb, context);
        }
    }

    public static void onSuccessRegistration(PushAlertSettingsStateResult stateResult, Context context) {
        Analytics.logFirebase("Saving state after success registration in RegistrationTokenUpdatedReceiver");
        // stateResult must be non-null, and its state replaces the stored one.
        Datasource.savePushAlertSettingsState(stateResult.state, context);
    }

    private static class RegisterTask extends RegisterPushTask {

        private Context context;

        public RegisterTask(PushAlertSettingsStateV2 state, Context context) {
            // The application context is used so the task never holds the short-lived receiver
            // context.
            super(state, null, new DestroyContext(context.getApplicationContext()), false, null);
            this.context = context.getApplicationContext();
        }

        @Override
        protected void onFailedRegistration(PushAlertSettingsStateResult stateResult) {
            // On failure the base handling runs first, then push is marked disabled. On success
            // the state is saved before the base handling runs.
            super.onFailedRegistration(stateResult);
            RegistrationTokenUpdatedReceiver.onFailedRegistration(context);
        }

        @Override
        protected void onSuccessRegistration(PushAlertSettingsStateResult stateResult) {
            RegistrationTokenUpdatedReceiver.onSuccessRegistration(stateResult, context);
            super.onSuccessRegistration(stateResult);
        }

        /**
         * Reports never destroyed or finishing, because there is no activity lifecycle here to end
         * the task early.
         */
        private static class DestroyContext implements DestroyAwareContext {

            private final Context context;

            public DestroyContext(Context context) {
                this.context = context;
            }

            @Override
            public boolean isDestroyed() {
                return false;
            }

            @Override
            public boolean isFinishing() {
                return false;
            }

            @Override
            public Context getContext() {
                return context;
            }
        }
    }
}

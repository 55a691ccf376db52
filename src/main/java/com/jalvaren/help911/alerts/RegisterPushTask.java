/*
 * Runs a push subscription registration off the UI thread and reports the outcome on it.
 * onPreExecute shows an optional cancellable progress dialog. doInBackground calls
 * registerOnServer unless that dialog was already canceled. onPostExecute dismisses the dialog and
 * passes the result to postProcessResult, which shows toasts and calls the hook
 * onSuccessRegistration or onFailedRegistration. The static registerOnServer and postProcessResult
 * can also be called without a task instance.
 */
package com.jalvaren.help911.alerts;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.jalvaren.help911.activity.DestroyAwareContext;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.protocol.ConnectionTimeoutException;
import com.jalvaren.help911.util.Analytics;
import com.jalvaren.help911.util.Utils;

public abstract class RegisterPushTask extends AsyncTask<Void, Void, PushAlertSettingsStateResult> {
    /**
     * Action and category of the broadcast sent after a successful server registration; setPackage
     * limits that broadcast to this app.
     */
    public final static String PUSH_SETTINGS_UPDATED = "push_settings_updated";
    public final static String PUSH_SETTINGS_CATEGORY = "push_settings_category";

    private PushAlertSettingsStateV2 state;
    private CancelableProgressDialogSupport cancellableDialogSupport;
    private DestroyAwareContext destroyAware;
    private boolean notifyAboutSuccessResult;

    /**
     * Optional value copied into the success broadcast as the "flag" extra; it is left out when
     * null.
     */
    private Long flag;

    public RegisterPushTask(PushAlertSettingsStateV2 state,
                            CancelableProgressDialogSupport cancellableDialogSupport,
                            DestroyAwareContext destroyAware, boolean notifyAboutSuccessResult, Long flag) {
        this.state = state;
        this.cancellableDialogSupport = cancellableDialogSupport;
        this.destroyAware = destroyAware;
        this.notifyAboutSuccessResult = notifyAboutSuccessResult;
        this.flag = flag;
    }

    @Override
    protected PushAlertSettingsStateResult doInBackground(Void... params) {
        try {
            if (cancellableDialogSupport != null) {
                // A canceled dialog yields a null result, and onPostExecute skips processing
                // through the same isCanceled check.
                if (cancellableDialogSupport.isCanceled()) {
                    return null;
                }
            }
            return registerOnServer(state, destroyAware.getContext(), flag);
        } catch (Exception e) {
            return new PushAlertSettingsStateResult(e);
        }
    }

    // returns updated PushAlertSettingsStateResult after registration on the server
    public static PushAlertSettingsStateResult registerOnServer(PushAlertSettingsStateV2 state,
                                                                Context context,
                                                                Long flag) throws PushRegistrationException {
        try {
            Analytics.logFirebase("Calling registerJurisdictionSubscriber() from RegisterPushTask.registerOnServer");
            // The success flag of this call decides whether to broadcast. The returned state,
            // however, is reloaded from Datasource afterwards rather than taken from the state
            // passed in.
            DeviceRegistrationResult deviceRegistrationResult = GCMIntegrationUtility.registerJurisdictionSubscriber(state, context);
            if (deviceRegistrationResult.isSuccess()) {
                Intent pushSettingsUpdatedIntent = new Intent(PUSH_SETTINGS_UPDATED)
                    .addCategory(PUSH_SETTINGS_CATEGORY)
                    .setPackage(context.getPackageName());
                if (flag != null) {
                    pushSettingsUpdatedIntent.putExtra("flag", flag);
                }
                context.sendBroadcast(pushSettingsUpdatedIntent);
            }
            final PushAlertSettingsStateV2 saved = Datasource.getPushAlertSettingsState(context);
            return new PushAlertSettingsStateResult(saved, deviceRegistrationResult);
        } catch (Exception e) {
            Log.e("REQUEST_LOG", "Failed to register for push on server", e);
            throw new PushRegistrationException(e);
        }
    }


    @Override
    protected void onPreExecute() {
        if (cancellableDialogSupport != null) {
            ProgressDialog dialog = cancellableDialogSupport.getCancellableProgressDialog();
            // Canceling the dialog forwards to the support object, whose isCanceled is what
            // doInBackground and onPostExecute check.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancellableDialogSupport.onCancel();
                }
            });
            // The dialog is shown only if it is not already visible, so an open dialog is reused.
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }

    }

    @Override
    protected final void onPostExecute(PushAlertSettingsStateResult result) {
        // When the host is finishing or destroyed, nothing further runs, including the dialog
        // dismissal and the failure hook.
        if (destroyAware.isFinishing() || destroyAware.isDestroyed()) {
            return;
        }
        if (cancellableDialogSupport != null) {
            cancellableDialogSupport.getCancellableProgressDialog().dismiss();
        }
        if (cancellableDialogSupport == null || !cancellableDialogSupport.isCanceled()) {
            postProcessResult(result, notifyAboutSuccessResult, destroyAware.getContext(),
                this::onSuccessRegistration,
                this::onFailedRegistration
            );
        }
    }

    public static boolean postProcessResult(PushAlertSettingsStateResult result,
                                            final boolean notifyAboutSuccessResult,
                                            Context destroyAware, ResultListener<PushAlertSettingsStateResult> onSuccess,
                                            ResultListener<PushAlertSettingsStateResult> onFailed) {
        // Exceptions are handled first. A ConnectionTimeoutException or a
        // PushRegistrationException shows its toast, and other types show none. All of them fall
        // through to onFailed and return false.
        if (result.exception != null) {
            if (result.exception instanceof ConnectionTimeoutException) {
                Utils.showConnectionTimeoutToast(destroyAware);
            } else if (result.exception instanceof PushRegistrationException) {
                Toast.makeText(destroyAware, R.string.push_registration_failed_on_app_server, Toast.LENGTH_LONG).show();
            }

        } else {
            // Success depends on the state's registeredOnAppServer flag, not on the device
            // registration result. A state not marked as registered gets the failure toast and
            // onFailed.
            if (result.state.isRegisteredOnAppServer()) {
                if (notifyAboutSuccessResult) {
                    Utils.showToastAtCenter(destroyAware, R.string.push_registration_completed, 1000);
                }
                onSuccess.onResult(result);
                return true;
            }
            else
                Toast.makeText(destroyAware, R.string.push_registration_failed_on_app_server, Toast.LENGTH_LONG).show();
        }
        onFailed.onResult(result);

        return false;
    }


    /**
     * Empty hooks that run on the UI thread from onPostExecute; subclasses override these because
     * onPostExecute itself is final.
     */
    protected void onSuccessRegistration(PushAlertSettingsStateResult result) {

    }

    protected void onFailedRegistration(PushAlertSettingsStateResult result) {

    }
}

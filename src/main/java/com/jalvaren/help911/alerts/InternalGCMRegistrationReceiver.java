/*
 * Receives the result of a push-token registration as a broadcast. When the broadcast carries a
 * token, this receiver passes it to a RegisterPushTask built by the subclass, together with the
 * settings state deserialized from the "bk_key_state" extra. An "error" extra takes precedence
 * over a token and only shows a failure toast.
 */
package com.jalvaren.help911.alerts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.jalvaren.help911.core.R;

public abstract class InternalGCMRegistrationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!canHandleIntent(intent)) {
            finishWork(intent);
            return;
        }

        String id = intent.getStringExtra("fcm_registration_id");
        String errorMessage = intent.getStringExtra("error");
        PushAlertSettingsStateV2 pushAlertSettingsState = (PushAlertSettingsStateV2) intent.getSerializableExtra("bk_key_state");

        if (errorMessage != null) {
            Toast.makeText(context, R.string.push_registration_failed_on_gcm, Toast.LENGTH_LONG).show();
            finishWork(intent);
            return;
        }

        if (id != null) {
            RegisterPushTask task = createRegisterPushTask(pushAlertSettingsState, id, intent);
            if (task != null) {
                task.execute();
            } else {
                finishWork(intent);
            }
        }
    }

    /**
     * Empty hook that runs on the exits that start no task: a refused intent, an error extra, or a
     * null task from the subclass.
     */
    protected void finishWork(Intent intent) {
    }

    protected abstract RegisterPushTask createRegisterPushTask(PushAlertSettingsStateV2 pushAlertSettingsState, String id, Intent intent);

    protected boolean canHandleIntent(Intent intent) {
        return true;
    }
}

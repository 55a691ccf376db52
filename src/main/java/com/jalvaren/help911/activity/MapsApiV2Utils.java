package com.jalvaren.help911.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jalvaren.help911.core.R;
import com.jalvaren.help911.util.GooglePlayServicesAvailability;
import com.jalvaren.help911.util.Utils;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Google Play services checks needed by the maps and the fused location provider.
 */
public class MapsApiV2Utils {

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static GooglePlayServicesAvailability getPlayServicesAvailability(Context context) {
        return new GooglePlayServicesAvailability(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context));
    }

    /**
     * True when Play services are available. Otherwise shows Google's dialog for a user-fixable
     * state (missing, update needed, disabled), or a message for an unrecoverable one, and returns
     * false. Cancelling either closes the activity.
     */
    public static boolean readyToGo(final Activity activity) {
        GooglePlayServicesAvailability availability = getPlayServicesAvailability(activity);
        if (availability.isAvailable()) {
            return true;
        }
        DialogInterface.OnCancelListener finishOnCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.finish();
            }
        };
        Dialog dialog = availability.isRecoverableError()
                ? GoogleApiAvailability.getInstance().getErrorDialog(activity, availability.getStatus(),
                        PLAY_SERVICES_RESOLUTION_REQUEST, finishOnCancel)
                : null;
        if (dialog == null) {
            dialog = Utils.createAlertDialogBuilder(activity)
                    .setMessage(R.string.unrecoverable_maps_error)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            activity.finish();
                        }
                    })
                    .setOnCancelListener(finishOnCancel)
                    .create();
        }
        dialog.show();
        return false;
    }
}

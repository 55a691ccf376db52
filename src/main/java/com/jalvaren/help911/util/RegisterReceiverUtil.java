/*
 * Registers a broadcast receiver, marked as not exported on Android 13 and later and with the
 * plain two-argument call on older releases.
 */
package com.jalvaren.help911.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

public class RegisterReceiverUtil {
    public static void registerNotExportedReceiver(BroadcastReceiver phoneVerifyReceiver,
                                                   IntentFilter intentFilter,
                                                   Context context) {
        // Only from TIRAMISU on does the call carry RECEIVER_NOT_EXPORTED, which keeps the
        // receiver closed to broadcasts from other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(phoneVerifyReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(phoneVerifyReceiver, intentFilter);
        }
    }
}

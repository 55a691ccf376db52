/*
 * Firebase messaging entry point. The "message" value of each data message goes to a shared
 * GCMMessageHandler for display, and then a "com.shake.gcm_new_alert" broadcast is sent with the
 * package name as its category. Each refreshed token is logged and handed to
 * RegistrationIntentService.processToken.
 */
package com.jalvaren.help911.alerts;

import android.content.Intent;

import com.jalvaren.help911.util.Analytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFcmListenerService extends FirebaseMessagingService {
    private static final GCMMessageHandler MESSAGE_HANDLER = new GCMMessageHandler();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String message = remoteMessage.getData().get("message");

        MESSAGE_HANDLER.handle(MyFcmListenerService.this, message);
        // The broadcast goes out even when the message was blank and no notification was shown.
        Intent intent = new Intent("com.shake.gcm_new_alert");
        intent.addCategory(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onNewToken(String token) {
        Analytics.logFirebase("MyFcmListenerService.onNewToken");
        RegistrationIntentService.processToken(token, true, null, null);
    }
}

/*
 * Turns an incoming push message into a system notification. handle drops blank messages and
 * passes the rest to generateNotification. That method makes sure the alerts channel exists, then
 * builds a notification whose text is the message. Tapping it opens MainActivity with the
 * "alert_list" workflow extra. The notification id and the PendingIntent request code are both
 * fixed at 500, so each new alert replaces the one still shown.
 */
package com.jalvaren.help911.alerts;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.jalvaren.help911.activity.MainActivity;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.notification.ChannelDescriptors;
import com.jalvaren.help911.notification.NotificationHelpers;
import com.jalvaren.help911.util.Logger;
import com.jalvaren.help911.util.Utils;

public final class GCMMessageHandler {
    public void handle(Context context, String message) {
        Logger.d("Received GCM message: " + message);
        // Messages that Utils.isBlank rejects produce no notification, though the line above still
        // logs them.
        if (!Utils.isBlank(message)) {
            generateNotification(context, message);
        }
    }

    public static void generateNotification(Context context, String message) {
        final int icon = R.drawable.ic_stat_gcm;
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        String title = context.getString(R.string.our_app_name);

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("workflow", "alert_list");
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 500, intent, Utils.immutableFlag(PendingIntent.FLAG_ONE_SHOT));

        // The channel is created before the builder uses its id, because a notification posted to
        // a channel that does not exist is not shown on platform versions that use channels.
        NotificationHelpers.createChannel(ChannelDescriptors.Alerts, notificationManager, context);
        Notification notification = new NotificationCompat.Builder(context, ChannelDescriptors.Alerts.id())
            .setContentIntent(pendingIntent)
            .setSmallIcon(icon)
            .setTicker(message)
            .setAutoCancel(true)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
            .build();
        notificationManager.notify(500, notification);
    }
}

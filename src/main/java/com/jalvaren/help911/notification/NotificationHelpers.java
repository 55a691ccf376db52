/*
 * Registers one of the app's notification channels with the system at default importance, using
 * its id and localized name.
 */
package com.jalvaren.help911.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

public class NotificationHelpers {

    /**
     * Creates the channel on API 26+; creating an existing channel again only updates its name.
     */
    public static void createChannel(ChannelDescriptors descriptor, NotificationManagerCompat notificationManager, Context context) {
        // NotificationChannel exists only from API 26; below that nothing is created, as older
        // releases have no channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(descriptor.id(),
                    context.getString(descriptor.nameRes()), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }
}

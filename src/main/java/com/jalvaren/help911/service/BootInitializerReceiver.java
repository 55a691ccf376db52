/*
 * Starts the background location listener through LocationUpdatesManager on every broadcast it
 * receives, without checking the intent's action.
 */
package com.jalvaren.help911.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvaren.help911.util.location.LocationUpdatesManager;

public class BootInitializerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LocationUpdatesManager.instance(context).startBackgroundLocationListener();
    }
}

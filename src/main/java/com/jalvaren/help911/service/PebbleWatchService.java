/*
 * Runs as a started service that listens for messages from the watch app identified by the
 * PEBBLE_APP_UID string resource. onCreate creates a main-thread Handler and a
 * BackgroundReportSender in PebbleWatch mode, then registers a PebbleKit receiver. Each message is
 * acknowledged, then either sends a report or, when the watch feature is off and the pro app is
 * absent, opens the upgrade screen. onDestroy unregisters the receiver, closes the watch app and
 * destroys the sender.
 */
package com.jalvaren.help911.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.jalvaren.help911.BackgroundReportSender;
import com.jalvaren.help911.activity.UpgradeApplicationActivity;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.task.ReportTask;
import com.jalvaren.help911.util.Logger;
import com.jalvaren.help911.util.Utils;
import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.UUID;

public class PebbleWatchService extends Service {
	private static final String PEBBLE_WATCH_LOG_TAG = "pebble_watch";
	private PebbleKit.PebbleDataReceiver dataReceiver;
	private BackgroundReportSender sender;
    private Handler handler;

    @Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service works only when started.
		return null;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i(PEBBLE_WATCH_LOG_TAG, "Starting Pebble watch listener service");
        handler = new Handler();
        sender = new BackgroundReportSender(getApplicationContext(), handler, ReportTask.Mode.PebbleWatch);

        dataReceiver = new PebbleKit.PebbleDataReceiver(UUID.fromString(getString(R.string.PEBBLE_APP_UID))) {
            @Override
            public void receiveData(final Context context, final int transactionId, final PebbleDictionary data) {
                // The acknowledgement goes out before any checks, so the watch gets it even when
                // no report follows.
                PebbleKit.sendAckToPebble(context, transactionId);

                Logger.i(PEBBLE_WATCH_LOG_TAG, "Got pebble watch data with transaction id " + transactionId);

                if (Datasource.isPebbleWatchEnabled(context)) {
                    // Two new Handlers, created on the thread running receiveData, are passed to
                    // the sender for this report.
                    sender.report(new Handler(), new Handler());
                } else if (!Utils.isProApplicationInstalled(context)) {
                    startPurchaseActivity();
                }
            }
        };

        PebbleKit.registerReceivedDataHandler(getApplicationContext(), dataReceiver);
    }

    private void startPurchaseActivity() {
        // Posting to the onCreate handler runs startActivity on the main thread. NEW_TASK is
        // required when starting an activity from a service context, and REORDER_TO_FRONT brings
        // an existing upgrade screen forward.
        handler.post(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(getApplicationContext(), UpgradeApplicationActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
    }

    private void stopWatchApp() {
        try {
            PebbleKit.closeAppOnPebble(getApplicationContext(), UUID.fromString(getString(R.string.PEBBLE_APP_UID)));
        } catch (Exception e) {
            Logger.e(PEBBLE_WATCH_LOG_TAG, "Failed to stopAll pebble watch app", e);
        }
    }

    @Override
	public void onDestroy() {
        Logger.i(PEBBLE_WATCH_LOG_TAG, "Destroying Pebble watch listener service");
		super.onDestroy();
		if (dataReceiver != null) {
            getApplicationContext().unregisterReceiver(dataReceiver);
			dataReceiver = null;
		}

        stopWatchApp();

        handler = null;
        if (sender != null) {
			sender.destroy();
			sender = null;
		}
	}

}

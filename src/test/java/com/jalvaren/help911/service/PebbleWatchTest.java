/*
 * Covers two background paths started from MainActivity. The first finds the PebbleWatchService
 * start intent, runs the service and broadcasts a watch message to it. It checks the
 * acknowledgement, that the lite build opens UpgradeApplicationActivity without sending a report,
 * and that the upgrade button opens the store page as a web intent. The second checks that Home
 * schedules a repeating wakeup alarm whose PendingIntent targets BootInitializerReceiver.
 */
package com.jalvaren.help911.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.getpebble.android.kit.Constants;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.jalvaren.help911.activity.UpgradeApplicationActivity;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.scan.ScanHost;
import com.jalvaren.help911.server.ContactApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PebbleWatchTest {
    @Test
    public void watchMessageIsAcknowledgedAndTheLiteEditionOffersTheUpgrade() throws Exception {
        ScanHost.onboardedPhone();
        ContactApi.reports.clear();
        Application app = ScanHost.app();
        ScanHost.main();
        Intent started;
        // Other services started with MainActivity come earlier in the queue and are skipped until
        // the watch service's intent appears.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!PebbleWatchService.class.getName().equals(started.getComponent().getClassName()));
        // The service is created and given a start command here with start id 1, using the intent
        // MainActivity started it with.
        Robolectric.buildService(PebbleWatchService.class, started).create().startCommand(0, 1);

        // The watch app's message, as the Pebble phone app broadcasts it.
        app.sendBroadcast(new Intent(Constants.INTENT_APP_RECEIVE)
                .putExtra(Constants.APP_UUID, UUID.fromString(app.getString(R.string.PEBBLE_APP_UID)))
                .putExtra(Constants.TRANSACTION_ID, 7)
                .putExtra(Constants.MSG_DATA, new PebbleDictionary().toJsonString()));
        // The broadcast receivers run on the main looper, so idling delivers the message.
        ShadowLooper.idleMainLooper();

        // The acknowledgement carries the message's transaction id, 7.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                Constants.INTENT_APP_ACK.equals(i.getAction()) && i.getIntExtra(Constants.TRANSACTION_ID, -1) == 7));
        // Lite edition: pro_mode stays off, so no report is sent and the upgrade screen opens.
        assertFalse(app.getResources().getBoolean(R.bool.pro_mode));
        Intent upgrade = shadowOf(app).getNextStartedActivity();
        assertEquals(UpgradeApplicationActivity.class.getName(), upgrade.getComponent().getClassName());
        assertTrue(ContactApi.reports.isEmpty());

        // Upgrading opens the pro edition's store page (no Play Store on this phone: the web page).
        UpgradeApplicationActivity screen = Robolectric.buildActivity(UpgradeApplicationActivity.class, upgrade).setup().get();
        screen.findViewById(R.id.btn_ok).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.jalvaren.help911.pro", store.getDataString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void homeSetsTheRepeatingAlarmThatRestartsBackgroundLocation() throws Exception {
        ScanHost.onboardedPhone();
        // Setting up MainActivity brings Home up, and the alarm is already scheduled when Home's
        // activity is read.
        AlarmManager alarms = (AlarmManager) ScanHost.home(ScanHost.main().get()).getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // 3 * 60 * 1000 is 180000 ms, a three-minute repeat.
        assertEquals(3 * 60 * 1000, alarm.getIntervalMs());
        // The alarm's PendingIntent wraps an intent whose component is BootInitializerReceiver.
        assertEquals(BootInitializerReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}

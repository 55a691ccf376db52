/*
 * Tests Walk Safely against the in-process backend. Before each test the backend and map host are
 * started, sounds are made to last 500 ms, and the More tab is opened. startWalk pushes the screen
 * straight into the More group, gives a location fix, enters a destination, picks the first walk
 * length and taps Next. It then waits until the static WalkSafelyScreen.state reports the walk
 * started. Tests read what the app sent from the static maps TracksApi.tracks, TracksApi.points
 * and ContactApi.reports. Because JobHost shadows the job scheduler, jobs run only when
 * JobHost.run is called with their ids.
 */
package com.jalvaren.help911.walksafely;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvaren.help911.activity.ScreenGroup;
import com.jalvaren.help911.host.FusedLocation;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.model.ContactSettings;
import com.jalvaren.help911.enums.AttachedActivity;
import com.jalvaren.help911.enums.Tab;
import com.jalvaren.help911.host.JobHost;
import com.jalvaren.help911.host.MapRendererHost;
import com.jalvaren.help911.more.Tabs;
import com.jalvaren.help911.server.Backend;
import com.jalvaren.help911.server.ContactApi;
import com.jalvaren.help911.server.TracksApi;
import com.jalvaren.help911.util.location.LocationUpdateBroadcastReceiver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Walk Safely. Lite keeps it behind its pro-only dialog; the screen itself is started behind that check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobHost.class)
public class WalkSafelyTest {
    /**
     * These job ids must equal the ids the app schedules under. Otherwise JobHost.run and the
     * pending-job check miss the app's jobs.
     */
    private static final int REPORTER_JOB = 0x32C0;
    private static final int POINT_JOB = 47454;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The More tab's screen group, reopened before each test.
     */
    private ScreenGroup more;

    @Before
    public void openMoreTab() throws Exception {
        Backend.start();
        MapRendererHost.install();
        // Host: the phone's audio plays any sound the app asks for (the report's chime) in half a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Runs last, so the backend and map host are in place before the main activity is built.
        more = Tabs.open(Tabs.startMain(), Tab.More);
    }

    @Test
    public void liteShowsTheProOnlyDialogInsteadOfTheScreen() {
        ((ListView) more.getCurrentActivity().findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.walk_safely_for_pro_only), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(more.getCurrentActivity() instanceof WalkSafelyScreen);
    }

    @Test
    public void walkPostsPointsShownOnTheTrackPageAndIsShared() throws Exception {
        WalkSafelyScreen walk = startWalk("Union Station");
        // The walk's uuid keys both its track in TracksApi.tracks and its points in
        // TracksApi.points.
        String uuid = WalkSafelyScreen.state.getUuid();
        assertEquals("walksafely", TracksApi.tracks.get(uuid).get("kind"));
        assertEquals("Union Station", TracksApi.tracks.get(uuid).get("location_end"));
        // The track starts at the fix startWalk delivered, 38.8977, stored as a string.
        assertEquals("38.8977", TracksApi.tracks.get(uuid).get("lat"));

        // Each call moves the timers, delivers a new fix, then runs the reporter and point jobs.
        reportPoint(38.8990, -77.0300);
        reportPoint(38.9000, -77.0200);
        List<Map<String, String>> points = TracksApi.points.get(uuid);
        // Two points, one per reportPoint; the fix given before the walk started adds none.
        assertEquals(2, points.size());
        // -77.0200 is sent without trailing zeros as "-77.02"; the track page below likewise shows
        // 38.8990, -77.0300 as "38.899, -77.03".
        assertEquals("-77.02", points.get(1).get("lon"));
        try (InputStream in = new URL(app.getString(R.string.app_base_url) + "/mobile/track/" + uuid).openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page, page.contains("38.899, -77.03") && page.contains("38.9, -77.02"));
        }

        walk.findViewById(R.id.btn_share).performClick();
        // Option 1 of the share dialog leads to SMS. The started intent carries the SMS intent in
        // EXTRA_INTENT, as a chooser intent does.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent sms = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("smsto:+12025550178", sms.getDataString());
        // The SMS body must carry the same track page link fetched above.
        assertTrue(sms.getStringExtra("sms_body").contains(app.getString(R.string.app_base_url) + "/mobile/track/" + uuid));
    }

    @Test
    public void whenTimeRunsOutTheFamilyIsAlerted() throws Exception {
        startWalk("Union Station");
        // The host moves the app's timers, not the wall clock the walk's end is kept in: both reach the end.
        WalkSafelyScreen.state.setWalkEndTime(System.currentTimeMillis());
        // Advancing the main looper 61 s carries the app's timers past the one-minute length
        // picked in startWalk.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        // Polled because the report can land after the idle returns.
        waitFor(() -> !ContactApi.reports.isEmpty());
        JSONObject report = ContactApi.reports.get(ContactApi.reports.size() - 1);
        assertEquals("police", report.getJSONObject("caller").getString("type"));
        assertEquals("Walk Safely: Union Station", report.getJSONObject("caller").getString("notes"));
        // A timed-out walk files a real report, not a test one.
        assertFalse(report.getBoolean("test"));
        assertTrue(report.getJSONArray("contacts").getJSONObject(0).getBoolean("sms"));
        // once the report is through, the walk's end is told
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.walk_ended_alert_message).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals(app.getString(R.string.walk_ended_alert_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Coming back to the screen later neither reports nor tells of the ended walk again.
        long told = walkEndedAlerts();
        int reports = ContactApi.reports.size();
        // Pausing (not finishing) then resuming the group's screens replays a return to the
        // screen. The 5 s idle after it gives any repeat report or alert time to appear.
        more.getLocalActivityManager().dispatchPause(false);
        more.getLocalActivityManager().dispatchResume();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(told, walkEndedAlerts());
        assertEquals(reports, ContactApi.reports.size());
    }

    @Test
    public void endingTheWalkStopsReportingAndSendsNoAlert() throws Exception {
        WalkSafelyScreen walk = startWalk("Home");
        int reports = ContactApi.reports.size();
        walk.findViewById(R.id.btn_end_walk).performClick();
        // End Walk asks for confirmation; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling past the one-minute length shows that no timeout report fires once the walk is
        // ended.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertFalse(WalkSafelyScreen.state.isWalkStarted());
        // No pending reporter job means ending the walk cancelled it.
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(REPORTER_JOB));
        assertEquals(reports, ContactApi.reports.size());
    }

    @Test
    public void aWalkNeedsTheUsersNameFirst() {
        // Clears the stored name while keeping the user's phone and an empty contact list.
        Datasource.saveSettings(new ContactSettings(null, Datasource.readPhoneNumber(app), Collections.emptyList()), false, false, app);
        more.addScreen(AttachedActivity.WalkSafelyScreen);
        WalkSafelyScreen walk = (WalkSafelyScreen) more.getCurrentActivity();
        ((EditText) walk.findViewById(R.id.going_to_edit)).setText("Library");
        int tracks = TracksApi.tracks.size();
        walk.findViewById(R.id.btn_next).performClick();
        assertEquals(app.getString(R.string.this_feature_need_your_contact_info),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(WalkSafelyScreen.state.isWalkStarted());
        // An unchanged track count shows that no track was created on the server.
        assertEquals(tracks, TracksApi.tracks.size());
    }

    /** From the More tab's group, as a pro edition would open it: destination, 1 min, Next. */
    private WalkSafelyScreen startWalk(String destination) throws Exception {
        more.addScreen(AttachedActivity.WalkSafelyScreen);
        WalkSafelyScreen walk = (WalkSafelyScreen) more.getCurrentActivity();
        // Given before Next so the walk starts from this location, the lat read back as "38.8977".
        fix(38.8977, -77.0365);
        ((EditText) walk.findViewById(R.id.going_to_edit)).setText(destination);
        walk.findViewById(R.id.walk_length_tv).performClick();
        // Item 0 of the walk-length dialog is the one-minute length.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        walk.findViewById(R.id.btn_next).performClick();
        // Next starts the walk asynchronously, so the state is polled until it reports started.
        waitFor(() -> WalkSafelyScreen.state.isWalkStarted());
        assertTrue(WalkSafelyScreen.state.isWalkInProgress());
        return walk;
    }

    /** The dialogs shown so far that tell the walk has ended. */
    private long walkEndedAlerts() {
        List<String> ended = List.of(app.getString(R.string.walk_ended_alert_message), app.getString(R.string.walk_ended_message));
        // getShownDialogs keeps every dialog shown during the test, dismissed ones too, so the
        // count only grows when a new ended-walk alert appears.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && ended.contains(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count();
    }

    /** Runs the app's main thread until the condition holds, for up to 5 s; the assertions after it tell. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 25 ms give the 5 s bound. Each round first lets queued main-thread work
        // run, then sleeps so background threads can progress.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
    }

    /** A new fix, then the host runs the reporter job and the point job it enqueues. */
    private void reportPoint(double lat, double lng) throws Exception {
        // Moves the app's timers one second ahead first, spacing each point from the previous one.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        fix(lat, lng);
        // The reporter job runs first because it is the one that enqueues the point job.
        JobHost.run(REPORTER_JOB);
        JobHost.run(POINT_JOB);
    }

    /** Host: the fused location provider hands the app a fix, as its pending intent would. */
    private void fix(double lat, double lng) {
        FusedLocation.fix("fused", lat, lng);
    }
}

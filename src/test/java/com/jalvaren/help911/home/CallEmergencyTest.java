/*
 * Tests the emergency buttons of the Home screen. A press posts a report to the fake contact API
 * with the caller, location, medical details and contacts, and the API keeps each body in its
 * static reports list. Meanwhile the dial intent goes out wrapped in a chooser. Tests wait on the
 * reports list, posted notifications or started activities through HomeHost.waitFor, and some then
 * sleep to show that nothing more arrives. Cases cover a saved country's number, waiting for a
 * fix, SMS countries, a missing name, a double press, the daily post limit and a request that
 * never gets an answer.
 */
package com.jalvaren.help911.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.jalvaren.help911.activity.HomeActivity;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.model.MedicalRecord;
import com.jalvaren.help911.server.ContactApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Call or text an emergency service from the Home tab, with the family report. */
@RunWith(RobolectricTestRunner.class)
public class CallEmergencyTest {
    @Before
    public void setUp() throws Exception {
        HomeHost.phone();
        // The list is static, so it is cleared before each test; otherwise the empty checks could
        // see reports from earlier tests.
        ContactApi.reports.clear();
    }

    @Test
    public void policeButtonReportsToFamilyPostsTheOutcomeAndDialsTheCountrysPolice() throws Exception {
        Context c = HomeHost.app();
        HomeHost.onboarded("Ann Lee", "2025550143", HomeHost.contact("Bob Lee", "2025550188"));
        MedicalRecord medical = new MedicalRecord();
        medical.setAllergies("Penicillin");
        medical.setMedications("Insulin");
        Datasource.saveMedicalRecord(c, medical);
        // A saved country replaces the default 911, and this test expects the dial to use 110.
        Datasource.saveEmergencyNumberCountry("DE", "Germany", c);
        HomeActivity home = HomeHost.located(HomeHost.start().get(), 38.8977, -77.0365);

        home.findViewById(R.id.btn_call_police).performClick();
        // The notification marks the end of the report, so the assertions below read a complete
        // body.
        HomeHost.waitFor(() -> !shadowOf(notifications()).getAllNotifications().isEmpty());

        JSONObject caller = ContactApi.reports.get(0).getJSONObject("caller");
        assertEquals("Ann Lee", caller.getString("full_name"));
        // The ten-digit number is stored as entered and sent in international form with +1 in
        // front.
        assertEquals("+12025550143", caller.getString("phone_from"));
        assertEquals("1600 Pennsylvania Avenue Northwest, Washington, DC 20500", caller.getString("address"));
        // Coordinates are sent as strings with six decimals, so 38.8977 becomes 38.897700.
        assertEquals("38.897700", caller.getString("lat"));
        assertEquals("-77.036500", caller.getString("lng"));
        assertEquals("police", caller.getString("type"));
        assertEquals("Penicillin", caller.getString("allergies"));
        assertEquals("Insulin", caller.getString("medications"));
        JSONObject contact = ContactApi.reports.get(0).getJSONArray("contacts").getJSONObject(0);
        assertEquals("Bob Lee", contact.getString("name"));
        assertEquals("+12025550188", contact.getString("phone"));
        assertEquals(c.getString(R.string.report_sent),
                shadowOf(notifications()).getAllNotifications().get(0).extras.getString("android.text"));
        assertEquals("tel:110", dialed().getData().toString());
        // Over the dialer the address reads as written, not URL-encoded.
        assertTrue(ShadowToast.showedToast("1600 Pennsylvania Avenue Northwest, Washington, DC 20500"));
    }

    @Test
    public void withoutAFreshFixTheServiceWaitsForOneThenReports() throws Exception {
        HomeHost.onboarded("Carl Diaz", "3125550100", HomeHost.contact("Dana Diaz", "3125550111"),
                HomeHost.contact("Eve Diaz", "3125550122"));
        // Turns on the confirmation dialog, which names the number before the app dials.
        Datasource.setEmergencyDialConfirmationEnabled(true, HomeHost.app());
        HomeActivity home = HomeHost.home(HomeHost.start().get());

        home.findViewById(R.id.dispatch_header_btn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(HomeHost.app().getString(R.string.contact_number, "911"), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // No fix was handed before the press, so the report service is started and then receives
        // one. Idling 800 ms of looper time lets its wait for a location end.
        HomeHost.startReportService();
        HomeHost.fix(41.8789, -87.6359);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        HomeHost.waitFor(() -> !ContactApi.reports.isEmpty());

        JSONObject report = ContactApi.reports.get(0);
        assertEquals("Carl Diaz", report.getJSONObject("caller").getString("full_name"));
        assertEquals("dispatch", report.getJSONObject("caller").getString("type"));
        assertEquals("233 South Wacker Drive, Chicago, IL 60606", report.getJSONObject("caller").getString("address"));
        // Both contacts are sent, in the order they were onboarded.
        assertEquals(2, report.getJSONArray("contacts").length());
        assertEquals("Eve Diaz", report.getJSONArray("contacts").getJSONObject(1).getString("name"));
        assertEquals("tel:911", dialed().getData().toString());
    }

    @Test
    public void textButtonOfAnSmsCountryReportsAndOpensTheSmsAppWithTheHelpText() throws Exception {
        Context c = HomeHost.app();
        HomeHost.onboarded("Ann Lee", "2025550143", HomeHost.contact("Bob Lee", "2025550188"));
        Datasource.saveEmergencyNumberCountry("IN", "India", c);
        HomeActivity home = HomeHost.located(HomeHost.start().get(), 38.8977, -77.0365);

        // For an SMS country the header button asks before texting; the dialog is awaited because
        // it may appear only after other work runs.
        home.findViewById(R.id.dispatch_header_btn).performClick();
        HomeHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeHost.waitFor(() -> !ContactApi.reports.isEmpty());

        assertEquals("text", ContactApi.reports.get(0).getJSONObject("caller").getString("type"));
        Intent sms = started(); // once the report is through
        assertEquals("sms:112", sms.getData().toString());
        // The help text holds the name, the address and a map link, each on its own line; the
        // comma between the coordinates is URL-encoded as %2C.
        assertEquals("Ann Lee needs help nearby\n1600 Pennsylvania Avenue Northwest, Washington, DC 20500\n"
                + "https://www.google.com/maps?q=38.8977%2C-77.0365", sms.getStringExtra("sms_body"));
    }

    @Test
    public void withoutANameNoReportIsSentButTheCallGoesAhead() throws Exception {
        // An empty name blocks the report.
        HomeHost.onboarded("", "2025550143", HomeHost.contact("Bob Lee", "2025550188"));
        HomeActivity home = HomeHost.home(HomeHost.start().get());
        HomeHost.fix(38.8977, -77.0365);

        home.findViewById(R.id.btn_call_fire).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("tel:911", dialed().getData().toString());
        // The sleep gives a background report time to arrive; the list must still be empty
        // afterwards.
        Thread.sleep(1000);
        assertTrue(ContactApi.reports.isEmpty());
    }

    @Test
    public void aSecondPressWhileTheFirstReportRunsSendsNoSecondReport() throws Exception {
        HomeHost.onboarded("Ann Lee", "2025550143", HomeHost.contact("Bob Lee", "2025550188"));
        HomeActivity home = HomeHost.home(HomeHost.start().get());
        HomeHost.fix(38.8977, -77.0365);

        home.findViewById(R.id.btn_call_police).performClick();
        // This press comes while the police report is still running, so only one report, of the
        // first type, may reach the server.
        home.findViewById(R.id.btn_call_ambulance).performClick();
        HomeHost.waitFor(() -> !shadowOf(notifications()).getAllNotifications().isEmpty());
        Thread.sleep(1000);

        assertEquals(1, ContactApi.reports.size());
        assertEquals("police", ContactApi.reports.get(0).getJSONObject("caller").getString("type"));
    }

    @Test
    public void after24HourPostLimitTheReportIsRefusedAndNothingIsPosted() throws Exception {
        Context c = HomeHost.app();
        HomeHost.onboarded("Ann Lee", "2025550143", HomeHost.contact("Bob Lee", "2025550188"));
        // Saving as many post events as the 24-hour limit allows fills the quota before the press.
        for (int i = 0; i < c.getResources().getInteger(R.integer.max_post_to_server_per_24_hrs); i++) {
            Datasource.savePostEvent(1, false, c);
        }
        HomeActivity home = HomeHost.home(HomeHost.start().get());
        HomeHost.fix(38.8977, -77.0365);

        home.findViewById(R.id.btn_call_police).performClick();
        // The dial goes out even though the report is refused.
        assertEquals("tel:911", dialed().getData().toString());
        Thread.sleep(2000);
        ShadowLooper.idleMainLooper();

        assertTrue(ContactApi.reports.isEmpty());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void aReportTheNetworkSwallowsEndsWithTheTimeoutNotification() throws Exception {
        HomeHost.onboarded("Ann Lee", "2025550143", HomeHost.contact("Bob Lee", "2025550188"));
        HomeActivity home = HomeHost.home(HomeHost.start().get());
        HomeHost.fix(38.8977, -77.0365);
        ProxySelector network = ProxySelector.getDefault();
        // Port 0 gives an ephemeral loopback port. Its backlog accepts connections that are never
        // read, so requests routed there hang.
        try (ServerSocket blackHole = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // The host's network takes the report's connection and never answers it.
            Proxy swallowed = new Proxy(Proxy.Type.HTTP, blackHole.getLocalSocketAddress());
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    // Only contact API paths go through the black hole; every other request
                    // connects directly.
                    return Arrays.asList(uri.getPath().startsWith("/api/v1/contact") ? swallowed : Proxy.NO_PROXY);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                }
            });
            home.findViewById(R.id.btn_call_police).performClick();
            // The task arms its timeout (3 x 30 s + 2 x 20 s) when the request goes out.
            long armed = SystemClock.uptimeMillis() + 100_000;
            // Polls until a main-looper task is scheduled past the mark, which shows the timeout
            // is armed. Idling 131 s then runs past that 130 s timeout.
            HomeHost.waitFor(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() > armed);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(131));
        } finally {
            // Restores the JVM-wide proxy selector so later tests connect normally.
            ProxySelector.setDefault(network);
        }

        assertTrue(ContactApi.reports.isEmpty());
        assertEquals(HomeHost.app().getString(R.string.report_failed_timeout),
                shadowOf(notifications()).getAllNotifications().get(0).extras.getString("android.text"));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) HomeHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The next screen the app starts, waited for. */
    private static Intent started() throws InterruptedException {
        // A one-element array lets the lambda hand back the intent it pops.
        Intent[] next = new Intent[1];
        HomeHost.waitFor(() -> (next[0] = shadowOf(HomeHost.app()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The dialer the chooser offers. */
    private static Intent dialed() throws InterruptedException {
        // The dial arrives wrapped in a chooser, so both actions are checked and the inner intent
        // is returned.
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent dial = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        return dial;
    }
}

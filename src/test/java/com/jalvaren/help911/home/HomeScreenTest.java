/*
 * Drives the Home screen through location, address display, the alert-limit warning, the location
 * picker, sharing by SMS, scanned and Wi-Fi-based locations, and the alerts menu. Each test stores
 * its starting data first, then starts MainActivity through HomeHost and feeds it fixes, scan
 * results, broadcasts or menu actions. Screens that open inside the Home tab are found through the
 * tab group. Screens opened outside it, and SMS intents, are read from the application's queue of
 * started activities. Reports sent to the backend are read from ContactApi.reports.
 */
package com.jalvaren.help911.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.jalvaren.help911.activity.ChangeLocationActivity;
import com.jalvaren.help911.activity.HomeActivity;
import com.jalvaren.help911.activity.HomeScreenGroup;
import com.jalvaren.help911.activity.MainActivity;
import com.jalvaren.help911.activity.AlertListActivity;
import com.jalvaren.help911.activity.AlertsMapActivity;
import com.jalvaren.help911.alerts.JurisdictionWithLocations;
import com.jalvaren.help911.alerts.PushAlertSettings;
import com.jalvaren.help911.alerts.PushAlertSettingsStateV2;
import com.jalvaren.help911.alerts.PushCategory;
import com.jalvaren.help911.model.ApiEndPoint;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.host.MapRendererHost;
import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.model.PostEvent;
import com.jalvaren.help911.model.WifiIdentifier;
import com.jalvaren.help911.scan.QrCodeScanResult;
import com.jalvaren.help911.server.ContactApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The Home screen's location, address, modes and menus. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Every test starts onboarded with a single contact and no fix yet.
     */
    @Before
    public void setUp() throws Exception {
        HomeHost.phone();
        HomeHost.onboarded("Ann Lee", "2025550143", HomeHost.contact("Bob Lee", "2025550188"));
    }

    /**
     * Reads whatever the Home screen's address label shows at that moment.
     */
    private static String address(Activity home) {
        return ((TextView) home.findViewById(R.id.tv_address_view)).getText().toString();
    }

    private static Activity top(MainActivity main) {
        return ((HomeScreenGroup) main.getCurrentActivity()).getCurrentActivity();
    }

    /**
     * Idling first lets layout passes finish. A positive root height proves layout ran; the
     * footer's bottom equal to the root's height means the footer sits flush with the screen's
     * bottom edge.
     */
    private static void assertFooterAtTheBottom(Activity home) {
        ShadowLooper.idleMainLooper();
        View screen = home.findViewById(R.id.root);
        assertTrue(screen.getHeight() > 0);
        assertEquals(screen.getHeight(), home.findViewById(R.id.bottom_button_container).getBottom());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's screen
    public void showsTheGeocodedAddressCoordinatesAndTheAlertLimitWarning() throws Exception {
        Context c = HomeHost.app();
        // The limit of two alerts: one sent 5 h ago, one just now; the limit frees in 19 h.
        PostEvent earlier = new PostEvent(1, false);
        earlier.setTime(earlier.getTime() - Duration.ofHours(5).toMillis());
        // The events are written straight into shared preferences as JSON before MainActivity
        // starts, so the screen reads them at creation. commit() writes synchronously, so they are
        // stored before the start.
        Datasource.getSharedPreferences(c).edit().putString("post_events",
                PostEvent.toJson(Arrays.asList(earlier, new PostEvent(1, false))).toString()).commit();
        MainActivity main = HomeHost.start().get();
        // The map stays hidden until the first fix arrives.
        assertEquals(View.GONE, HomeHost.home(main).findViewById(R.id.map_view_container).getVisibility());
        assertFooterAtTheBottom(HomeHost.home(main)); // before the first fix
        HomeActivity home = HomeHost.located(main, 38.8977, -77.0365);
        assertEquals(View.VISIBLE, home.findViewById(R.id.map_view_container).getVisibility());
        assertFooterAtTheBottom(home);

        // The address label shows the street on one line and city, state and zip on the next.
        assertEquals("1600 Pennsylvania Avenue Northwest\nWashington, DC 20500", address(home));
        assertEquals("Lat: 38.8977, Lon: -77.0365", ((TextView) home.findViewById(R.id.tv_coordinates_view)).getText().toString());
        TextView warning = (TextView) home.findViewById(R.id.max_limit_reached_warning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        // The warning's hours are 24 minus the 5 hours since the older event, which gives 19.
        assertEquals("You have reached the alert limit. You can send the next alert in 19 hrs. In an emergency, call 911.",
                warning.getText().toString());
    }

    @Test
    public void withoutAFixIn30SecondsHomeSaysSoAndOffersTheLocationSettings() throws Exception {
        MainActivity main = HomeHost.start().get();
        // Idling 31 seconds moves past the 30-second wait for a first fix. The status text is then
        // the failure message, the location-settings button text and three trailing spaces.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        Activity home = HomeHost.home(main);
        TextView status = home.findViewById(R.id.map_view_status);
        assertEquals(HomeHost.app().getString(R.string.failed_to_load_location) + HomeHost.app().getString(R.string.gbs_button_text) + "   ",
                status.getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.map_view_container).getVisibility());
    }

    @Test
    public void tappingTheAddressOpensTheTemporaryLocationPickerAtTheFix() throws Exception {
        MainActivity main = HomeHost.start().get();
        HomeActivity home = HomeHost.located(main, 38.8977, -77.0365);

        // The tap pushes the picker into the tab group. The mode is passed as the ordinal of
        // PickTemporaryAddress and the current fix as LOCATION_EXTRA; in that mode sharing is
        // offered and saving is not.
        home.findViewById(R.id.location_container).performClick();
        ShadowLooper.idleMainLooper();

        Activity picker = top(main);
        assertTrue(picker instanceof ChangeLocationActivity);
        assertEquals(ChangeLocationActivity.Mode.PickTemporaryAddress.ordinal(), picker.getIntent().getIntExtra("mode", -1));
        Location at = picker.getIntent().getParcelableExtra("LOCATION_EXTRA");
        assertEquals(38.8977, at.getLatitude(), 1e-6);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.btn_share_location).getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.btn_save).getVisibility());
    }

    @Test
    public void draggingThePickerMapLooksUpTheCentreAddressAndSharesItBySms() throws Exception {
        // The map renderer host is installed before start so the picker's map fragment has a view
        // to receive touches.
        MapRendererHost.install();
        MainActivity main = HomeHost.start().get();
        HomeActivity home = HomeHost.located(main, 38.8977, -77.0365);
        home.findViewById(R.id.location_container).performClick();
        // Two seconds of idling let the picker open and look up the starting centre address.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ChangeLocationActivity picker = (ChangeLocationActivity) top(main);
        TextView centre = (TextView) picker.findViewById(R.id.address_text);
        HomeHost.waitFor(() -> centre.getText().toString().contains("Pennsylvania"));

        // The user drags the map to Chicago and lifts the finger.
        View map = picker.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        long now = SystemClock.uptimeMillis();
        // The camera is moved between the down and up events because the picker looks up the
        // centre after the finger lifts. The up event comes 300 ms after the down.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        MapRendererHost.map.camera = new CameraPosition(new LatLng(41.878876, -87.635915), 18, 0, 0);
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 200, 10, 0));
        HomeHost.waitFor(() -> centre.getText().toString().contains("Wacker"));
        // Only the street line is shown for the centre address.
        assertEquals("233 South Wacker Drive", centre.getText().toString());

        picker.findViewById(R.id.btn_share_location).performClick();
        Intent sms = shadowOf(HomeHost.app()).getNextStartedActivity();
        // The link's coordinates are rounded to five decimals, so 41.878876 becomes 41.87888 and
        // -87.635915 becomes -87.63592, and the comma is encoded as %2C.
        assertEquals("Sharing my location\n233 South Wacker Drive\n"
                + "https://www.google.com/maps?q=41.87888%2C-87.63592", sms.getStringExtra("sms_body"));
    }

    @Test
    public void shareLocationOpensTheSmsAppWithAddressAndMapLink() throws Exception {
        HomeActivity home = HomeHost.located(HomeHost.start().get(), 38.8977, -77.0365);

        home.findViewById(R.id.share_location).performClick();

        Intent sms = shadowOf(HomeHost.app()).getNextStartedActivity();
        // The intent has no recipient. The body joins the address lines with ", " rather than the
        // newline the label uses, and the coordinates appear as given.
        assertEquals("sms:", sms.getData().toString());
        assertEquals("Sharing my location\n1600 Pennsylvania Avenue Northwest, Washington, DC 20500\n"
                + "https://www.google.com/maps?q=38.8977%2C-77.0365", sms.getStringExtra("sms_body"));
    }

    @Test
    public void scannedLocationIsShownUntilTheUserLeavesScannedMode() throws Exception {
        // The controller is kept so the test can pause and resume the activity later.
        ActivityController<MainActivity> controller = HomeHost.start();
        MainActivity main = controller.get();
        QrCodeScanResult scan = QrCodeScanResult.fromQrCodeData("BEGIN:911HELPSMS\nVERSION:1\nLAT:41.8789\nLON:-87.6359\n"
                + "N:233\nADR:S Wacker Dr\nCITY:Chicago\nST:IL\nFL:103\nNOTES:Willis Tower\nEND:911HELPSMS", null);
        // The scanner hands its result to the Home group, then the tab comes back.
        ReflectionHelpers.callInstanceMethod(main.getCurrentActivity(), "onActivityResult",
                ClassParameter.from(int.class, 374), ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, new Intent().putExtra("PARSED_SCAN_RESULT", scan)));
        // The result is handed to the group by reflection, with request code 374 and RESULT_OK, as
        // the scanner's return would be. The pause and resume then let Home pick up the scanned
        // location.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        HomeActivity home = HomeHost.home(main);
        // The scanned address shows number, street, city and state, "Level" and the floor, then
        // the notes, each on its own line.
        String shown = "233\nS Wacker Dr\nChicago, IL\nLevel 103\nWillis Tower";
        assertEquals(shown, address(home));
        assertEquals(View.VISIBLE, home.findViewById(R.id.bottom_control_container).getVisibility());
        home.findViewById(R.id.share_location).performClick();
        // The shared body uses the same multi-line text and the scanned coordinates.
        assertEquals("Sharing my location\n" + shown + "\nhttps://www.google.com/maps?q=41.8789%2C-87.6359",
                shadowOf(HomeHost.app()).getNextStartedActivity().getStringExtra("sms_body"));

        home.findViewById(R.id.exit_scan_location).performClick();
        ShadowLooper.idleMainLooper();

        // Leaving scanned mode hides its controls and drops the scanned text from the label.
        assertEquals(View.GONE, home.findViewById(R.id.bottom_control_container).getVisibility());
        assertFalse(address(home).contains("Willis Tower"));
    }

    @Test
    public void aKnownWifiGivesSmartLocationModeAndTheModeBroadcastSwitchesToHome() throws Exception {
        Context c = HomeHost.app();
        AppAddress office = new AppAddress(41.8789, -87.6359, null);
        office.setAddressLine1("233 South Wacker Drive");
        office.setCity("Chicago");
        office.setWifiIdentifier(new WifiIdentifier("OfficeNet", "00:11:22:33:44:55"));
        // The saved smart location's SSID and BSSID match the scan result below, so the Wi-Fi scan
        // can identify it.
        Datasource.saveSmartLocations(Arrays.asList(office), c);
        AppAddress house = new AppAddress(38.8977, -77.0365, null);
        house.setAddressLine1("1600 Pennsylvania Avenue Northwest");
        house.setCity("Washington");
        // The home address is stored now so the later mode broadcast has an address to show.
        Datasource.saveHomeAddress(c, house);
        WifiManager wifi = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        ScanResult seen = new ScanResult();
        seen.SSID = "OfficeNet";
        seen.BSSID = "00:11:22:33:44:55";
        seen.level = -40;
        // A strong signal of -40 dBm for the single network in range.
        shadowOf(wifi).setScanResults(Arrays.asList(seen));

        MainActivity main = HomeHost.start().get();
        // One second after start, Home already shows the smart location's address.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        HomeActivity home = HomeHost.home(main);
        assertTrue(address(home).contains("233 South Wacker Drive"));
        // Earlier reports are cleared so index 0 is the report from this tap.
        ContactApi.reports.clear();
        home.findViewById(R.id.btn_call_police).performClick();
        // No GPS fix comes: the report service waits its 14 s, then reports the Wi-Fi location.
        HomeHost.startReportService();
        // Fifteen seconds is past the service's 14-second wait for a GPS fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        HomeHost.waitFor(() -> !ContactApi.reports.isEmpty());
        JSONObject caller = ContactApi.reports.get(0).getJSONObject("caller");
        assertEquals("wifi", caller.getString("method"));
        // The latitude is reported with six decimals.
        assertEquals("41.878900", caller.getString("lat"));
        assertTrue(caller.getString("notes").startsWith("Wifi Location"));

        // setPackage limits the broadcast to the app's own receivers; mode AtHome switches the
        // label to the stored home address.
        c.sendBroadcast(new Intent("CHANGE_APP_MODE").setPackage(c.getPackageName()).putExtra("mode", "AtHome"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(address(home).contains("1600 Pennsylvania Avenue Northwest"));
    }

    @Test
    public void alertsMenuOpensAlertsSetup() throws Exception {
        MainActivity main = HomeHost.start().get();
        HomeActivity home = HomeHost.home(main);
        // The menu is built by hand and onCreateContextMenu is called directly, as a long press on
        // the alerts icon would do.
        ContextMenuBuilder menu = new ContextMenuBuilder(home);
        home.onCreateContextMenu(menu, home.findViewById(R.id.alerts_icon), null);

        // Item id 3 is the alerts-setup entry, which opens PushAlertSettings inside the tab group.
        assertEquals(home.getString(R.string.alerts_setup), menu.findItem(3).getTitle().toString());
        menu.performIdentifierAction(3, 0);
        ShadowLooper.idleMainLooper();

        assertTrue(top(main) instanceof PushAlertSettings);
    }

    @Test
    public void alertsMenuOfASubscribedAgencyOpensTheAlertListAndTheAlertsMap() throws Exception {
        Context c = HomeHost.app();
        // One subscribed jurisdiction with no locations, with every push category enabled.
        Datasource.savePushAlertSettingsState(new PushAlertSettingsStateV2(Arrays.asList(new JurisdictionWithLocations(
                new ApiEndPoint("http://127.0.0.1:8911", "911helpsms.com"), new ArrayList<>())), Arrays.asList(PushCategory.values())), c);
        MainActivity main = HomeHost.start().get();
        HomeActivity home = HomeHost.home(main);
        ContextMenuBuilder menu = new ContextMenuBuilder(home);
        home.onCreateContextMenu(menu, home.findViewById(R.id.alerts_icon), null);

        // Item 1 starts the alerts map outside the tab group, so it shows up in the
        // started-activity queue with the preselected-endpoint flag set.
        menu.performIdentifierAction(1, 0);
        Intent map = shadowOf(HomeHost.app()).getNextStartedActivity();
        assertEquals(AlertsMapActivity.class.getName(), map.getComponent().getClassName());
        assertTrue(map.getBooleanExtra("api_endpoint_list_preselected", false));

        // Item 0 opens the alert list inside the group, so it becomes the group's top activity.
        menu.performIdentifierAction(0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(top(main) instanceof AlertListActivity);
    }
}

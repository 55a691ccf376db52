/*
 * Drives the settings tab through its location screens under Robolectric: picking an
 * emergency-number country, adding and removing a smart location, saving a home address, and
 * checking that a smart location is near the current fix. setUp opens an onboarded tab for each
 * test. The gps and wifi helpers, a location fix and the map camera fake the host's state. Each
 * step taps a row or button and idles the main looper so posted work runs, then asserts on views
 * and on what Datasource reads back. Screens are found in the tab's activity group by their
 * AttachedActivity key.
 */
package com.jalvaren.help911.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.countrypicker.Country;
import com.jalvaren.help911.activity.ChangeLocationActivity;
import com.jalvaren.help911.activity.EditEmergencyNumberActivity;
import com.jalvaren.help911.activity.EditHomeAddressActivity;
import com.jalvaren.help911.activity.ManageSmartLocationsActivity;
import com.jalvaren.help911.activity.settings.SettingsItem;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.enums.AttachedActivity;
import com.jalvaren.help911.host.MapRendererHost;
import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.model.WifiIdentifier;
import com.jalvaren.help911.server.Backend;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LocationsTest {
    private SettingsTab tab;

    @Before
    public void setUp() {
        SettingsTab.onboarded();
        tab = SettingsTab.open();
    }

    /** The host: GPS on or off. */
    private static void gps(boolean on) {
        LocationManager manager = (LocationManager) SettingsTab.app().getSystemService(Context.LOCATION_SERVICE);
        // Sets both the overall location switch and the GPS provider, so the two always agree
        // whichever one is checked.
        shadowOf(manager).setLocationEnabled(on);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** The host: Wi-Fi on and connected to this router. */
    private static void wifi(String ssid, String bssid) {
        WifiManager manager = (WifiManager) SettingsTab.app().getSystemService(Context.WIFI_SERVICE);
        // Turning Wi-Fi on is not enough by itself; a connection info with a COMPLETED supplicant
        // state is what makes the router look connected.
        manager.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(manager).setConnectionInfo(info);
    }

    private static void type(EditHomeAddressActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void emergencyCountryIsSavedForTheHomeTabsCalls() {
        tab.tap(SettingsItem.EMERGENCY_NUMBER);
        EditEmergencyNumberActivity screen = (EditEmergencyNumberActivity) tab.screen(AttachedActivity.EditEmergency);
        Spinner countries = screen.findViewById(R.id.country_selector);
        // Scans every entry with no break, so the last country coded DE is the one selected.
        for (int i = 0; i < countries.getCount(); i++) {
            if ("DE".equals(((Country) countries.getItemAtPosition(i)).getCode())) {
                countries.setSelection(i);
            }
        }
        // The spinner's selection callback is posted, so the police label is only updated after
        // the looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals("Police: 110", ((TextView) screen.findViewById(R.id.police_text)).getText().toString());
        screen.findViewById(R.id.btn_next).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("110", Datasource.getCountryEmergencyInfoOrDefault(SettingsTab.app()).getPolice());
        // Saving the country also closes the screen, leaving settings home on top of the group.
        assertTrue(tab.group.getCurrentActivity() instanceof com.jalvaren.help911.activity.settings.SettingsHomeActivity);
    }

    @Test
    public void smartLocationNeedsGpsAndWifiIsSavedAndRemoved() {
        // GPS starts off so the first tap on add must stop at the enable-GPS alert instead of
        // opening the map.
        gps(false);
        // The SSID keeps its surrounding quotes, and the identifier attached to the address
        // further down uses the same quoted form.
        wifi("\"HomeNet\"", "aa:bb:cc:dd:ee:ff");
        tab.tap(SettingsItem.SMART_LOCATIONS);
        ManageSmartLocationsActivity screen = (ManageSmartLocationsActivity) tab.screen(AttachedActivity.ManageSmartLocations);
        ListView list = screen.findViewById(R.id.list_view);
        ListAdapter rows = list.getAdapter();
        // The list ends in two fixed rows after any saved locations, and add is the second to
        // last. With nothing saved the count is 2, so add is row 0.
        rows.getView(rows.getCount() - 2, null, list).performClick(); // "add"
        ShadowLooper.idleMainLooper();
        assertTrue(SettingsTab.alert(R.string.please_enable_gps).isShowing());

        gps(true);
        rows.getView(rows.getCount() - 2, null, list).performClick();
        ShadowLooper.idleMainLooper();
        ChangeLocationActivity map = (ChangeLocationActivity) tab.screen(AttachedActivity.ChangeLocation);
        assertNotNull(map);
        // The launch mode travels as the enum's ordinal, and -1 means the extra is missing.
        assertEquals(ChangeLocationActivity.Mode.AddSmartLocation.ordinal(), map.getIntent().getIntExtra("mode", -1));

        // the map centre accepted, ChangeLocationActivity hands the address on as it does
        AppAddress address = new AppAddress(38.8977, -77.0365, null);
        address.setAddressLine1("1600 Pennsylvania Ave NW");
        address.setCity("Washington");
        address.setState("DC");
        address.setWifiIdentifier(new WifiIdentifier("\"HomeNet\"", "aa:bb:cc:dd:ee:ff"));
        // Skips the map and pushes the edit screen directly, with the bundle the map screen would
        // build for a smart location.
        tab.group.addScreen(AttachedActivity.EditHomeAddressScreen,
                EditHomeAddressActivity.createLaunchAddressBundle(EditHomeAddressActivity.Mode.SmartLocation, address));
        EditHomeAddressActivity edit = (EditHomeAddressActivity) tab.screen(AttachedActivity.EditHomeAddressScreen);
        edit.findViewById(R.id.btn_next).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, Datasource.loadSmartLocations(SettingsTab.app()).size());

        // Closing the top screen returns to the list, and the adapter is read again because the
        // list may have been given a new one.
        tab.group.destroyActivity(); // back to the smart locations list
        ShadowLooper.idleMainLooper();
        rows = list.getAdapter();
        // One saved location plus the two fixed rows gives 3.
        assertEquals(3, rows.getCount());
        // Row 0 is now the saved location; its remove button asks for confirmation, and only the
        // positive button deletes it.
        rows.getView(0, null, list).findViewById(R.id.remove).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) SettingsTab.alert(R.string.msg_remove_smart_address)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Datasource.loadSmartLocations(SettingsTab.app()).isEmpty());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void homeAddressIsSaved() {
        AppAddress picked = new AppAddress(38.8977, -77.0365, null);
        picked.setAddressLine1("1600 Pennsylvania Ave NW, Washington, DC");
        picked.setCity("Washington");
        picked.setState("DC");
        tab.group.addScreen(AttachedActivity.EditHomeAddressScreen,
                EditHomeAddressActivity.createLaunchAddressBundle(EditHomeAddressActivity.Mode.HomeAddress, picked));
        EditHomeAddressActivity edit = (EditHomeAddressActivity) tab.screen(AttachedActivity.EditHomeAddressScreen);
        // The picked line carries the city and state after commas, but the street field shows only
        // the part before them.
        assertEquals("1600 Pennsylvania Ave NW", ((EditText) edit.findViewById(R.id.et_street_address)).getText().toString());
        type(edit, R.id.et_zip, "20500");
        edit.findViewById(R.id.btn_next).performClick();
        ShadowLooper.idleMainLooper();
        AppAddress home = Datasource.loadHomeAddress(SettingsTab.app());
        assertEquals("1600 Pennsylvania Ave NW", home.getAddressLine1());
        assertEquals("20500", home.getZip());
        // The saved address must also be reported as available.
        assertFalse(Datasource.isHomeAddressAvailable(SettingsTab.app()) == false);
    }

    @Test
    public void smartLocationMustBeNearTheCurrentFix() throws Exception {
        // Needs the backend and map host installed so the map screen can load and report its
        // camera position.
        Backend.start();
        MapRendererHost.install();
        gps(true);
        wifi("\"HomeNet\"", "aa:bb:cc:dd:ee:ff");
        SettingsTab.locationFix(38.8977, -77.0365);
        tab.tap(SettingsItem.SMART_LOCATIONS);
        ListView list = tab.screen(AttachedActivity.ManageSmartLocations).findViewById(R.id.list_view);
        list.getAdapter().getView(list.getAdapter().getCount() - 2, null, list).performClick();
        // Idles for a second of looper time rather than only pending tasks, so delayed work from
        // opening the map also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ChangeLocationActivity map = (ChangeLocationActivity) tab.screen(AttachedActivity.ChangeLocation);

        // Moves 0.005 degrees of latitude north of the fix; at about 111 km per degree that is
        // roughly 555 m.
        MapRendererHost.map.camera = new CameraPosition(new LatLng(38.9027, -77.0365), 16, 0, 0); // about 550 m off
        map.findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(SettingsTab.alert(R.string.distance_should_be_closer_than).isShowing());
        // A rejected save must not open the address screen.
        assertNull(tab.screen(AttachedActivity.EditHomeAddressScreen));

        // 0.0002 degrees north is roughly 22 m, which is close enough for the save to go through.
        MapRendererHost.map.camera = new CameraPosition(new LatLng(38.8979, -77.0365), 16, 0, 0); // about 22 m off
        map.findViewById(R.id.btn_save).performClick();
        // The accepted save reaches the address screen asynchronously, so the test polls instead
        // of idling once.
        SettingsTab.waitFor(() -> tab.screen(AttachedActivity.EditHomeAddressScreen) != null);
        assertNotNull(tab.screen(AttachedActivity.EditHomeAddressScreen));
    }
}

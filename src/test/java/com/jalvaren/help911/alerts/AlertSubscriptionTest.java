/*
 * Exercises push-alert subscription end to end. Each test starts the main screen, opens the alerts
 * settings from the Home menu and adds an area through the area and map screens. It then polls the
 * fake alerts backend's static subscriptions map, keyed by push token, until the expected
 * registration appears. The driver's await idles the main looper and retries every 50 ms, up to
 * 300 times, so each lambda returns null to keep waiting and a non-null value to finish. Tests
 * share static state (the subscriptions map and the refusal flag), which setUp and a finally block
 * reset.
 */
package com.jalvaren.help911.alerts;

import static com.jalvaren.help911.alerts.AlertsDriver.addArea;
import static com.jalvaren.help911.alerts.AlertsDriver.alertsMenu;
import static com.jalvaren.help911.alerts.AlertsDriver.await;
import static com.jalvaren.help911.alerts.AlertsDriver.hostHandsToken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvaren.help911.activity.ChangeLocationActivity;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.host.MapRendererHost;
import com.jalvaren.help911.server.AlertsApi;
import com.jalvaren.help911.util.Constants;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlertSubscriptionTest {
    /**
     * This is the point the backend resolves to the one agency the tests assert, the Mountain View
     * one.
     */
    private static final LatLng WORK = new LatLng(37.4225, -122.0855);
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Rebuilds the host for each test: network, the library's per-process singletons, servers,
        // map renderer and granted permissions.
        AlertsDriver.hosts();
        // The map is static, so without clearing it a token left by an earlier test could end an
        // await at once.
        AlertsApi.subscriptions.clear();
    }

    /**
     * The host hands the token first, so the app already has one when the area is added. The
     * helper then waits for the backend to store that token's subscription and for the progress
     * indicator to leave the screen.
     */
    private PushAlertSettings subscribed(String token) throws Exception {
        hostHandsToken(token);
        PushAlertSettings settings = (PushAlertSettings) alertsMenu(AlertsDriver.startMain(null), R.string.alerts_setup);
        addArea(settings, R.id.select_agency_control, WORK, "Work");
        await(() -> AlertsApi.subscriptions.get(token));
        await(() -> settings.findViewById(R.id.push_progress).getVisibility() == View.VISIBLE ? null : true);
        return settings;
    }

    /**
     * Returns the first agency entry of the body the backend stored for the token; it throws if
     * nothing was stored for it yet.
     */
    private JSONObject jurisdiction(String token) throws Exception {
        return AlertsApi.subscriptions.get(token).getJSONArray("jurisdictions").getJSONObject(0);
    }

    @Test
    public void subscribesToTheAgencyOfAPickedPointForANamedArea() throws Exception {
        PushAlertSettings settings = subscribed("token-22");

        JSONObject jurisdiction = jurisdiction("token-22");
        assertEquals("mountainview.ca.us", jurisdiction.getString("id"));
        JSONObject location = jurisdiction.getJSONArray("locations").getJSONObject(0);
        assertEquals("Work", location.getString("name"));
        assertEquals(37.4225, location.getDouble("lat"), 1e-6);
        // A first registration made without any category choice sends four categories.
        assertEquals(4, AlertsApi.subscriptions.get("token-22").getJSONArray("categories").length());
        assertEquals("Mountain View Police", ((TextView) settings.findViewById(R.id.jurisdiction_label)).getText().toString());
    }

    @Test
    public void aPointNoAgencyCoversIsNotSupported() throws Exception {
        PushAlertSettings settings = (PushAlertSettings) alertsMenu(AlertsDriver.startMain(null), R.string.alerts_setup);
        settings.findViewById(R.id.select_agency_control).performClick();
        // Each screen is built from the intent the previous one started for result, following the
        // same chain as addArea.
        AddPushAreaActivity area = Robolectric.buildActivity(AddPushAreaActivity.class,
                shadowOf(settings).getNextStartedActivityForResult().intent).setup().get();
        ChangeLocationActivity map = Robolectric.buildActivity(ChangeLocationActivity.class,
                shadowOf(area).getNextStartedActivityForResult().intent).setup().get();
        // Runs the map activity's posted work before the camera is moved.
        ShadowLooper.idleMainLooper();
        MapRendererHost.map.camera = new CameraPosition(new LatLng(43.642566, -79.387057), 16, 0, 0);
        map.findViewById(R.id.btn_save).performClick();

        // The unsupported-area toast must appear, and the map screen stays open so another point
        // can be picked.
        await(() -> ShadowToast.showedToast(context.getString(R.string.area_not_supported_pothole)) ? true : null);
        assertFalse(map.isFinishing());
    }

    @Test
    public void addsAnotherNamedAreaToTheAgency() throws Exception {
        PushAlertSettings settings = subscribed("token-23");
        // Adds a second area through the area control rather than the agency control. The await
        // below ends only when that agency's location list holds two entries, so the new area is
        // expected second.
        addArea(settings, R.id.select_area_control, new LatLng(37.3947, -122.0787), "Home");

        JSONArray locations = await(() -> {
            JSONArray sent = jurisdiction("token-23").getJSONArray("locations");
            return sent.length() == 2 ? sent : null;
        });
        assertEquals("Home", locations.getJSONObject(1).getString("name"));
    }

    @Test
    public void chosenCategoriesAreRegistered() throws Exception {
        PushAlertSettings settings = subscribed("token-24");
        settings.findViewById(R.id.select_category_control).performClick();
        // The category picker is the latest dialog; populateItems creates its rows as children so
        // that positions 2 and 3 can be clicked.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        shadowOf(items).populateItems();
        items.performItemClick(items.getChildAt(2), 2, 2);
        items.performItemClick(items.getChildAt(3), 3, 3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Polls until the stored registration has exactly two categories; the assertions then
        // expect the picks in list order.
        JSONArray categories = await(() -> {
            JSONArray sent = AlertsApi.subscriptions.get("token-24").getJSONArray("categories");
            return sent.length() == 2 ? sent : null;
        });
        assertEquals("general", categories.getString(0));
        assertEquals("amber", categories.getString(1));
    }

    @Test
    public void deletingTheLastAgencyUnregisters() throws Exception {
        PushAlertSettings settings = subscribed("token-25");
        settings.findViewById(R.id.btn_header_save).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Picks the dialog's first entry, the only agency added, before confirming.
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The ternary binds looser than ||, so this waits until the token is gone from the backend
        // and the header save button is also hidden.
        await(() -> AlertsApi.subscriptions.containsKey("token-25")
                || settings.findViewById(R.id.btn_header_save).getVisibility() != View.GONE ? null : true);
        assertFalse(Datasource.getPushAlertSettingsState(context).hasJurisdictions());
    }

    @Test
    public void syncsAnAgencyWhoseRegistrationFailed() throws Exception {
        hostHandsToken("token-26");
        PushAlertSettings settings = (PushAlertSettings) alertsMenu(AlertsDriver.startMain(null), R.string.alerts_setup);
        AlertsApi.refusingRegistrations = true; // the alerts backend is down when the area is added
        try {
            addArea(settings, R.id.select_agency_control, WORK, "Work");
            // Waits for the sync container, which shows that the registration still has to be
            // sent.
            await(() -> settings.findViewById(R.id.sync_container).getVisibility() == View.VISIBLE ? true : null);
        } finally {
            // The flag is reset in finally so a failed await cannot leave the static flag set for
            // later tests.
            AlertsApi.refusingRegistrations = false;
        }
        assertNull(AlertsApi.subscriptions.get("token-26"));
        // Tapping sync sends the pending registration now that the backend accepts it; afterwards
        // the container must hide.
        settings.findViewById(R.id.sync_alerts).performClick();

        await(() -> AlertsApi.subscriptions.get("token-26"));
        assertEquals("mountainview.ca.us", jurisdiction("token-26").getString("id"));
        await(() -> settings.findViewById(R.id.sync_container).getVisibility() == View.GONE ? true : null);
    }

    @Test
    public void aRefreshedTokenIsRegisteredInTheBackground() throws Exception {
        subscribed("token-29");
        // A new token arrives for an install that is already subscribed. No screen is touched, so
        // the registration under the new token must come from background work, and the new token
        // must also be stored.
        hostHandsToken("token-29-refreshed");

        JSONObject refreshed = await(() -> AlertsApi.subscriptions.get("token-29-refreshed"));
        assertEquals("mountainview.ca.us", refreshed.getJSONArray("jurisdictions").getJSONObject(0).getString("id"));
        assertEquals("token-29-refreshed", Datasource.getPushRegistrationId(context));
    }

    @Test
    public void theWorkerTellsOfAnErrorReplyToTheLatestRegistration() throws Exception {
        // The broadcast carries the flag read before the increment, together with an error extra,
        // and the test expects the worker's registration-failed toast.
        long flag = Datasource.getCurrentFlag(context);
        Datasource.incrementCurrentFlag(context);
        DeliverGcmRegistrationIntentToWorker.deliver(new Intent(Constants.BROADCAST_GCM_REGISTRATION)
                .putExtra("flag", flag).putExtra("error", "SERVICE_NOT_AVAILABLE"), context);
        await(() -> ShadowToast.showedToast(context.getString(R.string.push_registration_failed_on_gcm)) ? true : null);
    }

    @Test
    public void withoutATokenTheWorkerAsksFirebaseAndTheHostsTokenCompletesTheSubscription() throws Exception {
        // No token was handed in this test, so the first registration cannot complete until one
        // arrives.
        PushAlertSettings settings = (PushAlertSettings) alertsMenu(AlertsDriver.startMain(null), R.string.alerts_setup);
        addArea(settings, R.id.select_agency_control, WORK, "Work");

        // RegistrationIntentWorker asks Firebase Messaging, whose token service is not here.
        await(() -> ShadowToast.showedToast(context.getString(R.string.push_registration_failed_on_gcm)) ? true : null);
        assertNull(Datasource.getPushRegistrationId(context));
        assertTrue(AlertsApi.subscriptions.isEmpty());

        // Once the host hands a token, the pending agency is registered under it.
        hostHandsToken("token-30");
        await(() -> AlertsApi.subscriptions.get("token-30"));
        assertEquals("mountainview.ca.us", jurisdiction("token-30").getString("id"));
    }
}

package com.jalvaren.help911.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvaren.help911.activity.ChangeLocationActivity;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.host.MapRendererHost;
import com.jalvaren.help911.server.AlertsApi;
import com.jalvaren.help911.server.Backend;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AlertSubscriptionTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
        AlertsApi.subscriptions.clear();
        MapRendererHost.install();
    }

    @Test
    public void subscribesToTheAgencyOfAPickedPointForANamedArea() throws Exception {
        hostHandsToken("token-22");
        PushAlertSettings settings = Robolectric.buildActivity(PushAlertSettings.class).setup().get();

        pickAgency(settings, new LatLng(37.4225, -122.0855), "Work");

        JSONObject subscription = await(() -> AlertsApi.subscriptions.get("token-22"));
        JSONObject jurisdiction = subscription.getJSONArray("jurisdictions").getJSONObject(0);
        assertEquals("mountainview.ca.us", jurisdiction.getString("id"));
        assertEquals("Work", jurisdiction.getJSONArray("locations").getJSONObject(0).getString("name"));
        assertEquals(37.4225, jurisdiction.getJSONArray("locations").getJSONObject(0).getDouble("lat"), 1e-6);
        assertEquals(4, subscription.getJSONArray("categories").length());
    }

    /** The push host hands the app its token, as Firebase Messaging does on a fresh install. */
    static void hostHandsToken(String token) {
        Robolectric.buildService(MyFcmListenerService.class).create().get().onNewToken(token);
        ShadowLooper.idleMainLooper();
    }

    /** Select agency, pan the map to the point, save, tick the first agency found, name the area. */
    static void pickAgency(PushAlertSettings settings, LatLng point, String name) throws Exception {
        settings.findViewById(R.id.select_agency_control).performClick();
        Intent toArea = shadowOf(settings).getNextStartedActivityForResult().intent;
        AddPushAreaActivity area = Robolectric.buildActivity(AddPushAreaActivity.class, toArea).setup().get();
        Intent toMap = shadowOf(area).getNextStartedActivityForResult().intent;
        shadowOf(area).receiveResult(toMap, Activity.RESULT_OK, pickOnMap(toMap, point));

        ListView list = area.findViewById(R.id.jurisdictions_list);
        shadowOf(list).populateItems();
        ((CheckBox) list.getChildAt(0).findViewById(R.id.itemCheckbox)).performClick();
        ((EditText) area.findViewById(R.id.address_name)).setText(name);
        area.findViewById(R.id.btn_next).performClick();
        shadowOf(settings).receiveResult(toArea, Activity.RESULT_OK, shadowOf(area).getResultIntent());
    }

    /** The user pans the map of ChangeLocationActivity to the point and saves. */
    static Intent pickOnMap(Intent toMap, LatLng point) throws Exception {
        ChangeLocationActivity map = Robolectric.buildActivity(ChangeLocationActivity.class, toMap).setup().get();
        ShadowLooper.idleMainLooper();
        MapRendererHost.map.camera = new CameraPosition(point, 16, 0, 0);
        map.findViewById(R.id.btn_save).performClick();
        return await(() -> shadowOf(map).getResultIntent());
    }

    static <T> T await(Callable<T> result) throws Exception {
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            T value = result.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}

package com.jalvaren.help911.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.jalvaren.help911.alerts.JurisdictionWithLocations;
import com.jalvaren.help911.alerts.MyFcmListenerService;
import com.jalvaren.help911.alerts.PushAlertSettingsStateV2;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.host.MapRendererHost;
import com.jalvaren.help911.host.ShadowRealTabHost;
import com.jalvaren.help911.host.ShadowSdkSandboxActivityAuthority;
import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.model.RequestItem;
import com.jalvaren.help911.server.Backend;
import com.jalvaren.help911.util.ServicesListLoader;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxActivityAuthority.class, ShadowRealTabHost.class,
        ShadowRealTabHost.RealTabSpec.class, ShadowRealTabHost.RealActivityGroup.class, ShadowRealTabHost.RealParentActivity.class})
public class AlertListTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        MapRendererHost.install();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    @Test
    public void pushMessagePostsANotificationThatOpensTheAlertList() throws Exception {
        Bundle data = new Bundle();
        data.putString("message", "Road closed on Amphitheatre Parkway");
        Robolectric.buildService(MyFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));

        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(500);
        assertEquals("Road closed on Amphitheatre Parkway", shadowOf(notification).getContentText());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("alert_list", open.getStringExtra("workflow"));

        subscribe(37.4225, -122.0855);
        AlertListActivity list = openAlertList(open);
        assertTrue(names(list).contains("Road closed on Amphitheatre Parkway"));
        assertTrue(names(list).contains("Water main repair"));
    }

    /** The subscribed agency of the point, as the settings screen stores it (see AlertSubscriptionTest). */
    private void subscribe(double lat, double lng) throws Exception {
        AppAddress address = new AppAddress(lat, lng, null);
        address.setName("Work");
        JurisdictionWithLocations subscribed = new JurisdictionWithLocations(
                ServicesListLoader.loadApiEndPointForLocation(address, 5000, app).get(0), Collections.singletonList(address));
        Datasource.savePushAlertSettingsState(new PushAlertSettingsStateV2(
                Collections.singletonList(subscribed), Datasource.getPushAlertsCategories(app)), app);
    }

    private AlertListActivity openAlertList(Intent open) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        return await(() -> {
            AlertListActivity list = (AlertListActivity) main.getCurrentScreenGroup().getLocalActivityManager().getCurrentActivity();
            ListView view = list.findViewById(R.id.list_view);
            return view.getAdapter() != null && view.getAdapter().getCount() > 2 ? list : null;
        });
    }

    private static List<String> names(AlertListActivity list) {
        ListView view = list.findViewById(R.id.list_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            RequestItem item = (RequestItem) view.getAdapter().getItem(i);
            names.add(item.getName());
        }
        return names;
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

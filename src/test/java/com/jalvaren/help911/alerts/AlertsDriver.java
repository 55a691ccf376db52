package com.jalvaren.help911.alerts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.startup.InitializationProvider;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.jalvaren.help911.activity.ChangeLocationActivity;
import com.jalvaren.help911.host.FusedLocation;
import com.jalvaren.help911.activity.MainActivity;
import com.jalvaren.help911.activity.ScreenGroup;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.host.MapRendererHost;
import com.jalvaren.help911.server.Backend;
import com.jalvaren.help911.util.location.LocationUpdateBroadcastReceiver;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Drives the app's alerts screens from its main screen, as the user and the hosts would. */
public class AlertsDriver {

    /**
     * A phone on a validated Wi-Fi network, running the app in its own process; servers up, map
     * renderer in place, the permissions the splash screen asks for granted, and the manifest's
     * androidx.startup provider created as the system does at process start (each test is a new
     * process: the library's per-process singletons start empty).
     */
    public static void hosts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication.setProcessName(app.getPackageName());
        app.getApplicationInfo().processName = app.getPackageName();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        for (String[] single : new String[][]{{"androidx.startup.AppInitializer", "sInstance"},
                {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"}, {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"}}) {
            Field field = Class.forName(single[0]).getDeclaredField(single[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Robolectric.setupContentProvider(InitializationProvider.class);
        Backend.start();
        MapRendererHost.install();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    public static MainActivity startMain(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    public static Activity screen(MainActivity main) {
        return main.getCurrentScreenGroup().getLocalActivityManager().getCurrentActivity();
    }

    /** Taps an entry of the Home screen's alerts menu. */
    public static Activity alertsMenu(MainActivity main, int title) {
        Activity home = screen(main);
        ContextMenuBuilder menu = new ContextMenuBuilder(home);
        home.onCreateContextMenu(menu, home.findViewById(R.id.alerts_icon), null);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(home.getString(title))) {
                menu.performItemAction(item, 0);
                ShadowLooper.idleMainLooper();
                return screen(main);
            }
        }
        throw new AssertionError("no menu entry " + home.getString(title));
    }

    /** The push host hands the app its token, as Firebase Messaging does on a fresh install or refresh. */
    public static void hostHandsToken(String token) {
        Robolectric.buildService(MyFcmListenerService.class).create().get().onNewToken(token);
        ShadowLooper.idleMainLooper();
    }

    /** Play services' fused location provider hands a fix to the location requests the app made. */
    public static void hostHandsLocation(double lat, double lng) {
        FusedLocation.fix("fused", lat, lng);
    }

    /** On the settings screen: the control, then pan the map to the point, save, tick the first agency, name the area. */
    public static void addArea(PushAlertSettings settings, int control, LatLng point, String name) throws Exception {
        settings.findViewById(control).performClick();
        Intent toArea = shadowOf(settings).getNextStartedActivityForResult().intent;
        AddPushAreaActivity area = Robolectric.buildActivity(AddPushAreaActivity.class, toArea).setup().get();
        Intent toMap = shadowOf(area).getNextStartedActivityForResult().intent;
        shadowOf(area).receiveResult(toMap, Activity.RESULT_OK, pickOnMap(toMap, point));

        ListView list = area.findViewById(R.id.jurisdictions_list);
        if (list.getAdapter() != null) {
            shadowOf(list).populateItems();
            ((CheckBox) list.getChildAt(0).findViewById(R.id.itemCheckbox)).performClick();
        }
        ((EditText) area.findViewById(R.id.address_name)).setText(name);
        area.findViewById(R.id.btn_next).performClick();
        ScreenGroup group = (ScreenGroup) settings.getParent();
        ((ShadowActivity) Shadow.extract(group)).receiveResult(toArea, Activity.RESULT_OK, shadowOf(area).getResultIntent());
    }

    /** The user pans the map of ChangeLocationActivity to the point and saves. */
    public static Intent pickOnMap(Intent toMap, LatLng point) throws Exception {
        ChangeLocationActivity map = Robolectric.buildActivity(ChangeLocationActivity.class, toMap).setup().get();
        ShadowLooper.idleMainLooper();
        MapRendererHost.map.camera = new CameraPosition(point, 16, 0, 0);
        map.findViewById(R.id.btn_save).performClick();
        return await(() -> shadowOf(map).getResultIntent() != null || map.isFinishing() ? shadowOf(map).getResultIntent() : null);
    }

    public static <T> T await(Callable<T> result) throws Exception {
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

/*
 * Exercises the alert list, the alerts map and the guide viewer end to end under Robolectric,
 * using AlertsDriver to start MainActivity, open alerts menu entries and wait with await. Before
 * each test, setUp stores one subscribed agency for a named point, so the push handler, the list
 * and the map all have an agency to draw from. The helpers loaded, names and tap read the list
 * through its ListView adapter of RequestItem, so a test taps rows by their shown name instead of
 * by position. loaded has to run before names or tap, because names reads the adapter directly.
 * Tests read each started intent from the shadow application right after the tap that caused it.
 */
package com.jalvaren.help911.activity;

import static com.jalvaren.help911.alerts.AlertsDriver.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.view.View;
import android.webkit.WebView;

import com.jalvaren.help911.alerts.AlertsDriver;
import com.jalvaren.help911.alerts.JurisdictionWithLocations;
import com.jalvaren.help911.alerts.MyFcmListenerService;
import com.jalvaren.help911.alerts.PushAlertSettingsStateV2;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.host.MapRendererHost;
import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.model.PhoneNumber;
import com.jalvaren.help911.model.RequestItem;
import com.jalvaren.help911.server.ContactApi;
import com.jalvaren.help911.util.ServicesListLoader;
import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AlertListTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AlertsDriver.hosts();
        // The subscribed agency of a point, as the settings screen stores it (see AlertSubscriptionTest).
        AppAddress address = new AppAddress(37.4225, -122.0855, null);
        address.setName("Work");
        // get(0) takes the first endpoint the loader returns for this point within the 5000
        // argument; an empty result makes setUp throw here.
        JurisdictionWithLocations subscribed = new JurisdictionWithLocations(
                ServicesListLoader.loadApiEndPointForLocation(address, 5000, app).get(0), Collections.singletonList(address));
        // The stored state pairs the one subscribed agency with every category
        // Datasource.getPushAlertsCategories returns.
        Datasource.savePushAlertSettingsState(new PushAlertSettingsStateV2(
                Collections.singletonList(subscribed), Datasource.getPushAlertsCategories(app)), app);
    }

    @Test
    public void pushMessagePostsANotificationThatOpensTheAlertList() throws Exception {
        // The bundle carries only the "message" key, so the notification text can come only from
        // that value.
        Bundle data = new Bundle();
        data.putString("message", "Road closed on Amphitheatre Parkway");
        fcmService().onMessageReceived(new RemoteMessage(data));

        // Reads the notification posted under id 500 from the shadow NotificationManager.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(500);
        assertEquals("Road closed on Amphitheatre Parkway", shadowOf(notification).getContentText());
        // getSavedIntent shows what the notification's PendingIntent would open, without tapping
        // it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("alert_list", open.getStringExtra("workflow"));

        // Starting MainActivity with that intent must lead to the alert list. The list shows the
        // pushed text and also "Water main repair", so it is the agency's whole list and not just
        // the pushed message.
        List<String> shown = names(loaded((AlertListActivity) AlertsDriver.screen(AlertsDriver.startMain(open))));
        assertTrue(shown.contains("Road closed on Amphitheatre Parkway"));
        assertTrue(shown.contains("Water main repair"));
    }

    /**
     * The service is only created, not started, and the test calls onMessageReceived on it
     * directly.
     */
    private static MyFcmListenerService fcmService() {
        return Robolectric.buildService(MyFcmListenerService.class).create().get();
    }

    @Test
    public void theGroupedSearchableListOpensWhatEachKindOfItemSays() throws Exception {
        MainActivity main = AlertsDriver.startMain(null);
        // loaded waits until the list holds more than two rows, so the order checks below run
        // against the filled list.
        AlertListActivity list = loaded((AlertListActivity) AlertsDriver.alertsMenu(main, R.string.alerts_and_news));
        List<String> shown = names(list);
        assertEquals("Mountain View Police", shown.get(0));
        // The "Contact" row sits ahead of "Non-emergency line", which checks that the group
        // heading comes before its items.
        assertTrue(shown.indexOf("Contact") < shown.indexOf("Non-emergency line"));
        ((EditText) list.findViewById(R.id.search_box)).setText("water");
        // Idling the main looper lets the filter's result reach the adapter before names reads it.
        ShadowLooper.idleMainLooper();
        assertTrue(names(list).contains("Water main repair") && !names(list).contains("Road closed on Amphitheatre Parkway"));
        ((EditText) list.findViewById(R.id.search_box)).setText("");
        ShadowLooper.idleMainLooper();
        // An SMS handler is registered before the tap so the smsto intent resolves to an app.
        phoneApp(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:6505550101")));
        tap(list, "Text the police desk");
        assertEquals("smsto:6505550101", shadowOf(app).getNextStartedActivity().getDataString());

        tap(list, "Write to the police");
        // The started intent wraps the email intent in EXTRA_INTENT, the way a chooser intent
        // does, so the address is read from the inner intent.
        Intent email = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("desk@mountainview.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        tap(list, "Police web page");
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://police.mountainview.example/", web.getStringExtra("url"));

        tap(list, "Winter safety guide");
        Intent pdf = shadowOf(app).getNextStartedActivity();
        assertEquals(PdfViewActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("https://police.mountainview.example/winter.pdf", pdf.getStringExtra("bk_url"));

        tap(list, "Winter shelter hours");
        assertEquals(ViewAnnouncementActivity.class, AlertsDriver.screen(main).getClass());
        // Destroying the current screen group's activity removes the announcement screen before
        // the next tap on the list.
        main.getCurrentScreenGroup().destroyActivity();

        tap(list, "Road closed on Amphitheatre Parkway");
        AlertViewActivity alert = (AlertViewActivity) AlertsDriver.screen(main);
        alert.findViewById(R.id.get_directions).performClick();
        // No browser on this phone: the app's web view shows the directions.
        assertEquals("https://maps.google.com?saddr=Current+Location&daddr=37.4225,-122.0855",
                shadowOf(app).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void alertsMapShowsTheAgencysAlertsAndOpensOne() throws Exception {
        AlertsDriver.alertsMenu(AlertsDriver.startMain(null), R.string.alerts_map);
        // Robolectric does not launch the activity that the menu started, so the test builds
        // AlertsMapActivity from the intent the menu issued.
        AlertsMapActivity map = Robolectric.buildActivity(AlertsMapActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        AlertsDriver.hostHandsLocation(37.40, -122.08);

        // await polls until exactly two markers are on the map. The lambda's null result means
        // "keep waiting", and its non-null result is the list of marker titles.
        List<String> markers = await(() -> MapRendererHost.map.markers.size() == 2 ? MapRendererHost.map.markerTitles() : null);
        assertTrue(markers.contains("Road closed on Amphitheatre Parkway"));
        assertTrue(markers.contains("Water main repair"));

        MapRendererHost.map.tapInfoWindow("Water main repair");
        // The details intent comes from the map activity's shadow, because the info window tap
        // starts it from there.
        Intent details = shadowOf(map).getNextStartedActivity();
        AlertRequestViewActivity view = Robolectric.buildActivity(AlertRequestViewActivity.class, details).setup().get();
        ImageView image = view.findViewById(R.id.image);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The picture the alert names (64 x 40) replaces the loading one.
        await(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 64 ? image : null);
        WebView description = view.findViewById(R.id.web_view);
        // The description is loaded with base64 encoding. The expected HTML is compared with the
        // decoded data only when loadDataWithBaseURL was not used; otherwise it is compared with
        // null and fails.
        assertEquals("base64", shadowOf(description).getLastLoadData().encoding);
        assertEquals("<p>Crews repair a <b>water main</b> on Villa Street tonight.</p>", shadowOf(description).getLastLoadDataWithBaseURL() == null
                ? new String(Base64.decode(shadowOf(description).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8) : null);
        // The web view engine reports the page loaded: the app injects its alert styles.
        shadowOf(description).getWebViewClient().onPageFinished(description, "about:blank");
        // After onPageFinished, the last URL loaded into the web view is a javascript: URL.
        assertTrue(shadowOf(description).getLastLoadedUrl().startsWith("javascript:"));
    }

    @Test
    public void alertsMapFollowsThePhoneWhenAFixCameBeforeTheMap() throws Exception {
        // The first fix is handed to the host before the map exists, and the map is made ready
        // only 500 ms after the activity is built.
        AlertsDriver.alertsMenu(AlertsDriver.startMain(null), R.string.alerts_map);
        AlertsDriver.hostHandsLocation(37.40, -122.08);
        MapRendererHost.readyAfterMillis = 500;
        Robolectric.buildActivity(AlertsMapActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // The one-second idle passes the 500 ms readiness delay, so the second fix reaches a ready
        // map.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AlertsDriver.hostHandsLocation(37.42, -122.09);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // A camera latitude of 37.42 (within 1e-6) shows the map moved to the later fix and not
        // the first one at 37.40.
        assertEquals(37.42, MapRendererHost.map.camera.target.latitude, 1e-6);
    }

    @Test
    public void leavingAGuideWhileItDownloadsShowsNothingMore() {
        List<Runnable> downloads = new ArrayList<>();
        // The AsyncTask work is collected instead of run, so the download can finish only after
        // the activity is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        Intent guide = new Intent(app, PdfViewActivity.class).putExtra("bk_url", app.getString(R.string.app_base_url) + "/winter.pdf");
        Robolectric.buildActivity(PdfViewActivity.class, guide).setup().pause().stop().destroy();
        // The queued downloads run after destroy, and the idle below delivers their posted
        // results.
        downloads.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        // No toast appears when a download completes on a destroyed guide screen.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void callItemAsksThenDialsAndSendsASilentFamilyReport() throws Exception {
        // The report list is cleared because the await below reads the first entry in it.
        ContactApi.reports.clear();
        Datasource.saveFullName("Ann Lee", app);
        Datasource.savePhone(new PhoneNumber("1", "6505550100", app), app);
        // Auditory confirmation is turned off before the tap.
        Datasource.setAuditoryConfirmationEnabled(false, app);
        MainActivity main = AlertsDriver.startMain(null);
        AlertsDriver.hostHandsLocation(37.4225, -122.0855); // for the location updates Home asked for
        AlertListActivity list = loaded((AlertListActivity) AlertsDriver.alertsMenu(main, R.string.alerts_and_news));
        phoneApp(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:6509035123")));

        tap(list, "Non-emergency line");
        AlertDialog confirm = null;
        // Scans every dialog shown and keeps the last one whose message is the dialled number.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            confirm = "6509035123".equals(String.valueOf(shadowOf((AlertDialog) shown).getMessage())) ? (AlertDialog) shown : confirm;
        }
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("tel:6509035123", shadowOf(app).getNextStartedActivity().getDataString());
        // The report is sent in the background, so await polls until one arrives. Its caller
        // object carries the saved name and the type "dispatch".
        JSONObject caller = await(() -> ContactApi.reports.isEmpty() ? null : ContactApi.reports.get(0)).getJSONObject("caller");
        assertEquals("Ann Lee", caller.getString("full_name"));
        assertEquals("dispatch", caller.getString("type"));
    }

    /** An app on the phone that handles the intent (SMS app, dialer). */
    private void phoneApp(Intent intent) {
        // A ResolveInfo with a package and activity name is what makes the package manager resolve
        // the intent to this handler.
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.example.phoneapp";
        handler.activityInfo.name = "Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, handler);
    }

    /**
     * Clicks the row by the index names(list) gives for that name, then idles so work posted by
     * the click runs before the caller checks the result.
     */
    private static void tap(AlertListActivity list, String name) {
        ListView view = list.findViewById(R.id.list_view);
        view.performItemClick(null, names(list).indexOf(name), 0);
        ShadowLooper.idleMainLooper();
    }

    private static AlertListActivity loaded(AlertListActivity list) throws Exception {
        return await(() -> {
            ListView view = list.findViewById(R.id.list_view);
            // Returning null tells await to keep polling until an adapter is set and holds more
            // than two rows.
            return view.getAdapter() != null && view.getAdapter().getCount() > 2 ? list : null;
        });
    }

    /**
     * Every adapter item is cast to RequestItem, and its name is listed in adapter order; the
     * adapter must already be set.
     */
    private static List<String> names(AlertListActivity list) {
        ListView view = list.findViewById(R.id.list_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            names.add(((RequestItem) view.getAdapter().getItem(i)).getName());
        }
        return names;
    }
}

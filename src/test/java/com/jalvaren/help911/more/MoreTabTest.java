/*
 * Tests each row of the More tab's list by tapping it and checking the intent it starts. @Before
 * starts the app as an onboarded user and opens the More tab. tap finds a row's position by its
 * label through rows, clicks it, idles the looper and takes the next started activity. Tests that
 * need another app install it first through PhoneApps. Tests without one check the fallback
 * instead: a toast, or an email chooser.
 */
package com.jalvaren.help911.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvaren.help911.activity.MainActivity;
import com.jalvaren.help911.activity.NearbyActivity;
import com.jalvaren.help911.activity.ScreenGroup;
import com.jalvaren.help911.activity.WebViewActivity;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.enums.Tab;
import com.jalvaren.help911.host.PhoneApps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The More tab's list, each row doing what the code says. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The More tab's screen group; its current activity holds the list, or NearbyActivity after
     * that row is tapped.
     */
    private ScreenGroup more;

    @Before
    public void openMoreTab() throws Exception {
        MainActivity main = Tabs.startMain();
        more = Tabs.open(main, Tab.More);
    }

    /**
     * Returns null when the tap started no activity. Taking the next started activity consumes it,
     * so each tap sees only its own start.
     */
    private Intent tap(int label) {
        ListView list = more.getCurrentActivity().findViewById(R.id.list_view);
        // Positions come from rows, which follow adapter order, so the index is also the list
        // position.
        int position = rows().indexOf(app.getString(label));
        list.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity();
    }

    private List<String> rows() {
        ListView list = more.getCurrentActivity().findViewById(R.id.list_view);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with no view to reuse, and its label is read from
            // tv_request_item.
            View row = list.getAdapter().getView(i, null, list);
            labels.add(String.valueOf(((TextView) row.findViewById(R.id.tv_request_item)).getText()));
        }
        return labels;
    }

    @Test
    public void carAccidentTipsShowTheBundledPageInTheWebView() {
        Intent intent = tap(R.string.car_accident_tips);
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("file:///android_asset/car_accident_tips.html", intent.getStringExtra("url"));
        // The extra's default is true, so this passes only if the row set support_zoom to false.
        assertFalse(intent.getBooleanExtra("support_zoom", true));
        // Turned, the page keeps its settings: scripts run and zoom stays off.
        WebView page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().recreate().get().findViewById(R.id.web_view_content);
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertFalse(page.getSettings().supportZoom());
    }

    @Test
    public void travelAlertsOpenInTheBrowser() throws Exception {
        // The browser must be installed before the tap, so the view intent has an app to resolve
        // to.
        PhoneApps.browser();
        Intent intent = tap(R.string.travel_alerts);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://travel.state.gov/content/passports/english/alertswarnings.html", intent.getDataString());
    }

    @Test
    public void hotlineRowsDialTheirNumbers() throws Exception {
        PhoneApps.dialer();
        // Two numbers come from resources; the poison-center row is also checked for the dial
        // action and its literal number.
        assertEquals("tel:" + app.getString(R.string.phone_number_call_domestic_abuse), tap(R.string.domestic_abuse).getDataString());
        assertEquals("tel:" + app.getString(R.string.phone_number_call_AAA), tap(R.string.call_aaa).getDataString());
        Intent poison = tap(R.string.call_poison_center);
        assertEquals(Intent.ACTION_DIAL, poison.getAction());
        assertEquals("tel:18002221222", poison.getDataString());
    }

    @Test
    public void withoutADialerAHotlineRowSaysCallsAreNotSupported() {
        // With no dialer installed, nothing is started and a toast says so.
        assertNull(tap(R.string.call_aaa));
        assertEquals(app.getString(R.string.calls_are_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whatIsCrisisTextLineOpensItsPageInTheWebView() {
        Intent intent = tap(R.string.what_is_crisis_text);
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(app.getString(R.string.what_is_crisis_url), intent.getStringExtra("url"));
    }

    @Test
    public void cprGuidesOpenInTheBrowser() throws Exception {
        PhoneApps.browser();
        assertEquals("https://www.cprdude.com/cpr-adult.shtml", tap(R.string.cpr_quick_guide).getDataString());
        assertEquals("https://www.redcross.org/images/MEDIA_CustomProductCatalog/m4240170_Adult_ready_reference.pdf",
                tap(R.string.cpr_red_cross_guide).getDataString());
    }

    @Test
    public void nearbyPlacesSearchGoogleMapsInTheBrowser() throws Exception {
        PhoneApps.browser();
        tap(R.string.nearby_places);
        // The nearby-places screen opens inside the same tab group, so it becomes the group's
        // current activity.
        NearbyActivity nearby = (NearbyActivity) more.getCurrentActivity();
        ListView roadside = nearby.findViewById(R.id.roadside_settings);
        roadside.performItemClick(null, 0, 0);
        String first = app.getResources().getStringArray(R.array.roadside_items)[0];
        // The expected query is the first roadside item lower-cased and URL-encoded.
        assertEquals("https://www.google.com/maps/search/?api=1&query=" + java.net.URLEncoder.encode(first.toLowerCase(), "UTF-8"),
                shadowOf(app).getNextStartedActivity().getDataString());

        ((EditText) nearby.findViewById(R.id.search_box)).setText(" Tire Shop ");
        // The typed text is trimmed and lower-cased, and its space is encoded as a plus: " Tire
        // Shop " gives tire+shop.
        nearby.findViewById(R.id.search_button).performClick();
        assertEquals("https://www.google.com/maps/search/?api=1&query=tire+shop", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareTheAppBySms() throws Exception {
        PhoneApps.sms();
        Intent intent = tap(R.string.share_app);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // With a messaging app present, the share row opens sms: with the body text as sms_body.
        assertEquals("sms:", intent.getDataString());
        assertEquals(app.getString(R.string.share_app_email_body), intent.getStringExtra("sms_body"));
    }

    @Test
    public void withoutAnSmsAppTheAppIsSharedByEmail() {
        Intent chooser = tap(R.string.share_app);
        // Without one, a chooser is started whose EXTRA_INTENT is the email send intent.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(app.getString(R.string.share_app_email_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.share_app_email_body), email.getStringExtra(Intent.EXTRA_TEXT));
    }
}

/*
 * Covers the plain rows of the settings list: the feedback mail, the two confirmation toggles, and
 * rows that open host screens, web pages, dialogs or the tutorial. Each test taps a row on a
 * freshly opened onboarded tab and inspects what was started, through next(), or the dialog or
 * screen that appeared. hostHandles registers a fake resolver entry first wherever the app looks
 * for an outside handler before launching.
 */
package com.jalvaren.help911.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvaren.help911.activity.TutorialActivity;
import com.jalvaren.help911.activity.WebViewActivity;
import com.jalvaren.help911.activity.settings.SettingsItem;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.enums.AttachedActivity;
import com.jalvaren.help911.scan.WhatIsQrCodeActivity;

import de.ankri.views.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsListTest {
    private SettingsTab tab;

    @Before
    public void setUp() {
        SettingsTab.onboarded();
        tab = SettingsTab.open();
    }

    private Intent next() {
        // Takes the oldest started activity off Robolectric's queue, so each call consumes one
        // launch and the calls must match the tap order.
        return shadowOf(SettingsTab.app()).getNextStartedActivity();
    }

    /** The host answers for an intent like this one (a settings screen, a browser). */
    private static void hostHandles(Intent intent) {
        // Registers a package-manager match for the intent, so a lookup for a handler finds one
        // instead of coming back empty.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "host.app";
        info.activityInfo.name = "host.app.Screen";
        shadowOf(SettingsTab.app().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void feedbackMailCarriesDeviceDetails() {
        tab.tap(SettingsItem.FEEDBACK);
        // The started intent is a chooser; the actual mail intent is wrapped inside it.
        Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"feedback@support.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("[" + SettingsTab.app().getString(R.string.our_app_name) + "] Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body must include the app's version details.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Application Version: 1.0 / 1"));
    }

    @Test
    public void togglesAreSavedAndReadBack() {
        ListAdapter rows = ((ListView) tab.screen(AttachedActivity.SettingsHome).findViewById(R.id.list_view)).getAdapter();
        // Row 8 is the dial-confirmation toggle and row 9 the sound toggle; the positions are
        // fixed by the list order.
        Switch dialConfirmation = rows.getView(8, null, null).findViewById(R.id.switcher);
        View chimeRow = rows.getView(9, null, null);
        Switch chime = chimeRow.findViewById(R.id.switcher);
        // Both rows say what checked means: no confirmation, no sound.
        assertEquals("Send reports without a sound", ((TextView) chimeRow.findViewById(R.id.tv_request_item)).getText().toString());
        // Both switches are inverted: checked means the stored setting is off.
        assertEquals(!Datasource.isAuditoryConfirmationEnabled(SettingsTab.app()), chime.isChecked());
        boolean dialWas = Datasource.isEmergencyDialConfirmationEnabled(SettingsTab.app());
        boolean chimeWas = Datasource.isAuditoryConfirmationEnabled(SettingsTab.app());

        // Each click writes the preference at once; no looper idling is needed before reading it
        // back.
        dialConfirmation.performClick();
        chime.performClick();

        assertEquals(!dialWas, Datasource.isEmergencyDialConfirmationEnabled(SettingsTab.app()));
        assertEquals(!chimeWas, Datasource.isAuditoryConfirmationEnabled(SettingsTab.app()));
        SettingsTab reopened = SettingsTab.open();
        ListAdapter again = ((ListView) reopened.screen(AttachedActivity.SettingsHome).findViewById(R.id.list_view)).getAdapter();
        // Inversion makes the reopened switch equal the old value: if confirmation was on (true),
        // the click stores false, and the fresh switch shows checked, which is true.
        assertEquals(dialWas, ((Switch) again.getView(8, null, null).findViewById(R.id.switcher)).isChecked());
    }

    @Test
    public void otherItems() {
        Intent locationSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        hostHandles(locationSettings);
        tab.tap(SettingsItem.GPS_SETTINGS);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next().getAction());

        String store = "https://play.google.com/store/apps/details?id=" + SettingsTab.app().getPackageName();
        hostHandles(new Intent(Intent.ACTION_VIEW, Uri.parse(store)));
        tab.tap(SettingsItem.RATE_THIS_APP);
        // Rating shows a dialog, and its neutral button is the one that opens the store page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Uri.parse(store), next().getData());

        tab.tap(SettingsItem.TERMS);
        TextView terms = ShadowDialog.getLatestDialog().findViewById(R.id.tv_sett_dialog);
        assertEquals(SettingsTab.app().getString(R.string.tv_settings_terms), terms.getText().toString());

        tab.tap(SettingsItem.EMERGENCY_NUMBERS);
        Intent page = next();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The page URL is somewhere among the extras; only its presence is checked, not its key.
        assertTrue(page.getExtras().toString().contains(SettingsTab.app().getString(R.string.emergency_numbers_url)));

        tab.tap(SettingsItem.TEXT_911);
        Intent tutorial = next();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // The tutorial opens on the texting screen named by this extra.
        assertEquals("Texting911", tutorial.getStringExtra("initial.screen"));

        tab.tap(SettingsItem.PEBBLE_WATCH_NEWS);
        assertEquals(WebViewActivity.class.getName(), next().getComponent().getClassName());

        tab.tap(SettingsItem.WhatIsQrScan);
        // This item is pushed inside the tab's activity group instead of being started as a
        // separate activity.
        assertTrue(tab.screen(AttachedActivity.WhatIsQrCode) instanceof WhatIsQrCodeActivity);
        assertFalse(tab.screen(AttachedActivity.WhatIsQrCode).isFinishing());
    }
}

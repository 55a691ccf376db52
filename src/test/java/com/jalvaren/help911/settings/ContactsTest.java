package com.jalvaren.help911.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvaren.help911.activity.ContactSettingsActivity;
import com.jalvaren.help911.activity.contacts.ManageContactActivity;
import com.jalvaren.help911.activity.settings.SettingsItem;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.enums.AttachedActivity;
import com.jalvaren.help911.host.RealTabs;
import com.jalvaren.help911.model.Contact;
import com.jalvaren.help911.model.ContactSettings;
import com.jalvaren.help911.model.MedicalRecord;
import com.jalvaren.help911.model.PhoneNumber;
import com.jalvaren.help911.server.Backend;
import com.jalvaren.help911.server.ContactApi;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Child.class, RealTabs.Group.class,
        RealTabs.Tabs.class, RealTabs.NoSdkSandbox.class})
public class ContactsTest {
    private SettingsTab tab;

    @Before
    public void setUp() {
        SettingsTab.onboarded();
        tab = SettingsTab.open();
    }

    private ContactSettingsActivity openEditInfo() {
        tab.tap(SettingsItem.EditInfoAndFamilyList);
        return (ContactSettingsActivity) tab.screen(AttachedActivity.ContactSettings);
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void storePin(String pin) {
        ContactSettings settings = Datasource.getContactSettings(SettingsTab.app())
                .pinCode(pin).secretQuestion("Pet?").secretAnswer("Rex");
        Datasource.saveSettings(settings, true, false, SettingsTab.app());
    }

    /** Adds a contact the way the user does: add button, the contact screen, a phone typed in. */
    private ManageContactActivity addContact(ContactSettingsActivity screen, String name, String email, String phone) {
        screen.findViewById(R.id.add_contact_button).performClick();
        ShadowLooper.idleMainLooper();
        ManageContactActivity edit = SettingsTab.startNext(ManageContactActivity.class);
        type(edit.getWindow().getDecorView(), R.id.name_edit, name);
        type(edit.getWindow().getDecorView(), R.id.relationship_edit, "Sister");
        type(edit.getWindow().getDecorView(), R.id.email_edit, email);
        if (phone != null) {
            edit.findViewById(R.id.phone_edit_disabled).performClick();
            ShadowLooper.idleMainLooper();
            click(SettingsTab.alert(R.string.search_phonebook_question), AlertDialog.BUTTON_NEGATIVE); // enter manually
            AlertDialog phoneDialog = (AlertDialog) SettingsTab.dialogWith(R.id.phone_input);
            type(phoneDialog.getWindow().getDecorView(), R.id.phone_input, phone);
            click(phoneDialog, AlertDialog.BUTTON_POSITIVE);
        }
        edit.findViewById(R.id.btn_next).performClick();
        ShadowLooper.idleMainLooper();
        tab.resume();
        return edit;
    }

    @Test
    public void job42ProfileAndMedicalIdBehindThePin() {
        storePin("4321");
        ContactSettingsActivity screen = openEditInfo();
        AlertDialog pin = (AlertDialog) SettingsTab.dialogWith(R.id.et_pin_code);
        type(pin.getWindow().getDecorView(), R.id.et_pin_code, "1111");
        click(pin, AlertDialog.BUTTON_POSITIVE);
        assertTrue(pin.isShowing());
        assertEquals(SettingsTab.app().getString(R.string.msg_wrong_pin_code), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) screen.findViewById(R.id.et_full_name)).getText().toString());

        type(pin.getWindow().getDecorView(), R.id.et_pin_code, "4321");
        click(pin, AlertDialog.BUTTON_POSITIVE);
        assertFalse(pin.isShowing());
        assertEquals("Ann Lee", ((TextView) screen.findViewById(R.id.et_full_name)).getText().toString());

        View root = screen.getWindow().getDecorView();
        type(root, R.id.et_full_name, "Ann B. Lee");
        type(root, R.id.et_medical_conditions, "Asthma");
        type(root, R.id.et_weight, "130");
        screen.findViewById(R.id.height_selector).performClick();
        click((AlertDialog) SettingsTab.dialogWith(R.id.feetpicker), AlertDialog.BUTTON_POSITIVE); // 5 ft 6 in
        type(root, R.id.et_pin_code, "2468");
        screen.findViewById(R.id.btn_next).performClick();
        ShadowLooper.idleMainLooper();
        click(SettingsTab.alert(R.string.add_emergency_contact_question), AlertDialog.BUTTON_NEGATIVE); // no contact now

        ContactSettings saved = Datasource.getContactSettings(SettingsTab.app());
        assertEquals("Ann B. Lee", saved.getFullName());
        assertEquals("2468", saved.getPinCode());
        MedicalRecord record = Datasource.loadMedicalRecord(SettingsTab.app());
        assertEquals("Asthma", record.getMedicalConditions());
        assertEquals(Integer.valueOf(130), record.getWeightInLbs());
        assertEquals(Integer.valueOf(5), record.getFeet());
        assertEquals(Integer.valueOf(6), record.getInches());
    }

    @Test
    public void job45TwoContactsSavedAndReadBackDuplicateAndBadEmailRefused() {
        ContactSettingsActivity screen = openEditInfo();
        assertNotNull(screen);
        addContact(screen, "Mia Lee", "mia@example.com", "2025550188");
        addContact(screen, "Tom Lee", "tom@example.com", null);
        List<Contact> contacts = Datasource.loadEmergencyContacts(SettingsTab.app());
        assertEquals(2, contacts.size());
        assertEquals("Mia Lee", contacts.get(0).getName());
        assertEquals("2025550188", contacts.get(0).getPhoneNumber().getNationalNumberText());
        assertEquals("tom@example.com", contacts.get(1).getEmail());
        LinearLayoutCount.assertRows(screen, 2);

        ManageContactActivity duplicate = addContact(screen, "Mia again", "other@example.com", "2025550188");
        assertFalse(duplicate.isFinishing());
        ManageContactActivity badEmail = addContact(screen, "Joe", "joe@", null);
        assertFalse(badEmail.isFinishing());
        assertEquals(2, Datasource.loadEmergencyContacts(SettingsTab.app()).size());
    }

    @Test
    public void job44TestReportReachesTheBackendAndTheLiteCapHolds() throws Exception {
        Backend.start();
        ContactApi.reports.clear();
        SettingsTab.locationFix(38.8977, -77.0365);
        Datasource.saveEmergencyContact(new Contact().name("Mia Lee").relationship("Sister")
                .phoneNumber(new PhoneNumber("US", "2025550188", SettingsTab.app())), SettingsTab.app());
        ContactSettingsActivity screen = openEditInfo();
        int max = new com.jalvaren.help911.lite.Configuration().getMaxTestSends();
        for (int sent = 1; sent <= max; sent++) {
            screen.findViewById(R.id.test_send).performClick();
            ShadowLooper.idleMainLooper();
            click(SettingsTab.alert(R.string.test_send_success), AlertDialog.BUTTON_POSITIVE);
            int expected = sent;
            SettingsTab.waitFor(() -> ContactApi.reports.size() == expected
                    && Datasource.getTestSendAttempts(SettingsTab.app()) == expected);
            JSONObject report = ContactApi.reports.get(sent - 1);
            assertTrue(report.getBoolean("test"));
            assertEquals("Ann Lee", report.getJSONObject("caller").getString("full_name"));
            assertEquals("Mia Lee", report.getJSONArray("contacts").getJSONObject(0).getString("name"));
            int left = max - sent;
            AlertDialog result = (AlertDialog) SettingsTab.dialogWith(android.R.id.message);
            String shown = ((TextView) result.findViewById(android.R.id.message)).getText().toString();
            if (left > 0) {
                assertEquals("success\n\n" + SettingsTab.app().getString(R.string.test_send_available, left), shown);
            } else {
                assertEquals(SettingsTab.app().getString(R.string.send_test_remains, 0), shown);
            }
            click(result, AlertDialog.BUTTON_POSITIVE);
        }
        screen.findViewById(R.id.test_send).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(SettingsTab.alert(R.string.max_test_send_reached).isShowing());
        assertEquals(max, ContactApi.reports.size());
    }

    @Test
    public void maxContactsShowsTheLiteLimit() {
        for (int i = 0; i < SettingsTab.app().getResources().getInteger(R.integer.max_contacts); i++) {
            Datasource.saveEmergencyContact(new Contact().name("C" + i).relationship("Friend").email("c" + i + "@example.com"), SettingsTab.app());
        }
        ContactSettingsActivity screen = openEditInfo();
        screen.findViewById(R.id.add_contact_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(SettingsTab.alert(R.string.contact_limit_for_lite).isShowing());
    }
}

final class LinearLayoutCount {
    private LinearLayoutCount() {
    }

    static void assertRows(ContactSettingsActivity screen, int rows) {
        org.junit.Assert.assertEquals(rows, ((android.view.ViewGroup) screen.findViewById(R.id.contacts_container)).getChildCount());
    }
}

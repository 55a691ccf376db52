/*
 * Exercises the Settings tab's contact and medical screens through the SettingsTab helpers. The
 * cases are the PIN gate on ContactSettingsActivity, the screen restored after a state save,
 * adding and validating emergency contacts, the lite caps on test sends and contacts, and picking
 * a contact from the phone book. Screens started for a result are fetched with
 * SettingsTab.startNext, and dialogs are found by message or by a view they contain, then driven
 * by their buttons with the main looper idled. Results are checked in Datasource as well as in the
 * views, and ContactApi.reports holds what the backend received.
 */
package com.jalvaren.help911.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvaren.help911.activity.ContactSettingsActivity;
import com.jalvaren.help911.activity.contacts.ManageContactActivity;
import com.jalvaren.help911.activity.settings.SettingsItem;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.enums.AttachedActivity;
import com.jalvaren.help911.model.Contact;
import com.jalvaren.help911.model.ContactSettings;
import com.jalvaren.help911.model.MedicalRecord;
import com.jalvaren.help911.model.PhoneNumber;
import com.jalvaren.help911.server.Backend;
import com.jalvaren.help911.server.ContactApi;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * Handle to the opened Settings tab; it gives the tests its group, MainActivity, item taps and
     * resume.
     */
    private SettingsTab tab;

    @Before
    public void setUp() {
        // Onboarding data is stored before the tab opens, so the screens see it when they are
        // created.
        SettingsTab.onboarded();
        tab = SettingsTab.open();
    }

    /**
     * Tapping the item puts the ContactSettings screen in the tab's group; with a stored PIN, the
     * PIN dialog shows over it.
     */
    private ContactSettingsActivity openEditInfo() {
        tab.tap(SettingsItem.EditInfoAndFamilyList);
        return (ContactSettingsActivity) tab.screen(AttachedActivity.ContactSettings);
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Idles after the click so the button's handler, and any dialog or screen it opens, run before
     * the next step.
     */
    private static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** PIN 4321 and a medical ID that lists diabetes. */
    private static void storePinAndMedicalId() {
        // The stored settings are read and amended, so the onboarding name and phone are kept when
        // the PIN and secret question are saved.
        ContactSettings settings = Datasource.getContactSettings(SettingsTab.app())
                .pinCode("4321").secretQuestion("Pet?").secretAnswer("Rex");
        Datasource.saveSettings(settings, true, false, SettingsTab.app());
        MedicalRecord stored = new MedicalRecord();
        stored.setMedicalConditions("Diabetes");
        // The medical record is stored apart from the settings, so the screen must load both.
        Datasource.saveMedicalRecord(SettingsTab.app(), stored);
    }

    /** Adds a contact the way the user does: add button, the contact screen, a phone typed in. */
    private ManageContactActivity addContact(ContactSettingsActivity screen, String name, String email, String phone) {
        screen.findViewById(R.id.add_contact_button).performClick();
        ShadowLooper.idleMainLooper();
        // The add button starts ManageContactActivity, and startNext builds that screen from the
        // started intent.
        ManageContactActivity edit = SettingsTab.startNext(ManageContactActivity.class);
        type(edit.getWindow().getDecorView(), R.id.name_edit, name);
        type(edit.getWindow().getDecorView(), R.id.relationship_edit, "Sister");
        type(edit.getWindow().getDecorView(), R.id.email_edit, email);
        if (phone != null) {
            // Tapping the read-only phone field asks whether to search the phone book; the
            // negative answer opens a dialog to type the number.
            edit.findViewById(R.id.phone_edit_disabled).performClick();
            ShadowLooper.idleMainLooper();
            click(SettingsTab.alert(R.string.search_phonebook_question), AlertDialog.BUTTON_NEGATIVE); // enter manually
            AlertDialog phoneDialog = (AlertDialog) SettingsTab.dialogWith(R.id.phone_input);
            type(phoneDialog.getWindow().getDecorView(), R.id.phone_input, phone);
            click(phoneDialog, AlertDialog.BUTTON_POSITIVE);
        }
        // Next validates and saves the contact, and the tab is resumed so the contact screen runs
        // its resume path after the edit screen.
        edit.findViewById(R.id.btn_next).performClick();
        ShadowLooper.idleMainLooper();
        tab.resume();
        // The edit screen is returned so callers can check whether it finished, which tells an
        // accepted save from a refused one.
        return edit;
    }

    /** The text of a view on the screen the Settings tab's group has on display. */
    private String shown(int id) {
        // The first child of the group's content view is the root of the screen on display, so
        // lookups only find views on that screen.
        View screen = ((ViewGroup) tab.group.findViewById(android.R.id.content)).getChildAt(0);
        TextView view = screen.findViewById(id);
        assertNotNull("not on display: " + id, view);
        return view.getText().toString();
    }

    @Test
    public void profileAndMedicalIdBehindThePin() {
        storePinAndMedicalId();
        // The first visit enters a wrong PIN and cancels; the second enters a wrong PIN and then
        // the right one, so both cancel and retry are covered.
        for (int visit = 1; visit <= 2; visit++) {
            openEditInfo();
            AlertDialog pin = (AlertDialog) SettingsTab.dialogWith(R.id.et_pin_code);
            type(pin.getWindow().getDecorView(), R.id.et_pin_code, "1111");
            click(pin, AlertDialog.BUTTON_POSITIVE);
            // A wrong PIN keeps the dialog open and shows the msg_wrong_pin_code toast.
            assertTrue(pin.isShowing());
            assertEquals(SettingsTab.app().getString(R.string.msg_wrong_pin_code), ShadowToast.getTextOfLatestToast());
            assertEquals("", shown(R.id.et_full_name)); // the screen shows under the PIN dialog, empty
            assertEquals("", shown(R.id.et_medical_conditions));
            if (visit == 1) {
                click(pin, AlertDialog.BUTTON_NEGATIVE); // cancelled: Home shows, then Settings again
                // Child tab view 4 is clicked to open Settings again, so the second visit gets a
                // fresh PIN dialog.
                tab.main.getTabHost().getTabWidget().getChildTabViewAt(4).performClick();
                ShadowLooper.idleMainLooper();
            } else {
                type(pin.getWindow().getDecorView(), R.id.et_pin_code, "4321");
                click(pin, AlertDialog.BUTTON_POSITIVE);
                // The stored PIN, 4321, closes the dialog and the fields fill in.
                assertFalse(pin.isShowing());
            }
        }
        ContactSettingsActivity screen = (ContactSettingsActivity) tab.screen(AttachedActivity.ContactSettings);
        assertEquals("Ann Lee", shown(R.id.et_full_name));
        // The phone is compared with its display form from Datasource, not with the raw digits.
        assertEquals(Datasource.readPhoneNumber(SettingsTab.app()).getDisplayValue(), shown(R.id.et_edit_phone));
        assertEquals("Diabetes", shown(R.id.et_medical_conditions));

        View root = screen.getWindow().getDecorView();
        type(root, R.id.et_full_name, "Ann B. Lee");
        type(root, R.id.et_medical_conditions, "Asthma");
        type(root, R.id.et_weight, "130");
        screen.findViewById(R.id.height_selector).performClick();
        click((AlertDialog) SettingsTab.dialogWith(R.id.feetpicker), AlertDialog.BUTTON_POSITIVE); // 5 ft 6 in
        ((android.widget.Spinner) screen.findViewById(R.id.gender_selector)).setSelection(2);
        ((android.widget.Spinner) screen.findViewById(R.id.blood_type_spinner)).setSelection(1);
        // Idling lets the spinners' selection listeners run before saving.
        ShadowLooper.idleMainLooper();
        // A new PIN typed on the screen is saved along with the profile.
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
        // Spinner position 2 gives Gender.values()[1] and position 1 gives BloodType.values()[0],
        // so each spinner has one entry ahead of the enum values.
        assertEquals(MedicalRecord.Gender.values()[1], record.getGender());
        assertEquals(MedicalRecord.BloodType.values()[0], record.getBloodType());
    }

    @Test
    public void turnedUnderThePinDialogTheScreenStillFillsTheStoredMedicalId() {
        storePinAndMedicalId();
        ContactSettingsActivity screen = openEditInfo();
        // The phone is turned while the PIN dialog shows: the screen saves its state and comes back with it.
        Bundle saved = new Bundle();
        // onSaveInstanceState is called through the instrumentation, as on a rotation, and the
        // bundle is passed to a new instance's setup.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(screen, saved);
        // The new instance is built outside the tab group, and it still shows a PIN dialog that
        // dialogWith can find.
        ContactSettingsActivity turned = Robolectric.buildActivity(ContactSettingsActivity.class).setup(saved).get();
        AlertDialog pin = (AlertDialog) SettingsTab.dialogWith(R.id.et_pin_code);
        type(pin.getWindow().getDecorView(), R.id.et_pin_code, "4321");
        click(pin, AlertDialog.BUTTON_POSITIVE);
        // After the PIN is accepted, the new instance fills the medical field from storage instead
        // of leaving it empty.
        assertEquals("Diabetes", ((TextView) turned.findViewById(R.id.et_medical_conditions)).getText().toString());
    }

    @Test
    public void twoContactsSavedAndReadBackDuplicateAndBadEmailRefused() {
        ContactSettingsActivity screen = openEditInfo();
        assertNotNull(screen);
        addContact(screen, "Mia Lee", "mia@example.com", "2025550188");
        // The second contact has no phone, only an e-mail, and is still accepted.
        addContact(screen, "Tom Lee", "tom@example.com", null);
        List<Contact> contacts = Datasource.loadEmergencyContacts(SettingsTab.app());
        assertEquals(2, contacts.size());
        assertEquals("Mia Lee", contacts.get(0).getName());
        // The phone is stored as national digits without the country code.
        assertEquals("2025550188", contacts.get(0).getPhoneNumber().getNationalNumberText());
        assertEquals("tom@example.com", contacts.get(1).getEmail());
        // The container shows one row for each saved contact.
        assertEquals(2, ((android.view.ViewGroup) screen.findViewById(R.id.contacts_container)).getChildCount());

        // A contact whose phone number is already saved is refused, and the edit screen stays
        // open.
        ManageContactActivity duplicate = addContact(screen, "Mia again", "other@example.com", "2025550188");
        assertFalse(duplicate.isFinishing());
        // An e-mail without a domain is refused the same way, so the stored list stays at two.
        ManageContactActivity badEmail = addContact(screen, "Joe", "joe@", null);
        assertFalse(badEmail.isFinishing());
        assertEquals(2, Datasource.loadEmergencyContacts(SettingsTab.app()).size());
    }

    @Test
    public void testReportReachesTheBackendAndTheLiteCapHolds() throws Exception {
        // The backend, a location fix and a saved contact give the test report a caller, a
        // position and a contact.
        Backend.start();
        ContactApi.reports.clear();
        SettingsTab.locationFix(38.8977, -77.0365);
        Datasource.saveEmergencyContact(new Contact().name("Mia Lee").relationship("Sister")
                .phoneNumber(new PhoneNumber("US", "2025550188", SettingsTab.app())), SettingsTab.app());
        ContactSettingsActivity screen = openEditInfo();
        // The cap comes from the lite Configuration, so the loop makes exactly that many sends.
        int max = new com.jalvaren.help911.lite.Configuration().getMaxTestSends();
        for (int sent = 1; sent <= max; sent++) {
            screen.findViewById(R.id.test_send).performClick();
            ShadowLooper.idleMainLooper();
            click(SettingsTab.alert(R.string.test_send_success), AlertDialog.BUTTON_POSITIVE);
            // For example, with a cap of 3, sends 1 and 2 leave 2 and 1, and send 3 leaves 0 and
            // shows the send_test_remains text.
            int left = max - sent;
            // below the cap: what was sent and the sends left; at the cap: the lite upsell
            String shown = left > 0
                    ? "success\n\n" + SettingsTab.app().getString(R.string.test_send_available, left)
                    : SettingsTab.app().getString(R.string.send_test_remains, 0);
            // The result alert appears after the send completes off the main thread, so the test
            // polls for it.
            SettingsTab.waitFor(() -> SettingsTab.shownAlert(shown) != null);
            assertEquals(sent, ContactApi.reports.size());
            // The attempt counter in Datasource rises with each send and matches the report count.
            assertEquals(sent, Datasource.getTestSendAttempts(SettingsTab.app()));
            JSONObject report = ContactApi.reports.get(sent - 1);
            assertTrue(report.getBoolean("test"));
            assertEquals("Ann Lee", report.getJSONObject("caller").getString("full_name"));
            assertEquals("Mia Lee", report.getJSONArray("contacts").getJSONObject(0).getString("name"));
            click(SettingsTab.alert(shown), AlertDialog.BUTTON_POSITIVE);
        }
        // One send beyond the cap shows max_test_send_reached, and no further report is sent.
        screen.findViewById(R.id.test_send).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(SettingsTab.alert(R.string.max_test_send_reached).isShowing());
        assertEquals(max, ContactApi.reports.size());
    }

    /** The host's contacts provider: one person, Ben Cole, with a phone and an e-mail. */
    public static class PhoneBook extends ContentProvider {
        /**
         * A contacts URI returns one row with id 7, a name and a has-phone flag of 1. Phone and
         * e-mail data queries return one value only when the first selection argument is 7, and an
         * empty cursor otherwise.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String path = uri.getPath();
            if (path.startsWith("/contacts/")) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                c.addRow(new Object[]{"7", "Ben Cole", "1"});
                return c;
            }
            // Paths under /data/phones get the phone number column, and every other path gets the
            // e-mail data column.
            boolean phone = path.startsWith("/data/phones");
            MatrixCursor c = new MatrixCursor(new String[]{phone ? ContactsContract.CommonDataKinds.Phone.NUMBER
                    : ContactsContract.CommonDataKinds.Email.DATA});
            // Only id 7 has data; any other id gets a cursor with no rows.
            if ("7".equals(args[0])) {
                c.addRow(new Object[]{phone ? "+1 202-555-0177" : "ben@example.com"});
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pickFromThePhoneBook() throws Exception {
        // Registers PhoneBook under the contacts authority, so the app's ContactsContract queries
        // reach it.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        ContactSettingsActivity screen = openEditInfo();
        screen.findViewById(R.id.add_contact_button).performClick();
        ShadowLooper.idleMainLooper();
        ManageContactActivity edit = SettingsTab.startNext(ManageContactActivity.class);
        pickBenCole(edit);
        type(edit.getWindow().getDecorView(), R.id.relationship_edit, "Friend");
        edit.findViewById(R.id.btn_next).performClick();
        ShadowLooper.idleMainLooper();

        // The name, e-mail and phone all come from the picked contact, and the formatted +1 number
        // is stored as the digits 2025550177.
        Contact saved = Datasource.loadEmergencyContacts(SettingsTab.app()).get(0);
        assertEquals("Ben Cole", saved.getName());
        assertEquals("ben@example.com", saved.getEmail());
        assertEquals("2025550177", saved.getPhoneNumber().getNationalNumberText());
    }

    @Test
    public void pickingFromThePhoneBookUpdatesTheEditedContact() throws Exception {
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        // The existing contact has a relationship and an old e-mail but no phone.
        Datasource.saveEmergencyContact(new Contact().name("Ben").relationship("Brother").email("ben@old.example.com"), SettingsTab.app());
        ContactSettingsActivity screen = openEditInfo();
        // Tapping the contact's row opens it for editing rather than starting a new contact.
        screen.findViewById(R.id.contact_list_item_container).performClick();
        ShadowLooper.idleMainLooper();
        ManageContactActivity edit = SettingsTab.startNext(ManageContactActivity.class);
        pickBenCole(edit);
        edit.findViewById(R.id.btn_next).performClick();
        ShadowLooper.idleMainLooper();

        List<Contact> contacts = Datasource.loadEmergencyContacts(SettingsTab.app());
        // Picking updates the same contact: the name and phone change, the relationship stays, and
        // there is still only one contact.
        assertEquals(1, contacts.size());
        assertEquals("Ben Cole", contacts.get(0).getName());
        assertEquals("Brother", contacts.get(0).getRelationship());
        assertEquals("2025550177", contacts.get(0).getPhoneNumber().getNationalNumberText());
    }

    /** Taps the phone field, says yes to the phone book and picks Ben Cole there. */
    private static void pickBenCole(ManageContactActivity edit) throws Exception {
        edit.findViewById(R.id.phone_edit_disabled).performClick();
        ShadowLooper.idleMainLooper();
        click(SettingsTab.alert(R.string.search_phonebook_question), AlertDialog.BUTTON_POSITIVE);
        // The positive answer starts ACTION_PICK for a result, and the reply's data is the
        // contacts URI with id 7 appended, which PhoneBook answers.
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        // The picked contact's data fills the form asynchronously, so the test polls until the
        // name field shows it.
        SettingsTab.waitFor(() -> "Ben Cole".equals(((TextView) edit.findViewById(R.id.name_edit)).getText().toString()));
    }

    @Test
    public void maxContactsShowsTheLiteLimit() {
        // Stores max_contacts contacts directly; one more add from the screen then shows the
        // contact_limit_for_lite dialog.
        for (int i = 0; i < SettingsTab.app().getResources().getInteger(R.integer.max_contacts); i++) {
            Datasource.saveEmergencyContact(new Contact().name("C" + i).relationship("Friend").email("c" + i + "@example.com"), SettingsTab.app());
        }
        ContactSettingsActivity screen = openEditInfo();
        screen.findViewById(R.id.add_contact_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(SettingsTab.alert(R.string.contact_limit_for_lite).isShowing());
    }
}


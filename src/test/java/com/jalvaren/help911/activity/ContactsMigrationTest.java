/*
 * Seeds preference keys in the old format, grants every permission and launches SplashScreen. It
 * then polls until the application reports itself initialized and checks that the old values
 * became the user's phone and the emergency contacts. The polling loop idles the main looper on
 * each round so posted work can finish.
 */
package com.jalvaren.help911.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalvaren.help911.Help911Application;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.model.Contact;
import com.jalvaren.help911.model.PhoneNumber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * An update from an old version keeps its phone and contacts. The background
 * initialisation that follows the granted permissions moves the old keys into contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsMigrationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void oldPhoneAndEmailKeysBecomeContactsAfterPermissionsAreGranted() throws Exception {
        // commit writes synchronously, so the old keys exist before the launch reads them.
        Datasource.getSharedPreferences(app).edit()
                .putString("sp_key_phone", "12025550123")
                .putString("sp_new_key_frient_phones", "US_2025550188,GB_2079460123")
                .putString("sp_key_frient_emails", "mom@example.com")
                .commit();
        OnboardingTest.grantAll(app);
        OnboardingTest.launch();
        // Up to 200 rounds of 25 ms give initialization about 5 s; if it does not finish, the
        // assert after the loop fails.
        for (int i = 0; i < 200 && !Help911Application.getInstance().isInitialized(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(Help911Application.getInstance().isInitialized());

        PhoneNumber own = Datasource.readPhoneNumber(app);
        assertEquals("US", own.getCountryCode());
        // The stored "12025550123" becomes country US with national number 2025550123, so the
        // leading 1 is taken as the country code.
        assertEquals(2025550123L, (long) own.getNationalNumber());
        List<String> contacts = new ArrayList<>();
        for (Contact contact : Datasource.loadEmergencyContacts(app)) {
            contacts.add(contact.hasPhone() ? contact.getPhoneNumber().toString() : contact.getEmail());
        }
        // Phone contacts keep their stored order and come before the email contact.
        assertEquals(List.of("US_2025550188", "GB_2079460123", "mom@example.com"), contacts);

        // Marked done, so it runs once only.
        assertTrue(Datasource.isEmergencyContactsConverted(app));
        assertTrue(Datasource.isUserPhoneConverted(app));
    }
}

/*
 * Sets up process-wide state when the app starts and keeps it in a static instance that other code
 * reads through getInstance. onCreate runs in a fixed order: a one-time file deletion, the Room
 * database, a reset of the saved home screen mode, the image loader, an asynchronous warm-up of
 * country flag images, default group message words and Firebase. Work that needs granted
 * permissions stays out of onCreate. It runs on a background task only when
 * runBackgroundInitializationAfterReceivedPermissions is called, and that task is the only code
 * that sets the flag read by isInitialized.
 */
package com.jalvaren.help911;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.multidex.MultiDexApplication;
import androidx.room.Room;

import com.jalvaren.help911.activity.HomeModeActions;
import com.jalvaren.help911.country.CountryListProvider;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.db.Help911Database;
import com.jalvaren.help911.model.Contact;
import com.jalvaren.help911.model.ContactSettings;
import com.jalvaren.help911.model.PhoneNumber;
import com.jalvaren.help911.util.Utils;
import com.jalvaren.help911.util.location.LocationUpdatesManager;
import com.countrypicker.Country;
import com.countrypicker.CountryListAdapter;
import com.google.firebase.FirebaseApp;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class Help911Application extends MultiDexApplication {
    private static final String DATABASE_NAME = "help911_db";

    /**
     * Assigned in onCreate, so getInstance returns null if it is called before the application
     * object has been created.
     */
    private static Help911Application instance;
    /**
     * Set to true only at the end of the permission-dependent background task, after the location
     * listener, the contact migration and the phone parsing have all run.
     */
    private boolean initialized;
    private Help911Database db;

    public static Help911Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initialized = false;
        instance = this;
        // Runs before the database and the image loader are set up, so the stale file is gone
        // before anything else starts.
        temporaryGoogleMapsFix();

        db = Room.databaseBuilder(getApplicationContext(), Help911Database.class, DATABASE_NAME).build();

        // Only a saved AtHome mode is changed. Every process start therefore begins in NotAtHome,
        // while any other saved mode is kept as it is.
        if (HomeModeActions.Mode.AtHome == Datasource.loadHomeScreenMode(this)) {
            Datasource.saveHomeScreenMode(this, HomeModeActions.Mode.NotAtHome);
        }

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .imageDownloader(new CustomImageDownloader(getApplicationContext())).build();
        ImageLoader.getInstance().init(config);

        backgroundInitialization();

        initializeGroupMessageWords();

        FirebaseApp.initializeApp(this);
    }

    private void initializeGroupMessageWords() {
        // Defaults are written only while Datasource reports the words as not yet initialized, so
        // words the user has edited are not overwritten later.
        if (!Datasource.isGroupMessageWordsInitialized(this)) {
            String[] groupMessageWordsDefaults = {"Shooting", "Injury", "Fight", "1st Fl", "2nd Fl", "Room 123"};
            Datasource.saveGroupMessageWords(Arrays.asList(groupMessageWordsDefaults), this);
        }
    }

    /**
     * Migrates the user's own phone first and then the emergency phones and emails. Each step is
     * guarded by its own converted flag, so each runs at most once.
     */
    private void convertContactsToNewFormat() {
        updateUserPhone();
        updateEmergencyPhones();
    }

    /**
     * Each old phone and each old email becomes its own Contact. With two phones and one email,
     * three contacts are saved. The converted flag is set even when both lists are empty.
     */
    private void updateEmergencyPhones() {
        if (!Datasource.isEmergencyContactsConverted(this)) {
            List<PhoneNumber> oldEmergencyPhones = Datasource.getOldEmergencyPhonesV2(this);
            if (Utils.isNonBlank(oldEmergencyPhones)) {
                for (PhoneNumber oldEmergencyPhone : oldEmergencyPhones) {
                    Contact contact = new Contact();
                    contact.phoneNumber(oldEmergencyPhone);
                    Datasource.saveEmergencyContact(contact, this);
                }
            }
            List<String> oldEmergencyEmails = Datasource.getOldEmergencyEmails(this);
            if (Utils.isNonBlank(oldEmergencyEmails)) {
                for (String oldEmergencyEmail : oldEmergencyEmails) {
                    Contact contact = new Contact();
                    contact.email(oldEmergencyEmail);
                    Datasource.saveEmergencyContact(contact, this);
                }
            }
            Datasource.emergencyContactsConverted(this);
        }
    }

    /**
     * If the old value is blank or PhoneNumber.from cannot parse it, nothing is stored. The
     * converted flag is still set, so the old value is not tried again.
     */
    private void updateUserPhone() {
        if (!Datasource.isUserPhoneConverted(this)) {
            String oldUserPhone = Datasource.getOldUserPhone(this);
            if (Utils.isNotBlank(oldUserPhone)) {
                PhoneNumber phone = PhoneNumber.from(oldUserPhone, getApplicationContext());
                if (phone != null ){
                    Datasource.setPhoneNumber(phone, this);
                }
            }
            Datasource.setUserPhoneConverted(this, true);
        }
    }

    private void temporaryGoogleMapsFix() {
        // delete old google maps files
        SharedPreferences prefs = getSharedPreferences("google_bug", MODE_PRIVATE);
        // The "fixed" key makes the deletion happen only on the first launch that runs this code.
        if (!prefs.contains("fixed")) {
            new File(getFilesDir(), "ZoomTables.data").delete();
            prefs.edit().putBoolean("fixed", true).apply();
        }
    }

    /**
     * Re-parses the user's phone and the phone of every emergency contact through PhoneNumber.from
     * and discards the results. Any exception ends the whole pass without a report, which also
     * skips the remaining contacts.
     */
    public void parseContactSettingsPhones() {
        try {
            ContactSettings contactSettings = Datasource.getContactSettings(this);
            PhoneNumber phone = contactSettings.getPhone();
            if (phone != null) {
                parsePhone(phone);
            }
            for (Contact emergencyContact : contactSettings.getEmergencyContacts()) {
                if (emergencyContact.hasPhone()) {
                    parsePhone(emergencyContact.getPhoneNumber());
                }
            }
        } catch (Exception e) {
        }
    }

    private void backgroundInitialization() {
        new CountryFlagInitializer().execute(getApplicationContext());
    }

    /**
     * Callers should invoke this only once the needed permissions are granted, because the task
     * starts the background location listener.
     */
    public void runBackgroundInitializationAfterReceivedPermissions() {
        new BackgroundInitializationTaskWithPermissionsGranted().execute();
    }

    /**
     * Gets the application through getInstance rather than holding a reference. Its steps run in
     * order, and initialized becomes true only after all of them finish.
     */
    private static class BackgroundInitializationTaskWithPermissionsGranted extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Help911Application app = getInstance();
            LocationUpdatesManager.instance(app).startBackgroundLocationListener();
            app.convertContactsToNewFormat();
            app.parseContactSettingsPhones();
            app.initialized = true;
            return null;
        }

    }

    private void parsePhone(PhoneNumber phone) {
        // Rebuilds the number from its national part and country code. The returned value is not
        // used.
        PhoneNumber.from(phone.getNationalNumber().toString(), phone.getCountryCode(), this);
    }

    /**
     * Calls getCountryImage for every country code in the phone-number list and then in the
     * emergency list, discarding the results, so the flag images are resolved off the main thread.
     */
    private static class CountryFlagInitializer extends AsyncTask<Context, Void, Void> {
        @Override
        protected Void doInBackground(Context... params) {
            resolveCountryFlagResources(params[0]);
            return null;
        }

        private void resolveCountryFlagResources(Context context) {
            for (Country country : CountryListProvider.getSupportedCountriesForPhoneNumber(context)) {
                CountryListAdapter.getCountryImage(country.getCode());
            }
            for (Country country : CountryListProvider.getSupportedCountriesForEmergency(context)) {
                CountryListAdapter.getCountryImage(country.getCode());
            }
        }
    }

    public Help911Database getDb() {
        return db;
    }

    public boolean isInitialized() {
        return initialized;
    }
}

/*
 * Builds an emergency contact report and posts it as JSON to the server's /api/v1/contact/
 * endpoint, then reports the outcome to a listener on the handler's thread. Builder gathers the
 * contact settings, the home-screen mode, the address to report and the home address into a
 * Request, then creates the task. doInBackground checks the post limit, validates and refreshes
 * the location, geocodes a coordinate-only address and calls postData. postData starts a
 * RequestThread that builds the JSON and submits it with retries, while a delayed handler runnable
 * enforces an overall timeout. Whichever of the two reaches postResult first is delivered through
 * claimResult, and the static TIME_STARTED flag is cleared so that isFinishedOrFailed reports the
 * task as over.
 */
package com.jalvaren.help911.task;

import android.content.Context;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.jalvaren.help911.ConfigurationFactory;
import com.jalvaren.help911.Help911Application;
import com.jalvaren.help911.activity.HomeModeActions;
import com.jalvaren.help911.activity.LocationState;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.enums.EmergencyType;
import com.jalvaren.help911.model.AddressOrigination;
import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.model.Contact;
import com.jalvaren.help911.model.ContactSettings;
import com.jalvaren.help911.model.MedicalRecord;
import com.jalvaren.help911.model.Request;
import com.jalvaren.help911.model.RequestMetadata;
import com.jalvaren.help911.scan.QrCodeScanResult;
import com.jalvaren.help911.scan.ScannedLocationData;
import com.jalvaren.help911.util.Analytics;
import com.jalvaren.help911.util.BuildTextUtils;
import com.jalvaren.help911.util.IOUtils;
import com.jalvaren.help911.util.Logger;
import com.jalvaren.help911.util.NetworkUtils;
import com.jalvaren.help911.util.Utils;
import com.jalvaren.help911.util.geocoding.GeoCoderUtils;
import com.jalvaren.help911.util.http.HttpResponse;
import com.jalvaren.help911.util.http.HttpUtil;
import com.jalvaren.help911.util.location.LocationUtils;

import java.io.InputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TaskResult returned by doInBackground is always null; outcomes reach callers only through
 * postResult and OnReportTaskEndListener.
 */
public class ReportTask extends AsyncTask<Void, Void, TaskResult<Void>> {

    /**
     * Six decimal places with US symbols, so a coordinate always uses '.' as the decimal separator
     * whatever the device locale; for example 40.7127753 becomes "40.712775".
     */
    private static final DecimalFormat COORDINATE_FORMAT = new DecimalFormat("0.000000", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * Maximum age, 19 s, at which a location fix still counts as current in validateRequest and
     * populateGpsLocation.
     */
    private static final long LOCATION_VALIDITY_TIME = 19 * 1000;
    private static final String GPS_DISABLED = "GPS Disabled";
    private static final String UNKNOWN = "unknown";
    /**
     * Passed with RETRIES_COUNT to HttpUtil.executeNetworkRetries and also counted in
     * resolveTimeout, so changing either value changes the overall timeout budget.
     */
    public static final int SLEEP_INTERVAL_BETWEEN_REQUESTS = 20000;
    public static final int RETRIES_COUNT = 2;
    private OnReportTaskEndListener endListener;
    private Context context;
    private Request request;
    private ContactSettings contactSettings;
    private Help911Application application;
    private boolean spam;
    private String notes;
    private Handler handler;
    private long timeout;
    /**
     * Written by postResult from the request thread or from the timeout runnable; volatile makes
     * the latest value visible to callers of isFinished.
     */
    private volatile boolean finished;
    /**
     * Set to timeout only by the timeout runnable, and reset to null at the start of
     * doInBackground.
     */
    private OutcomeError outcomeError;
    private MedicalRecord medicalRecord;
    private Mode mode = Mode.RealNotHome;
    /**
     * Guarded by the synchronized claimResult, so that only one of the request thread and the
     * timeout runnable delivers a result.
     */
    private boolean resultPosted = false;
    /**
     * Shared by every ReportTask. start() sets it, finish() clears it and is called by postResult,
     * and isFinishedOrFailed reads it.
     */
    private static Long TIME_STARTED;
    /**
     * Placeholder built during field initialisation, while contactSettings and medicalRecord are
     * still null; postData replaces it with a populated snapshot before the request thread starts.
     */
    private TaskProgress taskProgress = new TaskProgress(null, null, mode, contactSettings, medicalRecord);

    /**
     * True when no report is marked as started, or once Utils.isTimePassed reports 20 s gone since
     * start(). A start that never reached finish() therefore stops counting after that window.
     */
    public static boolean isFinishedOrFailed() {
        return TIME_STARTED == null
                || Utils.isTimePassed(TIME_STARTED, 20 * 1000);
    }

    public static void start() {
        TIME_STARTED = System.currentTimeMillis();
    }

    public static void finish() {
        TIME_STARTED = null;
    }

    /**
     * Private, so instances come only from Builder.build. The medical record is loaded here on the
     * calling thread and reused for the JSON body.
     */
    private ReportTask(Context context, ContactSettings contactSettings, Request request, Mode mode, long timeout, Handler handler, Help911Application application) {
        this.context = context;
        this.contactSettings = contactSettings;
        this.request = request;
        this.mode = mode;
        this.handler = handler;
        this.timeout = timeout;
        this.application = application;
        medicalRecord = Datasource.loadMedicalRecord(context);
    }

    public boolean isFinished() {
        return finished;
    }

    public void setSpam(boolean spam) {
        this.spam = spam;
    }

    public boolean isSpam() {
        return spam;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Assembles caller, contacts, test and mac into one root object. Coordinates are read from the
     * request's own main address, while the address text comes from the mainAddress argument,
     * which doInBackground may have replaced with a geocoded address; missing text is sent as
     * "unknown".
     */
    private JSONObject buildRequestJson(AppAddress mainAddress, AppAddress home, ContactSettings contactSettings, MedicalRecord medicalRecord) throws JSONException {
        JSONObject root = new JSONObject();
        JSONObject requestObject = new JSONObject();
        requestObject.put("full_name", contactSettings.getFullName());
        requestObject.put("phone_from", contactSettings.getPhone().getSubmittedValue());
        requestObject.put("address", resolveAddressToReport(mainAddress));
        if (request.getMainAddress() != null && request.getMainAddress().getLocation() != null) {
            Location location = request.getMainAddress().getLocation();
            requestObject.put("lat", formatCoordinate(location.getLatitude()));
            requestObject.put("lng", formatCoordinate(location.getLongitude()));
        }
        // When an emergency type is set, it is sent as its enum name in lower case.
        if(request.getEmergencyType() != null) {
            requestObject.put("type", request.getEmergencyType().name().toLowerCase());
        }
        // Notes are built from whichever address this mode reports (main or home), then the
        // GPS-disabled marker is added; a blank result leaves the key out.
        String appendedNotes = appendGpsDisabledIfNeeded(resolveNotes(resolveReportedAddress(mainAddress, home)));
        if (Utils.isNotBlank(appendedNotes)) {
            requestObject.put("notes", appendedNotes);
        }
        appendHomeAddressToRequest(requestObject, home);
        // Contacts are trimmed to the max_contacts resource before they are written.
        appendContactDataToRequest(limitContacts(contactSettings.getEmergencyContacts()), root);
        medicalRecord.writeReportTaskParams(requestObject, context);
        // Modes without a method (PebbleWatch, RealHome, TestSend) are sent as "gps".
        // ScannedLocation sends "qr" unless the saved scan originated from NFC, in which case it
        // sends "nfc".
        if (mode.getMethod() != null) {
            requestObject.put("method", mode.getMethod());
            if (mode == Mode.ScannedLocation) {
                QrCodeScanResult qrCodeScanResult = Datasource.loadScannedLocation(context);
                if (qrCodeScanResult != null && qrCodeScanResult.getOrigination() == AddressOrigination.nfc) {
                    requestObject.put("method", "nfc");
                }
            }
        } else {
            requestObject.put("method", "gps");
        }
        root.put("caller", requestObject);
        // test and mac are placed on the root object next to caller and contacts, not inside
        // caller.
        addTestParam(root);
        addMacAddress(root);
        return root;
    }

    private void addMacAddress(JSONObject root) throws JSONException {
        String macAddress = request.getMacAddress();
        if (StringUtils.isNotBlank(macAddress)) {
            root.put("mac", macAddress);
        }
    }

    /**
     * Only ScannedLocation and SmartLocation mark disabled GPS. Notes "Kitchen" become "Kitchen",
     * a newline and "GPS Disabled", and blank notes become just "GPS Disabled".
     */
    private String appendGpsDisabledIfNeeded(String notes) {
        if (!request.isGpsEnabled()) {
            if (mode == Mode.ScannedLocation
                    || mode == Mode.SmartLocation) {
                return StringUtils.isBlank(notes) ? GPS_DISABLED : notes + "\n" + GPS_DISABLED;
            }
        }
        return notes;
    }

    /**
     * Falls back to "unknown" when there is no address, or when neither its full text nor its
     * assembled parts give a non-blank string.
     */
    private String resolveAddressToReport(AppAddress mainAddress) {
        if (mainAddress != null) {
            String reportedAddress = resolveLocation(mainAddress);
            if (Utils.isNotBlank(reportedAddress)) {
                return reportedAddress;
            }
        }
        return UNKNOWN;
    }

    /**
     * Runs populateGpsLocation first, so that a fresh GPS fix can supply or replace the main
     * address. Fails when there is still no main address, or, in real-location modes, when the
     * main address's fix is older than LOCATION_VALIDITY_TIME; other modes accept stored addresses
     * of any age.
     */
    private boolean validateRequest() {
        populateGpsLocation();
        if (!request.hasMainAddress()) {
            return false;
        }
        if (isRealLocationMode()
                && Utils.isTimePassedStrict(request.getMainAddress().getLocation().getTime(), LOCATION_VALIDITY_TIME)) {
            return false;
        }
        return true;
    }

    /**
     * A fix is used only if it is within LOCATION_VALIDITY_TIME. A fresh fix is stored as the
     * device GPS location sent as device_gps_*. In real-location modes it also becomes the main
     * address when there is none, or when its timestamp is later than the current main address's.
     */
    private void populateGpsLocation() {
        Location gpsLocation = Datasource.getLastGpsAccurateLocation(context);
        if (gpsLocation != null && !Utils.isTimePassedStrict(gpsLocation.getTime(), LOCATION_VALIDITY_TIME)) {
            request.setGpsLocation(gpsLocation);
            if (isRealLocationMode()
                    && (!request.hasMainAddress()
                    || request.hasMainAddress()
                    && request.getMainAddress().getLocation().getTime() < gpsLocation.getTime())) {
                request.setMainAddress(new AppAddress(gpsLocation));
            }
        }
    }

    /**
     * Modes whose main address is the device's live position; a null mode counts as one too.
     */
    private boolean isRealLocationMode() {
        return mode == Mode.RealNotHome
                || mode == Mode.WalkSafely
                || mode == Mode.PebbleWatch
                || mode == null;
    }

    /**
     * An explicit test flag on the request takes precedence. Otherwise only TestSend, the one mode
     * built with test set to true, sends true.
     */
    private void addTestParam(JSONObject root) throws JSONException {
        if (request.getTest() != null) {
            root.put("test", request.getTest());
        } else if (mode.isTest()) {
            root.put("test", true);
        } else {
            root.put("test", false);
        }
    }

    private String formatCoordinate(double coordinate) {
        return COORDINATE_FORMAT.format(coordinate);
    }

    /**
     * Returns a subList view of the first max_contacts entries; a null, empty or short list is
     * returned as is. With 7 contacts and a limit of 5, contacts 1 to 5 are sent.
     */
    private List<Contact> limitContacts(List<Contact> emergencyContacts) {
        int maxContacts = context.getResources().getInteger(R.integer.max_contacts);
        if (!Utils.isEmpty(emergencyContacts) && emergencyContacts.size() > maxContacts) {
            return emergencyContacts.subList(0, maxContacts);
        }
        return emergencyContacts;
    }

    /**
     * The home address is reported only for RealHome and TestSend (and for a null mode); every
     * location-based mode reports the main address.
     */
    private AppAddress resolveReportedAddress(AppAddress mainAddress, AppAddress homeAddress) {
        if (mode == Mode.RealNotHome || mode == Mode.SmartLocation
                || mode == Mode.WalkSafely || mode == Mode.PebbleWatch
                || mode == Mode.ScannedLocation) {
            return mainAddress;
        } else {
            return homeAddress;
        }
    }

    /**
     * Home fields are written only when a home address exists, and each only when it has a value.
     * The device GPS fields come from populateGpsLocation and do not depend on the home address.
     */
    private void appendHomeAddressToRequest(JSONObject requestObject, AppAddress homeAddress) throws JSONException {
        if (homeAddress != null) {
            if (homeAddress.hasLocation()) {
                requestObject.put("home_lat", formatCoordinate(homeAddress.getLocation().getLatitude()));
                requestObject.put("home_lng", formatCoordinate(homeAddress.getLocation().getLongitude()));
            }
            String addressFull = resolveLocation(homeAddress);
            if (Utils.isNotBlank(addressFull)) {
                requestObject.put("home_address", addressFull);
            }
            if (StringUtils.isNotBlank(homeAddress.getNotes())) {
                requestObject.put("home_notes", homeAddress.getNotes());
            }
        }
        Location location = request.getGpsLocation();
        if (location != null) {
            requestObject.put("device_gps_lat", formatCoordinate(location.getLatitude()));
            requestObject.put("device_gps_lng", formatCoordinate(location.getLongitude()));
            if (location.hasAltitude()) {
                // Altitude uses the same six-decimal pattern as the coordinates.
                requestObject.put("device_gps_alt", formatCoordinate(location.getAltitude()));
            }
        }
    }

    /**
     * Always writes a contacts array, which is empty when there are no contacts.
     */
    private void appendContactDataToRequest(List<Contact> emergencyContactsSubList, JSONObject root) throws JSONException {
        JSONArray contactsJsonArray = new JSONArray();
        if (Utils.isNonBlank(emergencyContactsSubList)) {
            // When the 24-hour send limit is reached, SMS is off for every contact, unless the
            // request carries an explicit sms value; that value overrides both the limit and the
            // configuration for all contacts.
            boolean spamLimitReached = isSpamLimitIn24HoursReached();
            // The first contact passes true as the default to isSendSmsInReport and later contacts
            // pass false, so when nothing is configured a contact's SMS setting depends on its
            // position.
            boolean smsEnabledByDefault = true;
            for (Contact contact : emergencyContactsSubList) {
                JSONObject contactJson = new JSONObject();
                contactJson.put("name", contact.getName());
                contactJson.put("phone", contact.getPhoneNumber() == null ? null : contact.getPhoneNumber().getSubmittedValue());
                contactJson.put("relationship", contact.getRelationship());
                contactJson.put("email", contact.getEmail());
                boolean smsEnabled = !spamLimitReached && ConfigurationFactory.get(context).isSendSmsInReport(smsEnabledByDefault);
                if (request.getSms() != null) {
                    smsEnabled = request.getSms();
                }
                contactJson.put("sms", smsEnabled);
                // Putting at the current length appends, which keeps the contacts in list order.
                contactsJsonArray.put(contactsJsonArray.length(), contactJson);
                smsEnabledByDefault = false;
            }
        }
        root.put("contacts", contactsJsonArray);
    }

    /**
     * Test sends and real alerts are counted against separate stored limits.
     */
    private boolean isSpamLimitIn24HoursReached() {
        if (mode == Mode.TestSend) {
            return Datasource.isReportTestSendLimitReached(context);
        } else {
            return Datasource.isReportSendAlertLimitReached(context);
        }
    }

    /**
     * Prefers the stored full address; otherwise it assembles one from the address parts through
     * Utils.appendAddress.
     */
    private String resolveLocation(AppAddress address) {
        String str;
        if (Utils.isNotBlank(address.getFullAddress())) {
            str = address.getFullAddress();
        } else {
            StringBuilder b = new StringBuilder();
            Utils.appendAddress(address, b, false, false);
            str = b.toString();
        }
        return str;
    }

    /**
     * Starts from the user's notes if they are non-blank, and from the mode's fixed notes
     * otherwise. Only SmartLocation, RealHome and ScannedLocation append address data. For
     * example, RealHome with no user notes, a request originating in SmartLocation and address
     * notes "Gate code" gives "Home - Wifi Location - Gate code".
     */
    private String resolveNotes(AppAddress address) {
        String mergedNotes = mode.getNotes();
        if (StringUtils.isNotBlank(notes)) {
            mergedNotes = notes;
        }
        if (mode == Mode.SmartLocation
                || mode == Mode.RealHome
                || mode == Mode.ScannedLocation) {
            if (address == null) {
                return mergedNotes;
            }
            if (mode == Mode.ScannedLocation) {
                // ScannedLocation has no fixed notes, so blank merged notes start from an empty
                // string instead of a separator.
                mergedNotes = Utils.isBlank(mergedNotes) ? "" : mergedNotes + " - ";
                if (Utils.isNotBlank(address.getNotes())) {
                    mergedNotes += address.getNotes();
                }
                ScannedLocationData scannedLocationData = address.scannedLocationData();
                if (scannedLocationData != null) {
                    // When the address carries scan data, BuildTextUtils combines the merged notes
                    // and that data into the notes that are sent.
                    return BuildTextUtils.buildScannedLocationForApi(mergedNotes, scannedLocationData);
                }
                return mergedNotes;
            } else {
                // The originating mode's notes are added only when the request was started from a
                // different mode than this task's.
                if (request.getOrigination().getMode() != null
                        && request.getOrigination().getMode() != mode) {
                    mergedNotes += " - " + request.getOrigination().getMode().getNotes();
                }
                return StringUtils.isBlank(address.getNotes()) ? mergedNotes : mergedNotes + " - " + address.getNotes();
            }
        }
        return mergedNotes;
    }

    /**
     * Each early stop reports through postResult and returns null. The result of the submission
     * itself arrives later, from RequestThread or from the timeout runnable. Only TestSend skips
     * the post-count limit.
     */
    @Override
    protected TaskResult<Void> doInBackground(Void... voids) {
        // Reset before any path can call postResult.
        finished = false;
        outcomeError = null;
        resultPosted = false;
        if (!mode.isTest() && Datasource.isReportPostLimitReached(context)) {
            postResult(PostResult.limitReached());
            return null;
        }

        if (!validateRequest()) {
            postResult(PostResult.error());
            return null;
        }

        AppAddress mainAddress = request.getMainAddress();
        AppAddress home = request.getHomeAddress();
        // Only a main address without address text is geocoded; if geocoding yields null, the
        // original address is kept.
        if (mainAddress != null && mainAddress.hasNoAddress()) {
            AppAddress geoCoded = geoCode(mainAddress);
            if (geoCoded != null) {
                mainAddress = geoCoded;
            }
        }
        postData(mainAddress, home);

        return null;
    }

    /**
     * Starts the request thread, then schedules the timeout on the handler. Whichever reaches
     * postResult first is delivered, and claimResult drops the other's result.
     */
    private void postData(AppAddress mainAddress, AppAddress home) {

        final RequestThread requestThread = new RequestThread(mainAddress, home);
        resultPosted = false;
        // Fresh snapshot for this submission. The request thread fills it in, and it is attached
        // to analytics reports on timeout or error.
        taskProgress = new TaskProgress(mainAddress, home, mode, contactSettings, medicalRecord);
        taskProgress.threadScheduledAt = System.currentTimeMillis();
        requestThread.start();
        // Timeout guard: interrupts the thread, marks the outcome as a timeout and posts a
        // connection-timeout error. When the request thread claims the result first, its
        // postResult removes this runnable from the handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    requestThread.interrupt();
                } catch (Exception e) {
                    Logger.e("ReportTask", "Report task Interrupted", e);
                }
                taskProgress.interruptedAt = System.currentTimeMillis();
                outcomeError = OutcomeError.timeout;
                if (Analytics.shouldSubmitReportTaskErrors(context)) {
                    Analytics.reportHandledException(new RuntimeException("Stopped report submission due to timeout. " +
                            "Task progress: " + taskProgress));
                }
                postResult(PostResult.error(true));
            }
        }, resolveTimeout());
    }

    /**
     * Overall budget of three request timeouts, RETRIES_COUNT sleeps and 50 ms of slack. With a
     * timeout of 10 000 ms: 30 000 + 2 × 20 000 + 50 = 70 050 ms.
     */
    private long resolveTimeout() {
        return ((timeout * 3) + (RETRIES_COUNT * SLEEP_INTERVAL_BETWEEN_REQUESTS) + 50);
    }

    private static String getReportRequestUrl(Context context) {
        return context.getString(R.string.app_base_url) + "/api/v1/contact/";
    }

    /**
     * Returns null when there is no coordinate or when GeoCoderUtils throws; the exception is
     * discarded.
     */
    private AppAddress geoCode(AppAddress mainAddress) {
        if (mainAddress.getLocation() == null) {
            return null;
        }
        try {
            return GeoCoderUtils.getLocationAddress(context, application, mainAddress.getLocation());
        } catch (Exception e) {
        }
        return null;
    }

    public void setOnReportTaskEndListener(OnReportTaskEndListener endListener) {
        this.endListener = endListener;
    }

    /**
     * Every call clears the shared started flag and marks the task finished, even a losing one.
     * Only the first caller through claimResult cancels pending handler work and posts the outcome
     * to the handler's thread.
     */
    private void postResult(final PostResult result) {
        finish();
        finished = true;
        if (claimResult()) {
            // Removes every pending callback and message on this handler, including the timeout
            // runnable.
            handler.removeCallbacksAndMessages(null);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (endListener != null) {
                        endListener.onReportTaskEnd(result, request, ReportTask.this);
                    }
                    // On success a chime plays if auditory confirmation is enabled. The player
                    // releases itself when playback completes, and any failure is only logged and
                    // optionally reported.
                    if (result.success) {
                        try {
                            if (Datasource.isAuditoryConfirmationEnabled(context)) {
                                MediaPlayer mp = MediaPlayer.create(context, R.raw.chime);
                                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        try {
                                            mp.release();
                                        } catch (Exception e) {
                                            Log.e("PlayConfirmation", "Failed to release media player", e);
                                            if (Analytics.shouldSubmitReportTaskErrors(context)) {
                                                Analytics.reportHandledException(e);
                                            }
                                        }
                                    }

                                });
                                mp.start();
                            }
                        } catch (Exception e) {
                            Log.e("PlayConfirmation", "Failed to play confirmation sound", e);
                            if (Analytics.shouldSubmitReportTaskErrors(context)) {
                                Analytics.reportHandledException(e);
                            }
                        }
                    }
                }
            });
        }
    }


    /**
     * Synchronized test-and-set: only the first caller gets true, and later callers get false
     * until doInBackground or postData resets resultPosted.
     */
    private synchronized boolean claimResult() {
        if (resultPosted) {
            return false;
        }
        resultPosted = true;
        return true;
    }

    public OutcomeError getOutcomeError() {
        return outcomeError;
    }

    /**
     * The only outcome recorded so far, read through getOutcomeError after the task ends.
     */
    public enum OutcomeError {
        timeout
    }

    /**
     * Called on the handler's thread with the outcome, the request that was built and the task
     * itself.
     */
    public interface OnReportTaskEndListener {

        void onReportTaskEnd(PostResult result, Request request, ReportTask reportTask);

    }

    /**
     * notes is the default note text for the mode, and method is the caller method value, where
     * null is sent as "gps". Only TestSend is a test mode.
     */
    public enum Mode {

        RealNotHome("GPS", "gps"),
        PebbleWatch("Pebble Watch", null),
        RealHome("Home", null),
        SmartLocation("Wifi Location", "wifi"),
        ScannedLocation(null, "qr"),
        TestSend("Test Send", true, null),
        WalkSafely("Walk Safely", "gps");

        private final String notes;
        private final boolean test;
        private String method;

        Mode(String notes, String method) {
            this(notes, false, method);
        }

        Mode(String notes, boolean test, String method) {
            this.notes = notes;
            this.test = test;
            this.method = method;
        }

        public String getMethod() {
            return method;
        }

        public String getNotes() {
            return notes;
        }

        public boolean isTest() {
            return test;
        }

        /**
         * Maps the four matching home-screen modes; any other value, including null, becomes
         * RealNotHome.
         */
        public static Mode fromHomeMode(HomeModeActions.Mode homeMode) {
            if (homeMode == HomeModeActions.Mode.ScannedLocation) {
                return Mode.ScannedLocation;
            }
            if (homeMode == HomeModeActions.Mode.SmartLocation) {
                return Mode.SmartLocation;
            }
            if (homeMode == HomeModeActions.Mode.AtHome) {
                return Mode.RealHome;
            }
            if (homeMode == HomeModeActions.Mode.WalkSafely) {
                return Mode.WalkSafely;
            }
            return Mode.RealNotHome;
        }
    }

    /**
     * Outcome handed to the listener. Errors come in three kinds: limitReached when the post limit
     * was hit before sending; connectionTimeoutError when the timeout runnable fired; and a plain
     * error for validation failures, non-2xx responses and exceptions.
     */
    public static class PostResult {

        private String result;
        private boolean connectionTimeoutError;
        private boolean success;
        private boolean limitReached;
        private AppAddress address;

        public static PostResult error() {
            PostResult postResult = new PostResult(null, null);
            postResult.success = false;
            return postResult;
        }

        public static PostResult limitReached() {
            PostResult result = PostResult.error();
            result.limitReached = true;
            return result;
        }

        public static PostResult error(boolean connectionTimeoutError) {
            PostResult postResult = error();
            postResult.connectionTimeoutError = connectionTimeoutError;
            return postResult;
        }

        /**
         * result is the raw response body, and address is the address actually reported (main or
         * home).
         */
        public static PostResult success(String result, AppAddress address) {
            PostResult postResult = new PostResult(result, address);
            postResult.success = true;
            return postResult;
        }

        public PostResult(String result, AppAddress address) {
            this.result = result;
            this.address = address;
        }

        public String getResult() {
            return result;
        }

        public AppAddress getAddress() {
            return address;
        }

        public boolean isConnectionTimeoutError() {
            return connectionTimeoutError;
        }

        public boolean isSuccess() {
            return success;
        }

        public boolean isLimitReached() {
            return limitReached;
        }
    }

    /**
     * Diagnostic snapshot written by the request thread and the timeout runnable and printed in
     * analytics reports; it has no effect on the outcome.
     */
    private static class TaskProgress {

        private AppAddress mainAddress;
        private AppAddress homeAddress;
        private Mode mode;
        private AppAddress reportedAddress;
        private ContactSettings contactSettings;
        private MedicalRecord medicalRecord;
        private boolean threadStarted;
        private Long threadStartedAt;
        private Long threadScheduledAt;
        private String requestBody;
        private Integer responseCode;
        public String responseBody;
        public Long interruptedAt;

        TaskProgress(AppAddress mainAddress, AppAddress homeAddress, Mode mode, ContactSettings contactSettings,
                     MedicalRecord medicalRecord) {
            this.mainAddress = mainAddress;
            this.homeAddress = homeAddress;
            this.mode = mode;
            this.contactSettings = contactSettings;
            this.medicalRecord = medicalRecord;
        }

        @Override
        public String toString() {
            return "TaskProgress{" +
                    "threadStarted=" + threadStarted +
                    ", mainAddress=" + mainAddress +
                    ", homeAddress=" + homeAddress +
                    ", mode=" + mode +
                    ", reportedAddress=" + reportedAddress +
                    ", contactSettings=" + contactSettings +
                    ", medicalRecord=" + medicalRecord +
                    ", threadStartedAt=" + threadStartedAt +
                    ", threadScheduledAt=" + threadScheduledAt +
                    ", requestBody='" + requestBody + '\'' +
                    ", responseCode=" + responseCode +
                    ", responseBody='" + responseBody + '\'' +
                    ", interruptedAt=" + interruptedAt +
                    '}';
        }
    }

    /**
     * Implements Serializable. After deserialization the transient context, listener, application
     * and handler are null until context(), application(), handler() and reportTaskEndListener()
     * set them again, while the listener factory, an enum, is kept.
     */
    public static class Builder implements Serializable {

        private ContactSettings contactSettings;
        private Request request;
        private EmergencyType emergencyType;
        private AppAddress mainAddress;
        private AppAddress reportedAddress;
        private AppAddress fallbackAddress;
        private AppAddress homeAddress;
        private Mode reportTaskMode;
        private Boolean test;
        private HomeModeActions.Mode mode;
        private HomeModeActions.Mode homeMode;
        private ReportEndTaskListenerFactory reportEndTaskListenerFactory;
        private String notes;
        private Boolean spam;
        private Long time = null;
        private transient Context context;
        private Boolean sms;
        private transient OnReportTaskEndListener onReportTaskEndListener;

        private transient Help911Application application;
        private transient Handler handler;
        private long timeout;
        /**
         * Defaults to true, so the GPS-disabled note is added only when a caller sets false.
         */
        private boolean gpsEnabled = true;
        private String emergencyNumber;

        public Builder(ContactSettings contactSettings, Mode reportTaskMode, long timeout, Handler handler,
                       Context context, Help911Application application) {
            this.timeout = timeout;
            this.handler = handler;
            this.reportTaskMode = reportTaskMode;
            this.contactSettings = contactSettings;
            this.context = context;
            this.application = application;
        }

        public Builder notes(String notes) {
            this.notes = notes;
            return this;
        }

        public Builder request(Request request) {
            this.request = request;
            return this;
        }

        public Builder spam(boolean spam) {
            this.spam = spam;
            return this;
        }

        public Builder homeMode(HomeModeActions.Mode mode) {
            this.homeMode = mode;
            return this;
        }

        public Builder emergencyType(EmergencyType emergencyType) {
            this.emergencyType = emergencyType;
            return this;
        }

        public Builder fallbackAddress(AppAddress fallbackAddress) {
            this.fallbackAddress = fallbackAddress;
            return this;
        }

        public Builder mainAddress(AppAddress mainAddress) {
            this.mainAddress = mainAddress;
            return this;
        }

        public Builder reportedAddress(AppAddress reportedAddress) {
            this.reportedAddress = reportedAddress;
            return this;
        }

        public Builder reportTaskEndListener(OnReportTaskEndListener onReportTaskEndListener) {
            this.onReportTaskEndListener = onReportTaskEndListener;
            return this;
        }

        public Builder reportTaskListenerExecutorFactory(ReportEndTaskListenerFactory reportEndTaskListenerFactory) {
            this.reportEndTaskListenerFactory = reportEndTaskListenerFactory;
            return this;
        }

        public Builder sms(Boolean sms) {
            this.sms = sms;
            return this;
        }

        public Builder test(Boolean test) {
            this.test = test;
            return this;
        }

        public Builder gpsEnabled(boolean gpsEnabled) {
            this.gpsEnabled = gpsEnabled;
            return this;
        }

        /**
         * Loads the stored home-screen mode on first use and caches it in homeMode.
         */
        private HomeModeActions.Mode getHomeScreenMode() {
            if (homeMode == null) {
                homeMode = Datasource.loadHomeScreenMode(context);
            }
            return homeMode;
        }

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder application(Help911Application application) {
            this.application = application;
            return this;
        }

        public Builder handler(Handler handler) {
            this.handler = handler;
            return this;
        }

        /**
         * Fixes the home-screen mode, main address and home address now, so that build uses these
         * stored values instead of resolving them at build time.
         */
        public Builder save() {
            Context context = this.context;
            mode = getHomeScreenMode();
            mainAddress = resolveMainLocationToReport(mode, reportedAddress, fallbackAddress, context);
            homeAddress = resolveHomeAddress(context);
            return this;
        }

        public Builder time(long time) {
            this.time = time;
            return this;
        }

        public AppAddress getMainAddress() {
            return mainAddress;
        }

        public Builder emergencyNumber(String emergencyNumber) {
            this.emergencyNumber = emergencyNumber;
            return this;
        }

        /**
         * Order of preference: an explicit reported address; for ScannedLocation, the saved scan's
         * address, or null with no further fallback; for SmartLocation, the smart location if it
         * has a coordinate; then the last stored location state's address; finally
         * fallbackAddress.
         */
        public static AppAddress resolveMainLocationToReport(HomeModeActions.Mode mode, AppAddress reportedAddress, AppAddress fallbackAddress, Context context) {
            if (reportedAddress != null) {
                return reportedAddress;
            }
            if (mode == HomeModeActions.Mode.ScannedLocation) {
                QrCodeScanResult scanResult = Datasource.loadScannedLocation(context);
                return scanResult == null ? null : scanResult.getAddress();
            } else if (mode == HomeModeActions.Mode.SmartLocation) {
                AppAddress address = LocationUtils.resolveSmartLocation(context);
                if (address != null && address.hasLocation()) {
                    return address;
                }
            }
            LocationState locationState = Datasource.getLastLocationState(context);
            if (locationState != null && locationState.getAddress() != null) {
                return locationState.getAddress();
            }
            return fallbackAddress;
        }

        /**
         * Returns null when the contact settings lack a phone or a non-blank full name, so callers
         * must check the result. The task receives the application context, and reportTaskMode,
         * not the home-screen mode, decides how the report is built.
         */
        public ReportTask build() {
            if (!hasContactData()) {
                return null;
            }
            Request request = resolveRequest();
            ReportTask task = new ReportTask(context.getApplicationContext(), contactSettings, request, reportTaskMode, timeout, handler, application);
            task.setNotes(notes);
            if (spam != null) {
                task.setSpam(spam);
            }
            // A listener set explicitly takes precedence over the factory.
            if (onReportTaskEndListener != null) {
                task.setOnReportTaskEndListener(onReportTaskEndListener);
            } else if (reportEndTaskListenerFactory != null) {
                task.setOnReportTaskEndListener(reportEndTaskListenerFactory.create(context, task));
            }
            return task;
        }

        /**
         * A request supplied through request() is used unchanged, so emergencyType, sms, test,
         * time, emergencyNumber and gpsEnabled set on the builder are ignored. Otherwise the
         * values fixed by save() are used, and anything still null is resolved here.
         */
        private Request resolveRequest() {
            Request request;
            if (this.request != null) {
                request = this.request;
            } else {
                request = new Request(new RequestMetadata());
                HomeModeActions.Mode mode = this.mode;
                if (mode == null) {
                    mode = getHomeScreenMode();
                }
                AppAddress mainAddress = this.mainAddress;
                if (mainAddress == null) {
                    mainAddress = resolveMainLocationToReport(mode, reportedAddress, fallbackAddress, context);
                }
                AppAddress home = this.homeAddress;
                if (home == null) {
                    home = resolveHomeAddress(context);
                }

                request.setHomeAddress(home);
                request.setMainAddress(mainAddress);
                request.setEmergencyType(emergencyType);
                request.setSms(sms);
                request.setTest(test);
                request.setTime(time);
                request.setEmergencyNumber(emergencyNumber);
                request.setGpsEnabled(gpsEnabled);
                // The current Wi-Fi router identifier is sent as mac when it is non-blank.
                request.setMacAddress(NetworkUtils.getCurrentWifiRouterId(context));
            }
            return request;
        }

        public static AppAddress resolveHomeAddress(Context context) {
            return Datasource.loadHomeAddress(context);
        }

        private boolean hasContactData() {
            return contactSettings.getPhone() != null && Utils.isNotBlank(contactSettings.getFullName());
        }

        public HomeModeActions.Mode getMode() {
            return mode;
        }
    }

    /**
     * The builder stores this enum constant instead of a transient listener; create builds the
     * listener once the task and its request exist.
     */
    public enum ReportEndTaskListenerFactory {
        POST_NOTIFICATION;

        public OnReportTaskEndListener create(Context context, ReportTask task) {
            if (this == POST_NOTIFICATION) {
                // The notification listener receives the emergency number from the task's request.
                return new PostNotificationReportTaskEndListener(task.request.getEmergencyNumber(), context);
            }
            return null;
        }
    }

    /**
     * Inner thread that does the network work. It shares taskProgress and the task's fields with
     * the timeout runnable and ends by calling postResult with its outcome.
     */
    private class RequestThread extends Thread {

        private AppAddress mainAddress;
        private AppAddress homeAddress;

        public RequestThread(AppAddress mainAddress, AppAddress homeAddress) {
            this.mainAddress = mainAddress;
            this.homeAddress = homeAddress;
        }

        @Override
        public void run() {
            taskProgress.threadStarted = true;
            taskProgress.threadStartedAt = System.currentTimeMillis();
            postResult(submitRequest());
        }

        /**
         * Builds the JSON once and sends the same body on every call of the callable by
         * HttpUtil.executeNetworkRetries. Any exception, from building or from sending, is
         * reported with the task progress and becomes a plain error.
         */
        private PostResult submitRequest() {
            try {
                final AppAddress reportedAddress = resolveReportedAddress(mainAddress, homeAddress);
                taskProgress.reportedAddress = reportedAddress;
                final JSONObject requestBody = buildRequestJson(mainAddress, homeAddress, contactSettings, medicalRecord);
                final String requestBodyStr = requestBody.toString();
                taskProgress.requestBody = requestBodyStr;
                PostResult postResult = HttpUtil.executeNetworkRetries(new Callable<PostResult>() {
                    @Override
                    public PostResult call() throws Exception {
                        InputStream responseStream = null;
                        HttpResponse response = null;
                        try {
                            // Response code and body are recorded in taskProgress before the
                            // status check, so failure reports include them.
                            response = HttpUtil.doPost(getReportRequestUrl(context), requestBodyStr,
                                    "application/json",
                                    context);
                            int statusCode = response.getStatusCode();
                            taskProgress.responseCode = statusCode;
                            responseStream = response.getResponseStream();
                            final String result = IOUtils.toString(responseStream);
                            taskProgress.responseBody = result;

                            // Any HTTP 2xx status counts as success.
                            if (statusCode < 200
                                    || statusCode >= 300) {
                                final String errorMessage = "Failed to send report - error-code=" + statusCode
                                        + "\n request: " + requestBody + ", response: " + result;
                                if (Analytics.shouldSubmitReportTaskErrors(context)) {
                                    Analytics.reportHandledException(new RuntimeException(errorMessage));
                                }
                                Logger.error("PotholeAlert", errorMessage);
                                // A non-2xx response returns an error instead of throwing.
                                return PostResult.error(false);
                            }
                            // Only a successful post is recorded, with the number of contacts
                            // actually sent after the max_contacts limit and whether it was a
                            // test.
                            Datasource.savePostEvent(limitContacts(contactSettings.getEmergencyContacts()).size(),
                                    mode.isTest(),
                                    context);
                            return PostResult.success(result, reportedAddress);
                        } finally {
                            // Stream and response are closed whether the attempt succeeds, fails
                            // or throws.
                            IOUtils.closeQuietly(responseStream);
                            if (response != null) {
                                response.close();
                            }
                        }
                    }
                }, RETRIES_COUNT, SLEEP_INTERVAL_BETWEEN_REQUESTS);
                return postResult;
            } catch (Exception e) {
                if (Analytics.shouldSubmitReportTaskErrors(context)) {
                    Analytics.reportHandledException(new RuntimeException("Failed to send a report, task progress: " +
                            taskProgress, e));
                }
                Log.e("PotholeAlert", "Error sending report", e);
            }
            return PostResult.error();
        }
    }
}

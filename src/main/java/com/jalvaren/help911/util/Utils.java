package com.jalvaren.help911.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.countrypicker.CountryListAdapter;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.i18n.phonenumbers.Phonenumber;
import com.jalvaren.help911.Emergency;
import com.jalvaren.help911.Help911Application;
import com.jalvaren.help911.activity.PdfViewActivity;
import com.jalvaren.help911.activity.WebViewActivity;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.lite.LiteUtils;
import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.model.ContactSettings;
import com.jalvaren.help911.protocol.ConnectionTimeoutException;
import com.jalvaren.help911.protocol.NoNetworkConnectionException;
import com.jalvaren.help911.service.CountryEmergencyInfo;
import com.jalvaren.help911.ui.ToastExpander;
import com.jalvaren.help911.util.geocoding.GeoCoderUtils;
import com.jalvaren.help911.util.geocoding.GeocodingExcception;
import com.jalvaren.help911.util.location.LocationUtils;
import com.jalvaren.help911.util.location.MyLocationManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Static helpers shared by the whole app: text and JSON checks, address text, units and time,
 * toasts and dialogs, starting other apps (dialer, SMS, e-mail, browser, settings, store) and
 * the app's own web and PDF screens, the PIN check, and location and geocoding shortcuts.
 */
public class Utils {

    private static final String PRO_PACKAGE_NAME = "com.jalvaren.help911.pro";
    private static final String PLAY_STORE_PACKAGE_NAME = "com.android.vending";
    private static final String SKYPE_PACKAGE_NAME = "com.skype.raider";
    private static final String DEFAULT_EMERGENCY_NUMBER = "911";
    /**
     * How long the address stays on screen over the dialer, so it can be read out.
     */
    private static final long ADDRESS_TOAST_DURATION = 30 * Constants.SECOND;

    /**
     * "State name:abbreviation" pairs per country code, for the country codes that use them.
     */
    private static final Map<String, String> STATE_TABLES = new HashMap<String, String>();
    static {
        STATE_TABLES.put("US", "Alabama:AL,Alaska:AK,Arizona:AZ,Arkansas:AR,California:CA,Colorado:CO,Connecticut:CT,"
                + "Delaware:DE,District of Columbia:DC,Florida:FL,Georgia:GA,Hawaii:HI,Idaho:ID,Illinois:IL,Indiana:IN,"
                + "Iowa:IA,Kansas:KS,Kentucky:KY,Louisiana:LA,Maine:ME,Maryland:MD,Massachusetts:MA,Michigan:MI,"
                + "Minnesota:MN,Mississippi:MS,Missouri:MO,Montana:MT,Nebraska:NE,Nevada:NV,New Hampshire:NH,"
                + "New Jersey:NJ,New Mexico:NM,New York:NY,North Carolina:NC,North Dakota:ND,Ohio:OH,Oklahoma:OK,"
                + "Oregon:OR,Pennsylvania:PA,Puerto Rico:PR,Rhode Island:RI,South Carolina:SC,South Dakota:SD,"
                + "Tennessee:TN,Texas:TX,Utah:UT,Vermont:VT,Virginia:VA,Washington:WA,West Virginia:WV,"
                + "Wisconsin:WI,Wyoming:WY");
        STATE_TABLES.put("CA", "Alberta:AB,British Columbia:BC,Manitoba:MB,New Brunswick:NB,"
                + "Newfoundland and Labrador:NL,Northwest Territories:NT,Nova Scotia:NS,Nunavut:NU,Ontario:ON,"
                + "Prince Edward Island:PE,Quebec:QC,Saskatchewan:SK,Yukon:YT");
    }

    private static final Gson OBJECT_MAPPER = new GsonBuilder()
            .registerTypeAdapter(String.class, new FilterEmptyStringsTypeAdapter())
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    return f.getAnnotation(Exclude.class) != null;
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            })
            .create();

    /**
     * Told how a PIN check ended: passed (or no PIN set), the PIN and personal data were cleared
     * after the secret question was answered, or the user gave up.
     */
    public interface AuthenticationCallback {
        void onSuccess();

        void onCleared();

        void onCancel();
    }

    /**
     * Whether the dialer was opened, and the address toast shown over it (null when none).
     */
    public static class CallResult {
        private final boolean called;
        private final Toast toast;

        CallResult(boolean called, Toast toast) {
            this.called = called;
            this.toast = toast;
        }

        public boolean isCalled() {
            return called;
        }

        public Toast getToast() {
            return toast;
        }
    }

    // ---------------------------------------------------------------- text, collections, JSON

    public static boolean isBlank(String s) {
        return StringUtils.isBlank(s);
    }

    public static boolean isNotBlank(String s) {
        return StringUtils.isNotBlank(s);
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNonBlank(Collection<?> c) {
        return !isEmpty(c);
    }

    public static String join(Collection<String> parts, String separator) {
        return TextUtils.join(separator, parts);
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String encodeUrlParam(String value) {
        try {
            return URLEncoder.encode(value, Constants.CHAR_ENCODING_UTF8);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decodeUrl(String value) {
        try {
            return URLDecoder.decode(value, Constants.CHAR_ENCODING_UTF8);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A web link as a Uri, "http://" added when it has no scheme; null when blank or not a web
     * address.
     */
    public static Uri extractValidLink(String link) {
        if (isBlank(link)) {
            return null;
        }
        String url = link.trim();
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        return Patterns.WEB_URL.matcher(url).matches() ? Uri.parse(url) : null;
    }

    public static String exceptionStackTrace(Throwable e) {
        return Log.getStackTraceString(e);
    }

    /**
     * The string under key, or null when the key is missing or JSON null.
     */
    public static String getOptionalString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    public static boolean getOptionalBoolean(JSONObject json, String key, boolean defaultValue) {
        return json.optBoolean(key, defaultValue);
    }

    /**
     * The enum constant named under key, or defaultValue when missing or unknown.
     */
    public static <E extends Enum<E>> E getOptionalEnum(JSONObject json, String key, E defaultValue, Class<E> type) {
        String name = getOptionalString(json, key);
        if (name == null) {
            return defaultValue;
        }
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /**
     * Gson that leaves out @Exclude fields and empty strings.
     */
    public static Gson objectMapper() {
        return OBJECT_MAPPER;
    }

    // ---------------------------------------------------------------- numbers, units, time

    public static double round(double value, int places) {
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    public static double metersToFeet(double meters) {
        return meters / 0.3048;
    }

    public static double yardsToMeters(int yards) {
        return yards * 0.9144;
    }

    public static float dipToPixels(float dip, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    /**
     * True once at least period ms have passed since start.
     */
    public static boolean isTimePassed(long start, long period) {
        return System.currentTimeMillis() - start >= period;
    }

    /**
     * True once more than period ms have passed since start.
     */
    public static boolean isTimePassedStrict(long start, long period) {
        return System.currentTimeMillis() - start > period;
    }

    public static long timePassedSinceMomentInSeconds(long moment) {
        return (System.currentTimeMillis() - moment) / Constants.SECOND;
    }

    /**
     * Wait time as text, rounded up to whole minutes, e.g. "2 hrs 5 mins" (plurals hrs and mins,
     * each given its count).
     */
    public static String remainingTimeToWait(long millis, Context context) {
        long totalMinutes = (millis + Constants.MINUTE - 1) / Constants.MINUTE;
        int hours = (int) (totalMinutes / 60);
        int minutes = (int) (totalMinutes % 60);
        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(context.getResources().getQuantityString(R.plurals.hrs, hours, hours));
        }
        if (minutes > 0 || hours == 0) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(context.getResources().getQuantityString(R.plurals.mins, minutes, minutes));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- locations

    public static LatLng toLatLng(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    public static LatLng toGeoPoint(Location location) {
        return toLatLng(location);
    }

    /**
     * A Location for the point, timed now.
     */
    public static Location toLocation(LatLng point) {
        return LocationUtils.toLocation(point.latitude, point.longitude, System.currentTimeMillis());
    }

    public static float getDistanceBetween(Location a, Location b) {
        return a.distanceTo(b);
    }

    /**
     * One-line description of a fix for logs.
     */
    public static String describeLocation(Location location, Context context) {
        if (location == null) {
            return "null";
        }
        return String.format(Locale.ENGLISH, "[%s %.6f,%.6f acc=%.1f age=%ds]", location.getProvider(),
                location.getLatitude(), location.getLongitude(), location.getAccuracy(),
                timePassedSinceMomentInSeconds(location.getTime()));
    }

    /**
     * bool location_test_mode.
     */
    public static boolean isLocationTestMode() {
        return Help911Application.getInstance().getResources().getBoolean(R.bool.location_test_mode);
    }

    /**
     * In location test mode a fixed, current, accurate fix (Washington, DC); otherwise null.
     */
    public static Location testLocation() {
        if (!isLocationTestMode()) {
            return null;
        }
        Location location = LocationUtils.toLocation(38.8977, -77.0365, System.currentTimeMillis());
        location.setAccuracy(10f);
        return location;
    }

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkGPS(Context context) {
        return getLocationManager(context).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * GPS on but network location off.
     */
    public static boolean isGpsOnlyMode(Context context) {
        LocationManager lm = getLocationManager(context);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * True when the device can detect its location (GPS or network location on).
     */
    public static boolean isRealLocationDetectionEnabled(Context context) {
        LocationManager lm = getLocationManager(context);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private static LocationManager getLocationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Detects the location with MyLocationManager on the handler's thread and waits for the
     * result. Must not be called on that thread. Returns null when nothing was found.
     */
    public static Location loadLocation(final Context context, final Handler handler, final boolean needAccurateLocation,
                                        final long maxTimeToReuse, final long maxDetectionTime) {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Location> result = new AtomicReference<Location>();
        handler.post(new Runnable() {
            @Override
            public void run() {
                new MyLocationManager(context, handler, needAccurateLocation, maxTimeToReuse, maxDetectionTime,
                        new MyLocationManager.OnPositionChangedListener() {
                            @Override
                            public void onLocationDetected(Location location) {
                                result.set(location);
                                done.countDown();
                            }

                            @Override
                            public void onLocationDetectionFailed() {
                                done.countDown();
                            }

                            @Override
                            public void onCanceled() {
                                done.countDown();
                            }
                        }).requestLocationUpdate(false);
            }
        });
        try {
            done.await(maxDetectionTime + Constants.SECOND, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return result.get();
    }

    /**
     * Reverse-geocodes the point; throws when no address is found.
     */
    public static AppAddress loadAddress(LatLng point, Context context) throws Exception {
        AppAddress address = GeoCoderUtils.getLocationAddress(context, Help911Application.getInstance(), toLocation(point));
        if (address == null) {
            throw new GeocodingExcception("No address found for " + point);
        }
        return address;
    }

    // ---------------------------------------------------------------- addresses

    /**
     * Abbreviation of a state or province name for the country code (US, CA), or null.
     */
    public static String getStateAbbreviation(String countryCode, String stateName) {
        String table = countryCode == null ? null : STATE_TABLES.get(countryCode.toUpperCase(Locale.ENGLISH));
        if (table == null || stateName == null) {
            return null;
        }
        for (String pair : table.split(",")) {
            String[] nameAndCode = pair.split(":");
            if (nameAndCode[0].equalsIgnoreCase(stateName.trim())) {
                return nameAndCode[1];
            }
        }
        return null;
    }

    /**
     * Street lines, then "city, state zip"; parts the street text already holds are not
     * repeated.
     */
    public static void appendAddress(AppAddress address, StringBuilder sb, boolean encode, boolean includeNotes) {
        appendAddress(address, sb, false, ", ", encode, includeNotes);
    }

    /**
     * The full (formatted) address when there is one, else as appendAddress.
     */
    public static void appendFullAddress(AppAddress address, StringBuilder sb, boolean encode, boolean includeNotes) {
        appendAddress(address, sb, true, ", ", encode, includeNotes);
    }

    /**
     * The street line when there is one, else the full address.
     */
    public static void appendStreetOrFullAddress(AppAddress address, StringBuilder sb, boolean encode) {
        if (isNotBlank(address.getAddressLine1())) {
            sb.append(encode ? encodeUrlParam(address.getAddressLine1()) : address.getAddressLine1());
        } else {
            appendFullAddress(address, sb, encode, false);
        }
    }

    public static String getAddressString(AppAddress address, boolean preferFullAddress) {
        return getAddressString(address, preferFullAddress, false);
    }

    public static String getAddressString(AppAddress address, boolean preferFullAddress, boolean multiLine) {
        return getAddressString(address, preferFullAddress, multiLine, false, false);
    }

    /**
     * Address text: the full address when preferred and present, else the address parts; on
     * separate lines when multiLine; URL-encoded when encode; notes on a last line when
     * includeNotes.
     */
    public static String getAddressString(AppAddress address, boolean preferFullAddress, boolean multiLine,
                                          boolean encode, boolean includeNotes) {
        // A scanned code's own address is shown as the report path shows it (Call911Action).
        if (address.scannedLocationData() != null) {
            return BuildTextUtils.buildScannedLocationForUi(address.scannedLocationData(), false);
        }
        StringBuilder sb = new StringBuilder();
        appendAddress(address, sb, preferFullAddress, multiLine ? "\n" : ", ", encode, includeNotes);
        return sb.toString();
    }

    /**
     * Multi-line address for the home screen; empty for no address.
     */
    public static String getAddressForMainScreen(AppAddress address) {
        return address == null ? "" : getAddressString(address, true, true);
    }

    private static void appendAddress(AppAddress address, StringBuilder sb, boolean preferFullAddress, String separator,
                                      boolean encode, boolean includeNotes) {
        String text;
        if (preferFullAddress && isNotBlank(address.getFullAddress())) {
            text = address.getFullAddress();
        } else {
            String street = joinNonBlank(", ", address.getAddressLine1(), address.getAddressLine2());
            String stateAndZip = joinNonBlank(" ", notIn(street, address.getState()), notIn(street, address.getZip()));
            text = joinNonBlank(separator, street, joinNonBlank(", ", notIn(street, address.getCity()), stateAndZip));
        }
        if (includeNotes && isNotBlank(address.getNotes())) {
            text = joinNonBlank("\n", text, address.getNotes());
        }
        sb.append(encode ? encodeUrlParam(text) : text);
    }

    private static String notIn(String text, String part) {
        return isBlank(part) || text.contains(part.trim()) ? null : part.trim();
    }

    private static String joinNonBlank(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (isNotBlank(part)) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(part.trim());
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- emergency number

    /**
     * First-priority number of the chosen emergency country (US when none chosen), else "911".
     */
    public static String getEmergencyNumber(Context context) {
        CountryEmergencyInfo info = Datasource.getCountryEmergencyInfoOrDefault(context);
        Emergency emergency = info == null ? null : info.getFirstPriorityEmergencyPhoneNumber();
        return emergency == null ? DEFAULT_EMERGENCY_NUMBER : emergency.getPhone();
    }

    /**
     * Replaces "911" in the message by the number being used, when one is given.
     */
    public static String replaceEmergencyNumberIfAny(String message, String number) {
        return isBlank(number) ? message : message.replace(DEFAULT_EMERGENCY_NUMBER, number);
    }

    /**
     * Flag drawable of the chosen emergency country (US when none chosen), or null.
     */
    public static Integer resolveEmergencyCountryFlag(Context context) {
        CountryEmergencyInfo info = Datasource.getCountryEmergencyInfoOrDefault(context);
        return info == null ? null : CountryListAdapter.getCountryImage(info.getCountry().getCode());
    }

    public static Phonenumber.PhoneNumber getValidPhoneNumber(String text, String countryCode, Context context) {
        try {
            Phonenumber.PhoneNumber number = PhoneNumberUtils.parsePhone(text, countryCode);
            return number != null && PhoneNumberUtils.isValidNumber(number, context) ? number : null;
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- device and packages

    public static boolean isAirplaneModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean haveConnection(Context context) {
        return NetworkUtils.isOnline(context);
    }

    public static boolean isDeviceSupportTelephony(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isProApplicationInstalled(Context context) {
        return isPackageInstalled(PRO_PACKAGE_NAME, context);
    }

    public static boolean isPlayStoreAvailable(Context context) {
        return isPackageInstalled(PLAY_STORE_PACKAGE_NAME, context);
    }

    public static boolean isSkypeAvailable(Context context) {
        return isPackageInstalled(SKYPE_PACKAGE_NAME, context);
    }

    public static void launchSkype(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(SKYPE_PACKAGE_NAME);
        if (intent != null) {
            startIntent(intent, 0, context);
        }
    }

    public static int immutableFlag(int flags) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }

    public static int mutableFlag(int flags) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? flags | PendingIntent.FLAG_MUTABLE : flags;
    }

    /**
     * From API 26 runs beforeForegroundStart (the service then has to call startForeground) and
     * starts a foreground service; below that a plain service.
     */
    public static void startForegroundService(Intent intent, Context context, Runnable beforeForegroundStart) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            beforeForegroundStart.run();
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Unregisters the receiver, ignoring one that is not registered.
     */
    public static void unregisterReceiver(BroadcastReceiver receiver, Context context) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }

    public static String getBaseReady311Url(Context context) {
        return context.getString(R.string.ready_311_base_url);
    }

    public static int getColorCompat(int colorRes, Context context) {
        return ContextCompat.getColor(context, colorRes);
    }

    // ---------------------------------------------------------------- other apps and screens

    /**
     * Opens the dialer with the number (through a chooser when withChooser). When addressText is
     * given it is shown in a large toast over the dialer.
     */
    public static CallResult makePhoneCall(String number, boolean withChooser, String addressText, Context context) {
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
        if (!startIntent(dial, withChooser ? R.string.open_dialer_chooser_title : 0, context)) {
            return new CallResult(false, null);
        }
        Toast toast = isNotBlank(addressText) ? ToastExpander.showLargeToastAtTop(addressText, ADDRESS_TOAST_DURATION, context) : null;
        return new CallResult(true, toast);
    }

    /**
     * Whether some app can dial; if not and showMessage, says so.
     */
    public static boolean canMakePhoneCall(boolean showMessage, Context context) {
        boolean canCall = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", DEFAULT_EMERGENCY_NUMBER, null))
                .resolveActivity(context.getPackageManager()) != null;
        if (!canCall && showMessage) {
            showToast(context, R.string.calls_are_not_supported);
        }
        return canCall;
    }

    public static boolean canSmsBeLaunched(Context context) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("sms:")).resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean sendSmsTo(String number, Context context) {
        return sendSmsTo(number, context, false);
    }

    /**
     * Opens the SMS app addressed to the number; false when no app can do it.
     */
    public static boolean sendSmsTo(String number, Context context, boolean withChooser) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        return startIntent(intent, withChooser ? R.string.open_sms_chooser_title : 0, context);
    }

    /**
     * Opens the SMS app with the text and no recipient; false when no app can do it.
     */
    public static boolean startSms(String text, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
        intent.putExtra("sms_body", text);
        return startIntent(intent, 0, context);
    }

    public static void sendEmail(String subject, String body, String[] recipients, String chooserTitle, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        Intent chooser = Intent.createChooser(intent, chooserTitle);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    public static void startWebBrowser(String url, Context context, Activity activity, String title) {
        startWebBrowser(url, context, activity, title, false);
    }

    /**
     * Opens the url in a browser from context (as a new task when newTask); with no browser it
     * opens in the app's web view screen from activity, titled title.
     */
    public static void startWebBrowser(String url, Context context, Activity activity, String title, boolean newTask) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            startWebViewScreen(activity, url, title);
            return;
        }
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void startWebViewScreen(Context context, String url, String title) {
        startWebViewScreen(context, url, title, null);
    }

    /**
     * Opens WebViewActivity with url and title; extras (e.g. support_zoom) are added.
     */
    public static void startWebViewScreen(Context context, String url, String title, Bundle extras) {
        Intent intent = new Intent(context, WebViewActivity.class)
                .putExtra(Constants.BUNDLE_KEY_URL, url)
                .putExtra(Constants.BUNDLE_KEY_TITLE, title);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }

    public static void startPdfView(String url, String title, Context context, boolean showBackButton) {
        context.startActivity(new Intent(context, PdfViewActivity.class)
                .putExtra(GlobalParams.BUNDLE_KEY_URL, url)
                .putExtra(GlobalParams.BUNDLE_KEY_TITLE, title)
                .putExtra(GlobalParams.BUNDLE_KEY_SHOW_BACK_BUTTON, showBackButton));
    }

    /**
     * Web page listing emergency numbers (emergency_numbers_url, titled emergency_numbers_title).
     */
    public static void openEmergencyPhonesPage(Context context) {
        startWebViewScreen(context, context.getString(R.string.emergency_numbers_url), context.getString(R.string.emergency_numbers_title));
    }

    public static void openPackageInPlayStore(Context context, String packageName) {
        startIntent(new Intent(Intent.ACTION_VIEW, LiteUtils.getMarketUri(context, packageName)), 0, context);
    }

    public static void openAndroidAppSettings(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)), requestCode);
    }

    public static void startLocationSettingsActivity(Context context) {
        startIntent(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0, context);
    }

    /**
     * Starts the intent (in a chooser titled chooserTitle unless 0); false when no app handles it.
     */
    private static boolean startIntent(Intent intent, int chooserTitle, Context context) {
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        Intent start = chooserTitle == 0 ? intent : Intent.createChooser(intent, context.getString(chooserTitle));
        if (!(context instanceof Activity)) {
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(start);
        return true;
    }

    // ---------------------------------------------------------------- activities, dialogs, views

    /**
     * The activity group hosting this screen (or the activity itself when it has none): results of
     * activities it starts come back through the group to the screen.
     */
    public static Activity getHostActivity(Activity activity) {
        return activity.getParent() != null ? activity.getParent() : activity;
    }

    public static AlertDialog.Builder createAlertDialogBuilder(Context context) {
        return new AlertDialog.Builder(dialogContext(context));
    }

    public static AlertDialog.Builder createAlertDialogBuilder(Context context, int themeResId) {
        return new AlertDialog.Builder(dialogContext(context), themeResId);
    }

    private static Context dialogContext(Context context) {
        return context instanceof Activity ? getHostActivity((Activity) context) : context;
    }

    public static void showPopupError(String message, Context context) {
        createAlertDialogBuilder(context).setMessage(message).setPositiveButton(R.string.btn_ok, null).show();
    }

    public static void showNoSmsDialog(Context context) {
        createAlertDialogBuilder(context).setMessage(R.string.no_sms_app).setPositiveButton(R.string.btn_ok, null).show();
    }

    /**
     * Says location detection is off; the button (R.string.gps) opens the location settings and
     * then calls onClick. Both listeners may be null.
     */
    public static void showLocationDetectionDisabledDialog(final Context context, final DialogInterface.OnClickListener onClick,
                                                           DialogInterface.OnCancelListener onCancel) {
        createAlertDialogBuilder(context)
                .setMessage(R.string.location_services_disabled_message)
                .setPositiveButton(R.string.gps, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startLocationSettingsActivity(context);
                        if (onClick != null) {
                            onClick.onClick(dialog, which);
                        }
                    }
                })
                .setOnCancelListener(onCancel)
                .show();
    }

    /**
     * Runs callback.onSuccess at once when no PIN is set. Otherwise asks for the PIN; "forgot PIN"
     * asks the secret question instead, and the right answer clears the PIN, the secret question
     * and the personal data (Datasource.clearContactsAndSecurityQuestions), then onCleared.
     */
    public static void authenticate(final AuthenticationCallback callback, final Activity activity) {
        final ContactSettings settings = Datasource.getContactSettings(activity);
        if (!settings.hasPinCode()) {
            callback.onSuccess();
            return;
        }
        View view = LayoutInflater.from(activity).inflate(R.layout.enter_pin_code_dialog, null);
        final EditText pinInput = view.findViewById(R.id.et_pin_code);
        final AlertDialog dialog = showInputDialog(R.string.enter_pin_code_title, view, callback, activity);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settings.getPinCode().trim().equals(pinInput.getText().toString().trim())) {
                    dialog.dismiss();
                    callback.onSuccess();
                } else {
                    showToast(activity, R.string.msg_wrong_pin_code);
                }
            }
        });
        view.findViewById(R.id.forgot_pin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                askSecretAnswer(settings, callback, activity);
            }
        });
    }

    private static void askSecretAnswer(final ContactSettings settings, final AuthenticationCallback callback, final Activity activity) {
        View view = LayoutInflater.from(activity).inflate(R.layout.enter_secret_answer_dialog, null);
        ((TextView) view.findViewById(R.id.question)).setText(settings.getSecretQuestion());
        final EditText answerInput = view.findViewById(R.id.et_secret_answer);
        final AlertDialog dialog = showInputDialog(R.string.enter_secret_answer_title, view, callback, activity);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils.equalsIgnoreCase(StringUtils.trim(settings.getSecretAnswer()), answerInput.getText().toString().trim())) {
                    Datasource.clearContactsAndSecurityQuestions(activity);
                    dialog.dismiss();
                    callback.onCleared();
                } else {
                    showToast(activity, R.string.msg_wrong_answer);
                }
            }
        });
    }

    /**
     * Shows the view with OK (its check is set by the caller) and Cancel; Cancel and Back call
     * onCancel.
     */
    private static AlertDialog showInputDialog(int title, View view, final AuthenticationCallback callback, Activity activity) {
        return createAlertDialogBuilder(activity)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(R.string.btn_ok, null)
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.onCancel();
                    }
                })
                .show();
    }

    /**
     * Handles the errors every screen treats alike (no network, timeout) with a toast, and any
     * other when messageId is not -1. Returns false when nothing was shown.
     */
    public static boolean handleGeneralException(Context context, Exception e, int messageId) {
        if (e instanceof NoNetworkConnectionException) {
            showToast(context, R.string.no_network);
        } else if (e instanceof ConnectionTimeoutException) {
            showConnectionTimeoutToast(context);
        } else if (messageId != -1) {
            showToast(context, messageId);
        } else {
            return false;
        }
        return true;
    }

    /**
     * A "+ label" list row running onClick when tapped (layout add_list_item).
     */
    public static View createAddListItem(String label, LayoutInflater inflater, View.OnClickListener onClick) {
        View view = inflater.inflate(R.layout.add_list_item, null);
        ((TextView) view.findViewById(R.id.add_list_item_label)).setText(label);
        view.setOnClickListener(onClick);
        return view;
    }

    /**
     * Sets the text of the TextView with the id, or hides it when the text is blank.
     */
    public static void setOrHideTextAttribute(int id, View parent, String text) {
        TextView view = parent.findViewById(id);
        if (isBlank(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void displayImage(ImageView imageView, String url, ImageLoadingListener listener,
                                    int loadingImage, int emptyUriImage, int failImage) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(loadingImage)
                .showImageForEmptyUri(emptyUriImage)
                .showImageOnFail(failImage)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().displayImage(url, imageView, options, listener);
    }

    /**
     * Search field: the watcher gets its text changes, and the search or done key hides the
     * keyboard.
     */
    public static void installSearchBox(final EditText searchBox, final Context context, TextWatcher watcher) {
        searchBox.addTextChangedListener(watcher);
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyBoardOnEditBox(searchBox, context);
                    return true;
                }
                return false;
            }
        });
    }

    public static void hideKeyBoardOnEditBox(EditText editText, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void hideSoftKeyboard(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    // ---------------------------------------------------------------- toasts

    public static void showToast(Context context, int messageId) {
        Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
    }

    public static void showToast(Context context, CharSequence message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(Context context, int messageId) {
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
    }

    public static void showRegularToast(Context context, int messageId) {
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
    }

    /**
     * A plain toast kept on screen for durationMillis.
     */
    public static void showRegularToast(Context context, int messageId, long durationMillis) {
        ToastExpander.showFor(Toast.makeText(context, messageId, Toast.LENGTH_SHORT), durationMillis, context);
    }

    public static void showToastAtCenter(Context context, int messageId) {
        Toast toast = Toast.makeText(context, messageId, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showToastAtCenter(Context context, int messageId, long durationMillis) {
        Toast toast = Toast.makeText(context, messageId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        ToastExpander.showFor(toast, durationMillis, context);
    }

    public static void showConnectionTimeoutToast(Context context) {
        showToast(context, R.string.connection_timeout_error);
    }
}

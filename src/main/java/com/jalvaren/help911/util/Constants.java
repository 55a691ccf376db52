/*
 * Shared constants for log tags, millisecond time spans, broadcast actions and intent and bundle
 * keys, plus precompiled helpers for filtering digits and formatting coordinates. Nested
 * interfaces group the mode-change intent keys, the logging tags and the report task timings.
 */
package com.jalvaren.help911.util;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Pattern;

public interface Constants {
    String APP_LOG_TAG = "PotholeAlert";
    String LOG_TAG_SYNC = "sync";
    long SECOND = 1000;
    /**
     * All time spans are in milliseconds, so HOUR is 3,600,000 and DAY is 86,400,000.
     */
    long MINUTE = 60 * 1000;
    long HOUR = 60 * MINUTE;
    long DAY = 24 * HOUR;
    float MAX_ACCURATE_LOCATION_IN_METERS = 200f;
    String LITE_PACKAGE_NAME = "com.jalvaren.help911";
    String BROADCAST_GCM_NEW_MESSAGE = "com.shake.gcm_new_alert";
    String BROADCAST_GCM_REGISTRATION = "com.shake.gcm_registration";
    String HELP911_MEDIA = "help911/media";
    String COUNTRY_CODE_US = "US";
    String LOG_TAG_REQUEST = "REQUEST_LOG";
    /**
     * Matches each non-digit, so replacing every match with an empty string keeps only the digits,
     * turning "a1-2" into "12".
     */
    Pattern DIGIT_ONLY_FILTER = Pattern.compile("\\D");
    /**
     * The English locale fixes the decimal separator as a period whatever the device locale is.
     */
    NumberFormat COORDINATE_FORMAT = NumberFormat.getNumberInstance(Locale.ENGLISH);
    String LOCATION_EXTRA = "LOCATION_EXTRA";
    String BUNDLE_KEY_URL = "url";
    String BUNDLE_KEY_TITLE = "TITLE";
    String BUNDLE_KEY_WEB_VIEW_SUPPORT_ZOOM = "support_zoom";
    String EXTRA_FLAG = "flag";
    String EXTRA_ERROR = "error";
    String EXTRA_REGISTRATION_ID = "fcm_registration_id";
    String CHAR_ENCODING_UTF8 = "UTF-8";

    interface Intents {
        interface ChangeAppMode {
            String INTENT_ACTION = "CHANGE_APP_MODE";
            String MODE = "mode";

        }
    }

    interface Logging {
        String AppTag = "help911";
        String AdsTag = AppTag + ".ads";
    }

    String RESULT = "result";
    String REFRESH_TOKEN = "refresh_token";

    interface ReportTask {
        /**
         * Both values are 14 * 1,000 = 14,000 milliseconds.
         */
        long WAIT_TIMEOUT = 14 * SECOND;
        long LOCATION_VALIDITY_PERIOD = 14 * SECOND;
    }
}

/*
 * Central string keys and URL templates: bundle extra keys, preference keys, server paths and the
 * request timeout. The {0}-style templates are filled with MessageFormat, as AlertListLoader does
 * for URL_ALERTS after URL-encoding the jurisdiction id and prepending the base URL. Each key is
 * only a name, so changing the value of a key that data was stored under makes the earlier data
 * unreachable through it.
 */
package com.jalvaren.help911.util;

import java.text.MessageFormat;

public interface GlobalParams {

    String SP_NAME = "pothole_preferences";

    String BUNDLE_KEY_TITLE = "bk_title";
    String BUNDLE_KEY_URL = "bk_url";
    String BUNDLE_KEY_SHOW_BACK_BUTTON = "bk_show_back_button";
    String BUNDLE_KEY_FIRST_TIME_SCREEN = "bk_first_time_screen";
    String BUNDLE_KEY_API_ENDPOINT_LIST = "api_endpoint_list";
    String BUNDLE_KEY_API_ENDPOINT_PRESELECTED = "api_endpoint_list_preselected";
    String BUNDLE_KEY_ALERT = "bk_message";

    String SP_FRIEND_EMAILS = "sp_key_frient_emails";
    /**
     * SP_OLD_FRIEND_PHONES and SP_FRIEND_PHONES are distinct keys, so a value stored under one is
     * not visible under the other.
     */
    String SP_OLD_FRIEND_PHONES = "sp_key_frient_phones";
    String SP_FRIEND_PHONES = "sp_new_key_frient_phones";
    String SP_PIN_CODE = "sp_pin";
    String SP_SECRET_QUESTION = "sp_s_question";
    String SP_SECRET_ANSWER = "sp_s_answer";
    String SP_KEY_INITIAL_SCREEN_SHOWN = "sp_key_screen_shown";
    String SP_KEY_TUTORIAL_SHOWN = "sp_key_tutorial_shown";

    String SP_KEY_FIRST_NAME = "sp_key_first_name";
    String SP_KEY_LAST_NAME = "sp_key_last_name";
    String SP_KEY_FULL_NAME = "sp_key_full_name";
    String SP_KEY_ADDRESS = "sp_key_address";
    String SP_KEY_CONTACT_SETTINGS_SHOWN = "sp_key_contact_settings_shown";
    String SP_KEY_LAST_LOCATION = "sp_key_last_loc";
    String SP_KEY_ACCEPT_TERMS = "sp_key_accept_terms";
    String SP_KEY_PHONE = "sp_key_phone";
    String SP_KEY_LAST_ADDRESS = "sp_key_last_addr";

    String SP_KEY_SCANNED_LOC_LOCATION = "sl_loc";
    String SP_KEY_SCANNED_LOC_LOCATION_DATA = "sl_loc_data";
    String SP_KEY_SCANNED_LOC_LAT = "sl_lat";
    String SP_KEY_SCANNED_LOC_LON = "sl_lon";
    String SP_KEY_SCANNED_LOC_VERSION = "sl_version";
    String SP_KEY_SCANNED_LOC_NOTES = "sl_notes";
    String SP_KEY_MEDICAL_RECORD = "sp_key_medical_record";
    String SP_KEY_PUSH_REGISTRATION_ID = "sp_key_push_fcm_registration_id";
    /**
     * A plain path with no placeholders, not a MessageFormat template.
     */
    String URL_PUSH_REGISTER = "/api/v2/push/device";
    String SP_KEY_PUSH_REGISTERED_ON_APP_SERVER = "sp_key_push_registered_on_app_server";
    String SP_KEY_RESUME_TIME = "app_resume_time";
    String SP_KEY_PAUSED_TIME = "app_paused_time";
    String SP_KEY_CHANGE_TIME = "change_time";
    String SP_KEY_CHANGED_BY_USER = "changedByUser";
    String SP_KEY_SELECTED_MAP_ADDRESS = "selected_map_home_address";

    String SP_KEY_LAT = "lat";
    String SP_KEY_LON = "lon";
    String SP_KEY_ACCURACY = "accuracy";
    String SP_KEY_HOME_SCREEN_MODE = "home_screen_mode";
    String SP_KEY_ASK_BEFORE_DIALING = "ask_b_dialing";
    String SP_KEY_HOME_MODE_SHOWN = "home_mode_already_shown";
    String SP_KEY_HOME_DISABLED = "app_home_disabled";
    String SP_KEY_LAST_HOME_MODE_CHECK_TIME = "last_home_mode_check_time";
    String SP_KEY_HOME_ADDRESS = "sp_key_home_address";
    String SP_KEY_NEW_PHONE_NUMBER = "sp_key_new_phone_number";
    String SP_KEY_NEW_PHONE_CODE = "sp_key_new_phone_code";
    String SP_KEY_PUSH_ALERT_STATE_V2 = "sp_key_push_alrt_st_v2";
    String SP_KEY_PUSH_ALERT_CATEGORIES = "sp_key_push_categories";

    /**
     * 30 * 1,000 gives 30,000 milliseconds.
     */
    long REQUEST_TIMEOUT = 30 * Constants.SECOND; //connection timeout in milliseconds

    String EXTRA_STATE = "bk_key_state";

    /**
     * {0} takes an application id, such as Constants.LITE_PACKAGE_NAME.
     */
    String URL_RATE = "https://play.google.com/store/apps/details?id={0}";
    /**
     * Relative path; AlertListLoader prepends the base URL and puts the encoded jurisdiction id
     * into {0}.
     */
    String URL_ALERTS = "/open311/alerts.json?jurisdiction_id={0}";
    String PUSH_REGISTRATION_ID = "fcm_push_notification_id";
    /**
     * [baseUrl]/api/v1/jurisdiction_search?lat=..&lon=..
     */
    MessageFormat BASE_URL_SERVICES_SEARCH_BY_LAT_LONG_TEMPLATE = new MessageFormat("{0}/api/v1/jurisdiction_search?lat={1}&lon={2}");

    String EMERGENCY_COUNTRY_NAME = "emergency_country_name";
    String EMERGENCY_COUNTRY_CODE = "emergency_country_code";

}

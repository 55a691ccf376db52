/*
 * Keeps the app's settings and state in one private SharedPreferences file, through static read
 * and write helpers. Many of these helpers store structured values (addresses, contacts,
 * locations, scan results and event lists) as JSON strings. Emergency contacts live in a single
 * JSON array that small modifier classes rewrite on each save or delete. Post and
 * verification-token events are kept as JSON lists that feed the 24-hour limit checks and
 * wait-time calculations. Writes use apply(), so a read that follows sees the new value in memory
 * while the disk write finishes in the background.
 */
package com.jalvaren.help911.db;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

import com.jalvaren.help911.LimitedAttemptsTracker;
import com.jalvaren.help911.SharedPreferencesLimitedAttemptsTracker;
import com.jalvaren.help911.activity.HomeModeActions;
import com.jalvaren.help911.activity.LocationState;
import com.jalvaren.help911.alerts.PushAlertSettingsStateV2;
import com.jalvaren.help911.alerts.PushCategory;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.country.CountryListProvider;
import com.jalvaren.help911.media.UriMediaReference;
import com.jalvaren.help911.model.AddressOrigination;
import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.model.Contact;
import com.jalvaren.help911.model.ContactSettings;
import com.jalvaren.help911.model.GetPhoneVerificationTokenEvent;
import com.jalvaren.help911.model.MedicalRecord;
import com.jalvaren.help911.model.PhoneNumber;
import com.jalvaren.help911.model.PostEvent;
import com.jalvaren.help911.model.TimeEvent;
import com.jalvaren.help911.scan.QrCodeScanResult;
import com.jalvaren.help911.scan.ScannedLocationData;
import com.jalvaren.help911.service.CountryEmergencyInfo;
import com.jalvaren.help911.service.EmergencyInfoProvider;
import com.jalvaren.help911.util.Analytics;
import com.jalvaren.help911.util.Logger;
import com.jalvaren.help911.util.Utils;
import com.countrypicker.Country;

import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, and the accessors reach the same preferences file through
 * getSharedPreferences, so all keys below share one namespace.
 */
public class Datasource {

	/**
	 * Built lazily by nfcRedirectAttemptsTracker. It is volatile so that the method's unlocked
	 * first check sees a fully constructed instance once another thread has published it.
	 */
	private static volatile LimitedAttemptsTracker NFC_REDIRECT_ATTEMPTS_TRACKER;
	private static final String SP_KEY_EMERGENCY_CONTACTS_CONVERTED = "em_contacts_converted";

	/**
	 * The string values of these keys are what is written to disk, so changing a value makes data
	 * already stored under the old string unreachable.
	 */
	private static final String CAN_ASK_FOR_ADD_CONTACTS = "can_ask_for_add_c";
	private static final String EVENT_REPORT_TIME_LIST = "report_time_list";
	/**
	 * Public key for the float accuracy entry that saveLocation writes and getLocation reads back
	 * next to "lat" and "lon".
	 */
	public static final String ACCURACY = "accuracy";
	private static final String LAST_GPS_ACCURATE_LOCATION = "last_gps_accurate_location";
	private static final String LAST_ACCURATE_LOCATION = "last_accurate_location";
	private static final String LAST_LOCATION = "last_loc";
	private static final String USER_PHONE_CONVERTED = "user_phone_converted";

	private static final String KEY_POST_EVENTS = "post_events";
	private static final String KEY_PHONE_VERIFICATION_TOKEN_EVENTS = "phone_ver_token_events";
	private static final String EMERGENCY_CONTACTS_KEY = "em_contacts";
	private static final String PERMISSION_PROMPT_SHOWN = "perm_prompt_shown";
	private static final String LAST_ADDRESS = "last_address";
	private static final String SMART_LOCATIONS = "smart_locations";
	private static final String RETRACE_LOCATIONS = "retrace_locations";
	private static final String TEST_SEND_ATTEMPTS = "test_send_attempts";
	private static final String GROUP_MESSAGE_WORDS = "gr_m_ws";
	private static final String GROUP_MESSAGE_WORDS_INITIALIZED = "gr_m_ws_i";
	private static final String APP_INSTALL_UID_KEY = "appInstallUidV2";
	private static final String SCREEN_TIMEOUT_ENABLED = "timeout_enabled";
	private static final String EMERGENCY_DIAL_CONFIRMATION_ENABLED = "em_dce";
	/**
	 * Lists the keys of push-related state. Several of these literals are also written directly by
	 * the push methods further down, for example sp_key_push_alrt_st_v2, sp_key_push_categories
	 * and fcm_push_notification_id, so this list and those literals have to stay in step.
	 */
	public static final List<String> PUSH_RELATED_SETTINGS = Arrays.asList("push_subscribed", "push_auto_subscribed",
			"sp_key_push_alrt_st_v2", "sp_key_push_registered_on_app_server", "sp_key_push_fcm_registration_id", "sp_key_push_categories", "fcm_push_notification_id");
	private static final String EMERGENCY_DIAL_CONFIRMATION_ASKED = "em_dce_asked";
	private static final String COUNTRY_CODE = "country_code";
	private static final String PUSH_SUBSCRIBED = "push_subscribed";
	private static final String QR_MODE_EXIT_TIME = "qr_mode_exit";
	private static final String TEXT_911_MESSAGE_DISPLAYED = "txt911_msg_displayed";
	private static final String PUSH_AUTO_SUBSCRIBED = "push_auto_subscribed";
	private static final String USER_REFUSED_FROM_SMART_LOCATION_SETUP = "usr_r_smls";
	private static final String PERSONAL_PHONE_HAS_BEEN_SET = "PPHBS";
	private static final String AUDITORY_CONFIRMATION_ENABLED = "au_ce";
	/**
	 * Adapts PostEvent.fromJson to the JsonObjectParser callback that readList applies to each
	 * element of the stored array.
	 */
	private static final JsonObjectParser<PostEvent> POST_EVENT_PARSER = new JsonObjectParser<PostEvent>() {
		@Override
		public PostEvent parse(JSONObject json) {
			return PostEvent.fromJson(json);
		}
	};
	/**
	 * Adapts GetPhoneVerificationTokenEvent.fromJson for readList, in the same way the post-event
	 * parser does for post events.
	 */
	private static final JsonObjectParser<GetPhoneVerificationTokenEvent> GET_PHONE_VERIFICATION_TOKEN_PARSER = new JsonObjectParser<GetPhoneVerificationTokenEvent>() {
		@Override
		public GetPhoneVerificationTokenEvent parse(JSONObject json) {
			return GetPhoneVerificationTokenEvent.fromJson(json);
		}
	};
	/**
	 * Passes only events not flagged as tests, so that calcTimeToNextPost ignores test sends when
	 * it works out the wait for the regular send limit.
	 */
	private static final Predicate<PostEvent> NON_TEST_EVENT_PREDICATE = new Predicate<PostEvent>() {
		@Override
		public boolean match(PostEvent postEvent) {
			return postEvent.isTest() == false;
		}
	};
	/**
	 * Key of a long counter that getCurrentFlag reads and incrementCurrentFlag advances.
	 */
	private static final String currentFlag = "alertsCurrentFlag";

	/**
	 * Returns Long.MIN_VALUE while the counter has never been written, which no increment from
	 * that starting point produces again short of wrapping around.
	 */
	public static long getCurrentFlag(Context context) {
		return getSharedPreferences(context).getLong(currentFlag, Long.MIN_VALUE);
	}

	/**
	 * Reads the counter, adds one, stores it and returns the stored value. Starting from the unset
	 * default, the first call stores and returns Long.MIN_VALUE + 1, and the next call returns
	 * Long.MIN_VALUE + 2.
	 */
	public static long incrementCurrentFlag(Context context) {
		SharedPreferences sharedPreferences = getSharedPreferences(context);
		long flag = sharedPreferences.getLong(currentFlag, Long.MIN_VALUE) + 1;
		sharedPreferences.edit().putLong(currentFlag, flag).apply();
		return flag;
	}

	/**
	 * All accessors in this class go through this one file, opened in MODE_PRIVATE so that only
	 * this app can read it.
	 */
	public static SharedPreferences getSharedPreferences(Context context){
		return context.getSharedPreferences("pothole_preferences", Context.MODE_PRIVATE);
	}

	/**
	 * areTermsAccepted reads this flag back and reports false until this method has stored true.
	 */
	public static void setAcceptTerms(Context c, boolean terms)
	{
		SharedPreferences pref = getSharedPreferences(c);
		SharedPreferences.Editor e = pref.edit();
		e.putBoolean("sp_key_accept_terms",terms);
		e.apply();
	}

	public static boolean areTermsAccepted(Context context)
	{
		SharedPreferences pref = getSharedPreferences(context);
		return pref.getBoolean("sp_key_accept_terms", false);
	}

	/**
	 * Defaults to false. initialScreenShown sets the flag to true, and no method here sets it back
	 * to false.
	 */
	public static boolean isInitialScreenShown(Context context){
		SharedPreferences pref = getSharedPreferences(context);
		return pref.getBoolean("sp_key_screen_shown", false);
	}

	public static void initialScreenShown(Context context){
		getSharedPreferences(context).edit().putBoolean("sp_key_screen_shown", true).apply();
	}

	/**
	 * Defaults to false until updateTutorialScreenShown stores a value.
	 */
	public static boolean isTutorialScreenShown(Context context){
		return getSharedPreferences(context).getBoolean("sp_key_tutorial_shown", false);
	}

	public static void updateTutorialScreenShown(Context context, boolean tutorialScreenShown) {
		getSharedPreferences(context).edit().putBoolean("sp_key_tutorial_shown", tutorialScreenShown).apply();
	}

	/**
	 * Defaults to false until updateContactSettingScreenShown stores a value.
	 */
	public static boolean isContactSettingsScreenShown(Context context) {
		return getSharedPreferences(context).getBoolean("sp_key_contact_settings_shown", false);
	}

	public static void updateContactSettingScreenShown(Context context, boolean contactSettingsScreenShown) {
		getSharedPreferences(context).edit().putBoolean("sp_key_contact_settings_shown", contactSettingsScreenShown)
				.apply();
	}

	/**
	 * Tells whether the user phone has already been moved into the newer code-and-number keys.
	 * Defaults to false.
	 */
	public static boolean isUserPhoneConverted(Context context) {
		return getSharedPreferences(context).getBoolean(USER_PHONE_CONVERTED, false);
	}

	public static void setUserPhoneConverted(Context context, boolean value) {
		getSharedPreferences(context).edit().putBoolean(USER_PHONE_CONVERTED, value).apply();
	}

	/**
	 * Writes the address part of a LocationState as JSON, along with the changedByUser flag and
	 * the current wall-clock time under change_time. The Location is used only in the both-null
	 * test, and no coordinates are written here. When both address and location are null, it
	 * removes the address, the sp_key_last_loc entry and the flag, and leaves change_time as it
	 * was.
	 */
	public static void saveLocationState(Context context, LocationState locationState){
		SharedPreferences sharedPreferences = getSharedPreferences(context);
		AppAddress address = locationState.getAddress();
		Location location = locationState.getLocation(); 
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (address == null && location == null){
			editor.remove("sp_key_last_loc").remove("sp_key_last_addr").remove("changedByUser");
		} else {
			
			// When the address is null but the location is not, any old address is dropped, while
			// the flag and the change time are still refreshed below.
			if (address != null){
				editor.putString("sp_key_last_addr", address.toJSON().toString());
			} else {
				editor.remove("sp_key_last_addr");
			}
			editor.putBoolean("changedByUser", locationState.isChangedByUser()).putLong("change_time", System.currentTimeMillis());
		}
		editor.apply();
	}
	
	/**
	 * Rebuilds the state that saveLocationState wrote. If change_time is missing, it falls back to
	 * the current time, so a state that was never saved looks freshly changed. Stored address text
	 * that is not valid JSON raises a RuntimeException rather than giving a null address.
	 */
	public static LocationState getLastLocationState(Context context){
		SharedPreferences sharedPreferences = getSharedPreferences(context);
		AppAddress address = null;
		String lastAddress = sharedPreferences.getString("sp_key_last_addr", null);
		boolean changedByUser = sharedPreferences.getBoolean("changedByUser", false);
		long changeTime = sharedPreferences.getLong("change_time", System.currentTimeMillis());
		
		try {
			
			
			if (lastAddress != null){
				address =  AppAddress.fromJSON(new JSONObject(lastAddress));
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return new LocationState(address , changedByUser, changeTime);
	}

	/**
	 * The words are stored as a JSON array of strings. An absent key parses as "[]" and gives an
	 * empty list that can still be modified, and malformed text throws a RuntimeException.
	 */
	public static ArrayList<String> getGroupMessageWords(Context context) {
		String words = getSharedPreferences(context).getString(GROUP_MESSAGE_WORDS, "[]");
		try {
			JSONArray json = new JSONArray(words);
			ArrayList<String> res = new ArrayList<String>(json.length());
			for(int i = 0; i < json.length(); i++){
				res.add(json.getString(i));
			}
			return res;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Replaces the whole stored list and also sets the initialized flag, so
	 * isGroupMessageWordsInitialized becomes true even when the saved list is empty.
	 */
	public static void saveGroupMessageWords(List<String> list, Context context){
		JSONArray mJsonArray = new JSONArray();
		for (String string : list) {
			mJsonArray.put(string);
		}		
		getSharedPreferences(context).edit().putString(GROUP_MESSAGE_WORDS, mJsonArray.toString()).putBoolean(GROUP_MESSAGE_WORDS_INITIALIZED, true).apply();
	}
	
	/**
	 * This flag tells a list that was saved empty apart from one that was never saved, because
	 * getGroupMessageWords returns an empty list in both cases.
	 */
	public static boolean isGroupMessageWordsInitialized(Context context){
		return getSharedPreferences(context).getBoolean(GROUP_MESSAGE_WORDS_INITIALIZED, false);
	}

	/**
	 * Defaults to true, so the confirmation counts as enabled until
	 * setEmergencyDialConfirmationEnabled stores false.
	 */
	public static boolean isEmergencyDialConfirmationEnabled(Context c) {
		return getSharedPreferences(c).getBoolean(EMERGENCY_DIAL_CONFIRMATION_ENABLED, true);
	}

	/**
	 * Defaults to true until setAuditoryConfirmationEnabled stores false.
	 */
	public static boolean isAuditoryConfirmationEnabled(Context c) {
		return getSharedPreferences(c).getBoolean(AUDITORY_CONFIRMATION_ENABLED, true);
	}

	public static void setAuditoryConfirmationEnabled(boolean value, Context context) {
		getSharedPreferences(context).edit().putBoolean(AUDITORY_CONFIRMATION_ENABLED, value).apply();
	}

	/**
	 * This flag is separate from the enabled setting. It only records that the question was put to
	 * the user, and emergencyDialConfirmationAsked sets it to true.
	 */
	public static boolean isEmergencyDialConfirmationAsked(Context c) {
		return getSharedPreferences(c).getBoolean(EMERGENCY_DIAL_CONFIRMATION_ASKED, false);
	}

	public static void emergencyDialConfirmationAsked(Context c) {
		getSharedPreferences(c).edit().putBoolean(EMERGENCY_DIAL_CONFIRMATION_ASKED, true).apply();
	}

	public static void setEmergencyDialConfirmationEnabled(boolean b, Context c) {
		getSharedPreferences(c).edit().putBoolean(EMERGENCY_DIAL_CONFIRMATION_ENABLED, b).apply();
	}
	
	/**
	 * Marks whether the emergency contacts have been moved from the legacy formats. It starts
	 * false, and emergencyContactsConverted sets it to true.
	 */
	public static boolean isEmergencyContactsConverted(Context c) {
		return getSharedPreferences(c).getBoolean(SP_KEY_EMERGENCY_CONTACTS_CONVERTED, false);
	}
	
	public static void emergencyContactsConverted(Context c) {
		getSharedPreferences(c).edit().putBoolean(SP_KEY_EMERGENCY_CONTACTS_CONVERTED, true).apply();
	}
	
	/**
	 * Builds a JSON object holding only "lat" and "lon", without accuracy or time. JSONObject.put
	 * rejects NaN or infinite doubles, and that JSONException is rethrown as a RuntimeException.
	 */
	private static String locationToJSON(Location location) {
		try {
			JSONObject object = new JSONObject();
			object.put("lat", location.getLatitude());
			object.put("lon", location.getLongitude());
			return object.toString();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes the full name and removes the legacy sp_key_first_name key, so getContactSettings
	 * does not fall back to an older first name. The PIN and the secret question and answer are
	 * written only when saveSecurityQuestions is true. saveUserPhone only sets
	 * PERSONAL_PHONE_HAS_BEEN_SET; the number itself is stored by savePhone or setPhoneNumber.
	 */
	public static void saveSettings(ContactSettings contactSettings, boolean saveSecurityQuestions, boolean saveUserPhone, Context context) {
		SharedPreferences sharedPreferences = getSharedPreferences(context);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putString("sp_key_full_name", contactSettings.getFullName());
		edit.remove("sp_key_first_name");
		if(saveSecurityQuestions) {
			edit.putString("sp_pin" , contactSettings.getPinCode());
			edit.putString("sp_s_answer", contactSettings.getSecretAnswer());
			edit.putString("sp_s_question", contactSettings.getSecretQuestion());
		}
		if(saveUserPhone) {
			edit.putBoolean(PERSONAL_PHONE_HAS_BEEN_SET, true);
		}
		edit.apply();
	}
	
	/**
	 * Stores the country code and the national number under the two keys that readPhoneNumber and
	 * hasPhone read back. It makes the same writes as setPhoneNumber.
	 */
	public static void savePhone(PhoneNumber phone, Context context){
		getSharedPreferences(context).edit()
				.putString("sp_key_new_phone_code", phone.getCountryCode())
				.putLong("sp_key_new_phone_number", phone.getNationalNumber())
				.apply();
	}
	
	/**
	 * Replaces the whole stored record with the output of MedicalRecord.toJson, including any
	 * image-reference keys that saveMedicalRecordPhoto had merged into the same JSON.
	 */
	public static void saveMedicalRecord(Context c, MedicalRecord medicalRecord) {
		getSharedPreferences(c).edit().putString("sp_key_medical_record", MedicalRecord.toJson(medicalRecord).toString()).apply();
	}

	/**
	 * With nothing stored, it parses "{}", so MedicalRecord.fromJson always receives text rather
	 * than null.
	 */
	public static MedicalRecord loadMedicalRecord(Context c){
		return MedicalRecord.fromJson(getSharedPreferences(c).getString("sp_key_medical_record", "{}"));
	}

	/**
	 * Returns the raw stored values, either of which may be null. Unlike
	 * getCountryEmergencyInfoOrDefault, it applies no fallback country.
	 */
	public static EmergencyInfo getEmergencyInfo(Context context) {
		String countryCode = getSharedPreferences(context).getString("emergency_country_code", null);
		String countryName = getSharedPreferences(context).getString("emergency_country_name", null);
		return new EmergencyInfo(countryCode, countryName);
	}

	/**
	 * Resolves a Country that never depends on a blank stored code, then asks
	 * EmergencyInfoProvider for that country's emergency details.
	 */
	public static CountryEmergencyInfo getCountryEmergencyInfoOrDefault(Context context) {
		Country country = resolveEmergencyCountry(context);
		return EmergencyInfoProvider.instance().getCountryEmergencyInfo(country, context);
	}

	/**
	 * A missing or blank stored code is treated as "US". The code is looked up first in
	 * CountryListProvider, then in EmergencyInfoProvider, and finally the US entry is used. For
	 * example, a stored code that neither provider knows ends up resolving to the US country.
	 */
	private static Country resolveEmergencyCountry(Context context) {
		String countryCode = getSharedPreferences(context).getString("emergency_country_code", null);
		if(Utils.isBlank(countryCode)) {
			countryCode = "US";
		}
		Country res = CountryListProvider.findCountryByCode(countryCode, context);
		if(res == null) {
			res = EmergencyInfoProvider.instance().findCountryByCode(countryCode, context);
		}
		return res != null ? res : CountryListProvider.findCountryByCode("US", context);
	}


	
	/**
	 * If the full name is blank and the legacy first-name key holds text, that text is copied into
	 * sp_key_full_name and the legacy key is removed, so reading here also performs the migration.
	 * Contacts come from the JSON array through loadEmergencyContacts. The PIN and secret fields
	 * are null when they were never saved.
	 */
	public static ContactSettings getContactSettings(Context context) {
		SharedPreferences sharedPreferences = getSharedPreferences(context);
		PhoneNumber phone = readPhoneNumber(context, sharedPreferences);
		String userName = sharedPreferences.getString("sp_key_full_name", null);
		if(Utils.isBlank(userName)) {
			userName = sharedPreferences.getString("sp_key_first_name", null);
			if(Utils.isNotBlank(userName)) {
				sharedPreferences.edit().putString("sp_key_full_name", userName).remove("sp_key_first_name").apply();
			}
		}
		List<Contact> contacts = loadEmergencyContacts(context);
		return new ContactSettings(userName , phone , contacts)
				.pinCode(sharedPreferences.getString("sp_pin" , null))
				.secretQuestion(sharedPreferences.getString("sp_s_question" , null))
				.secretAnswer(sharedPreferences.getString("sp_s_answer" , null));
	}

	/**
	 * -1 marks a missing number. A PhoneNumber is built only when a code is stored and the number
	 * is not -1; otherwise the result is null. hasPhone checks the same key with Long.MIN_VALUE as
	 * its missing-value default.
	 */
	private static PhoneNumber readPhoneNumber(Context context, SharedPreferences sharedPreferences) {
		String phoneCode = sharedPreferences.getString("sp_key_new_phone_code", null);
		Long phoneNumber = sharedPreferences.getLong("sp_key_new_phone_number", -1);
		PhoneNumber phone = null;
		if (phoneCode != null && phoneNumber != -1){
			phone = new PhoneNumber(phoneCode, phoneNumber, context);
		}
		return phone;
	}

	public static PhoneNumber readPhoneNumber(Context context) {
		return readPhoneNumber(context, getSharedPreferences(context));
	}

	/**
	 * Writes the code and the name together, so getEmergencyInfo and resolveEmergencyCountry see
	 * them change as a pair.
	 */
	public static void saveEmergencyNumberCountry(String countryCode, String countryName, Context context) {
		SharedPreferences sharedPreferences = getSharedPreferences(context);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putString("emergency_country_code", countryCode);
		edit.putString("emergency_country_name", countryName);
		edit.apply();
	}

	/**
	 * Uses the country_code key, which is separate from the emergency_country_code key behind the
	 * emergency-number lookup.
	 */
	public static void saveLastCountryCode(String code, Context context) {
		getSharedPreferences(context).edit().putString(COUNTRY_CODE, code).apply();
	}

	public static String getLastCountryCode(Context context) {
		return getSharedPreferences(context).getString(COUNTRY_CODE, null);
	}


	
	/**
	 * Reads the legacy comma-separated email list from the context's preferences file.
	 */
	public static List<String> getOldEmergencyEmails(Context context) {
		return getOldEmergencyEmails(getSharedPreferences(context));
	}
	
	/**
	 * A missing key gives an empty list that cannot be modified. A stored empty string gives a
	 * one-element list holding "", because String.split returns a single empty piece. The result
	 * of Arrays.asList has a fixed size, so callers cannot add to it.
	 */
	private static List<String> getOldEmergencyEmails(SharedPreferences sharedPreferences) {
		if(sharedPreferences.contains("sp_key_frient_emails")){
			return Arrays.asList(sharedPreferences.getString("sp_key_frient_emails", null).split(","));
		}
		return Collections.emptyList();
	}
	
	public static List<PhoneNumber> getOldEmergencyPhonesV2(Context context) {
		return getOldEmergencyPhonesV2(getSharedPreferences(context), context);
	}
	
	/**
	 * Each comma-separated entry has the form code_number. For example, "1_5550100" gives the code
	 * "1" and the number 5550100. An entry without an underscore fails on split[1] with
	 * ArrayIndexOutOfBoundsException, and a non-numeric number part throws NumberFormatException.
	 */
	private static List<PhoneNumber> getOldEmergencyPhonesV2(SharedPreferences sharedPreferences, Context context) {
		if (sharedPreferences.contains("sp_new_key_frient_phones")){
			List<PhoneNumber> res = new ArrayList<PhoneNumber>();
			String[] phones = sharedPreferences.getString("sp_new_key_frient_phones", null).split(",");
			for (String phoneStr : phones) {
				String[] split = phoneStr.split("_");
				res.add(new PhoneNumber(split[0], Long.parseLong(split[1]), context));
			}
			return res;
		}
		return Collections.emptyList();
	}
	
	/**
	 * Returns the legacy phone list as stored strings, without parsing them into PhoneNumber
	 * objects.
	 */
	public static List<String> getOldEmergencyPhones(Context context) {
		return getOldEmergencyPhones(getSharedPreferences(context));
	}
	
	/**
	 * Returns the legacy single-string user phone, or null once clearContactsAndSecurityQuestions
	 * has removed it.
	 */
	public static String getOldUserPhone(Context context){
		return getSharedPreferences(context).getString("sp_key_phone", null);		
	}
	
	/**
	 * Splits the legacy comma-separated phone string. It has the same empty and fixed-size list
	 * behaviour as getOldEmergencyEmails.
	 */
	public static List<String> getOldEmergencyPhones(SharedPreferences sharedPreferences ) {
		if (sharedPreferences.contains("sp_key_frient_phones")){
			return Arrays.asList(sharedPreferences.getString("sp_key_frient_phones", null).split(","));
		}
		return Collections.emptyList();
	}

	/**
	 * Returns null when the key is absent. Unparsable JSON is rethrown as a RuntimeException:
	 * loadHomeAddress catches it, while loadSelectedMapAddress and loadLastAddress pass it on to
	 * their callers.
	 */
	private static AppAddress loadAddress(String key, Context context) {
		String theAddress = getSharedPreferences(context).getString(key, null);
		if (theAddress != null) {
			try {
				return AppAddress.fromJSONString(theAddress);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		} else {
			return null;
		}
	}

	/**
	 * For a null address it stores a null string, which the SharedPreferences editor treats as
	 * removing the key, so loadAddress then returns null.
	 */
	private static void saveAddress(Context context, AppAddress address, String key) {
		SharedPreferences sharedPreferences = getSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (address != null) {
			editor.putString(key, address.toJSON().toString());
		} else {
			editor.putString(key, null);
		}
		editor.apply();
	}
	
	/**
	 * Latitude and longitude are narrowed to float, which keeps about seven significant digits, so
	 * 51.5073509 comes back as roughly 51.50735. A null location removes all three keys.
	 */
	public static void saveLocation(final Location location, final Context context) {
		SharedPreferences sharedPreferences = getSharedPreferences(context);
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		if(location != null) {
			editor.putFloat("lat", (float)location.getLatitude())
					.putFloat("lon", (float)location.getLongitude())
					.putFloat(ACCURACY, location.getAccuracy());
		} else {
			editor.remove("lat").remove("lon").remove(ACCURACY);
		}
		editor.apply();
	}
	
	/**
	 * Returns a location only when both "lat" and "lon" exist. A missing accuracy becomes 0, which
	 * setAccuracy still reports as present. The fix time is not stored, so the returned location
	 * carries the default time of 0.
	 */
	public static Location getLocation(final Context context){
		SharedPreferences sharedPreferences = getSharedPreferences(context);
		if (sharedPreferences.contains("lat") && sharedPreferences.contains("lon")){
			Location lastLocation = new Location("CUSTOM");
			lastLocation.setLatitude(sharedPreferences.getFloat("lat", 0));
			lastLocation.setLongitude(sharedPreferences.getFloat("lon", 0));
			lastLocation.setAccuracy(sharedPreferences.getFloat(ACCURACY, 0));
			return lastLocation;
		}
		return null;
	}
	
	/**
	 * Defaults to true until setScreenTimeoutEnabled stores false.
	 */
	public static boolean isScreenTimeoutEnabled(Context applicationContext) {
		return getSharedPreferences(applicationContext).getBoolean(SCREEN_TIMEOUT_ENABLED, true); 
		
	}
	
	public static void setScreenTimeoutEnabled(boolean timeoutEnabled, Context applicationContext) {
		getSharedPreferences(applicationContext).edit().putBoolean(SCREEN_TIMEOUT_ENABLED, timeoutEnabled).apply();
	}
	
	/**
	 * Reads the boolean resource pro_mode instead of a preference, so no method in this class can
	 * change the result.
	 */
	public static boolean isPebbleWatchEnabled(Context context){
		return context.getResources().getBoolean(R.bool.pro_mode);
	}

	/**
	 * Removes the legacy contact lists, both name keys, both phone formats, the emergency country
	 * and the security question fields. The em_contacts JSON array, PERSONAL_PHONE_HAS_BEEN_SET
	 * and the medical record are not touched.
	 */
	public static void clearContactsAndSecurityQuestions(Context context) {
		getSharedPreferences(context)
				.edit()
				.remove("sp_key_frient_emails")
				.remove("sp_new_key_frient_phones")
				.remove("sp_key_frient_phones")
				.remove("sp_key_first_name")
				.remove("sp_key_full_name")
				.remove("sp_key_phone")
				.remove("sp_key_new_phone_code")
				.remove("sp_key_new_phone_number")
				.remove("emergency_country_code")
				.remove("emergency_country_name")
				.remove("sp_pin")
				.remove("sp_s_answer")
				.remove("sp_s_question")
				.apply();
	}

	private static final String HOME_ADDRESS = "sp_key_home_address";

	/**
	 * A null address clears the stored home address through saveAddress.
	 */
	public static void saveHomeAddress(Context context, AppAddress appAddress) {
		saveAddress(context, appAddress, HOME_ADDRESS);
	}

	/**
	 * Swallows the RuntimeException that loadAddress throws for corrupt JSON and returns null, so
	 * isHomeAddressAvailable treats a corrupt entry the same as a missing one.
	 */
	public static AppAddress loadHomeAddress(Context context) {
		try {
			return loadAddress(HOME_ADDRESS, context);
		} catch (RuntimeException e) {
			return null;
		}
	}

	public static boolean isHomeAddressAvailable(Context context) {
		return loadHomeAddress(context) != null;
	}

	private static final String DISABLED = "app_home_disabled";

	/**
	 * homeModeDisabled must not be null, because putBoolean unboxes it.
	 */
	public static void onHomeModeDisabled(Context context,Boolean homeModeDisabled) {
		getSharedPreferences(context).edit().putBoolean(DISABLED, homeModeDisabled).apply();
	}

	public static Boolean isHomeModeDisabled(Context context) {
		return getSharedPreferences(context).getBoolean(DISABLED, false);
	}
	
	private static final String APP_RESUME_TIME_KEY = "app_resume_time";
	private static final String LAST_HOME_MODE_CHECK_TIME = "last_home_mode_check_time";
	
	/**
	 * Stores SystemClock.elapsedRealtime(), which counts milliseconds since boot, including deep
	 * sleep, and restarts at each reboot. It is only comparable with LAST_HOME_MODE_CHECK_TIME,
	 * which uses the same clock.
	 */
	public static void onAppResumed(Context context) {
		long appResumeTime = SystemClock.elapsedRealtime();
		getSharedPreferences(context).edit().putLong(APP_RESUME_TIME_KEY, appResumeTime).apply();
	}

	private static final String HOME_MODE_ALREADY_SHOWN = "home_mode_already_shown";
	/**
	 * Defaults to false, and markHomeModePopupShown sets it to true.
	 */
	public static boolean isHomeModePopupShown(Context context) {
		return getSharedPreferences(context).getBoolean(HOME_MODE_ALREADY_SHOWN, false);
	}

	public static void markHomeModePopupShown(Context context) {
		getSharedPreferences(context).edit().putBoolean(HOME_MODE_ALREADY_SHOWN, true).apply();
	}

	/**
	 * delay is in milliseconds, the unit of elapsedRealtime. The result is true when delay is 0 or
	 * less, or when no check has been marked. Otherwise the app must have resumed at or after the
	 * last mark, and more than delay ms must have passed since that mark. Example: with a mark at
	 * 10 000, a resume at 12 000, the clock at 16 000 and a delay of 5 000, both tests hold and
	 * the result is true; with a delay of 7 000, 17 000 is not below 16 000, so the result is
	 * false.
	 */
	public static boolean shouldPerformHomeModeActions(Context context, int delay) {
		if(delay <= 0){
			return true;
		}
		SharedPreferences sp = getSharedPreferences(context);
		long lastHomeModeCheckTime = sp.getLong(LAST_HOME_MODE_CHECK_TIME, -1);
		if(lastHomeModeCheckTime == -1) {
			return true;
		}
		// A resume at exactly the same millisecond as the mark still counts as coming after the
		// check.
		boolean wasAppResumedAfterLastCheck = lastHomeModeCheckTime <= sp.getLong(APP_RESUME_TIME_KEY, -1);
		boolean shouldShowHome = lastHomeModeCheckTime + delay < SystemClock.elapsedRealtime();
		return wasAppResumedAfterLastCheck && shouldShowHome;
	}

	/**
	 * Removes the mark, so the next shouldPerformHomeModeActions call returns true right away.
	 */
	public static void clearHomeModeActionsAsPerformed(Context context) {
		getSharedPreferences(context).edit().remove(LAST_HOME_MODE_CHECK_TIME).apply();
	}
	
	/**
	 * Records the time of this check on the same boot-relative clock that onAppResumed uses.
	 */
	public static void markHomeModeActionsAsPerformed(Context context) {
		getSharedPreferences(context).edit().putLong(LAST_HOME_MODE_CHECK_TIME, SystemClock.elapsedRealtime()).apply();
	}

	private static final String HOME_SCREEN_MODE = "home_screen_mode";
	
	/**
	 * Stores the enum constant's name, so renaming a constant leaves values saved under the old
	 * name unreadable to valueOf.
	 */
	public static void saveHomeScreenMode(Context context, HomeModeActions.Mode mode){
		getSharedPreferences(context).edit().putString(HOME_SCREEN_MODE, mode.name()).apply();
	}
	
	/**
	 * Defaults to NotAtHome. A stored name that no longer matches a constant is overwritten with
	 * NotAtHome, so the lookup failure happens only once.
	 */
	public static HomeModeActions.Mode loadHomeScreenMode(Context context){
		String modeName = getSharedPreferences(context).getString(HOME_SCREEN_MODE,
				HomeModeActions.Mode.NotAtHome.name());
		try {
			return HomeModeActions.Mode.valueOf(modeName);
		}catch (IllegalArgumentException e){
			saveHomeScreenMode(context, HomeModeActions.Mode.NotAtHome);
			return HomeModeActions.Mode.NotAtHome;
		}
	}

	private static final String SELECTED_MAP_ADDRESS = "selected_map_home_address";
	
	/**
	 * A null address removes the selection through saveAddress.
	 */
	public static void saveSelectedMapAddress(AppAddress location, Context context) {
		saveAddress(context, location, SELECTED_MAP_ADDRESS);
	}

	public static AppAddress loadSelectedMapAddress(Context context) {
		return loadAddress(SELECTED_MAP_ADDRESS, context);
	}

	/**
	 * The coordinates are written as floats on every call. Each optional field is written when it
	 * is present and removed otherwise, so a value from an earlier scan cannot stay attached to
	 * this one.
	 */
	public static void saveScannedLocation(QrCodeScanResult scanResult, Context c) {
		SharedPreferences.Editor ed = getSharedPreferences(c).edit();
		ed.putFloat("sl_lat", (float)scanResult.getLat())
		.putFloat("sl_lon", (float)scanResult.getLon());
		if (Utils.isNotBlank(scanResult.getLocation())){
			ed.putString("sl_loc", scanResult.getLocation());
		} else {
			ed.remove("sl_loc");
		}
		if (Utils.isNotBlank(scanResult.getNotes())){
			ed.putString("sl_notes", scanResult.getNotes());
		} else {
			ed.remove("sl_notes");
		}
		if (Utils.isNotBlank(scanResult.getVersion())){
			ed.putString("sl_version", scanResult.getVersion());
		} else {
			ed.remove("sl_version");
		}
		if (scanResult.getLocationData() != null){
			ed.putString("sl_loc_data", scanResult.getLocationData().toJSON().toString());
		} else {
			ed.remove("sl_loc_data");
		}
		if (scanResult.getOrigination() != null){
			ed.putString("orig", scanResult.getOrigination().name());
		} else {
			ed.remove("orig");
		}
		ed.apply();
	}
	
	/**
	 * The sl_lat key marks that a scan was saved; without it the method returns null. A missing
	 * origination defaults to qr, and an unknown stored name makes valueOf throw
	 * IllegalArgumentException. Invalid location-data JSON is rethrown as a RuntimeException.
	 */
	public static QrCodeScanResult loadScannedLocation(Context c){
		SharedPreferences sp = getSharedPreferences(c);
		if (!sp.contains("sl_lat")){
			return null;
		}
		float lat = sp.getFloat("sl_lat", -1);
		float lon = sp.getFloat("sl_lon", -1);
		String loc = sp.getString("sl_loc", null);
		String nt = sp.getString("sl_notes", null);
		String version = sp.getString("sl_version", null);
		String locationDataJson = sp.getString("sl_loc_data", null);
		String origination = sp.getString("orig", null);
		ScannedLocationData data = null;
		if (locationDataJson != null){
			try {
				data = ScannedLocationData.fromJson(new JSONObject(locationDataJson));
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
		QrCodeScanResult res = new QrCodeScanResult.Builder().setLat(lat).setLon(lon).location(loc).notes(nt).
				locationData(data).origination(origination == null ? AddressOrigination.qr : AddressOrigination.valueOf(origination)).version(version).build();
		return res;
	}

	/**
	 * Reads the count, adds one and stores it back. A missing key counts as 0, so the first call
	 * stores 1.
	 */
	public static void incrementTestSendAttempts(Context context) {
		SharedPreferences sharedPreferences = getSharedPreferences(context);
		int attemps = sharedPreferences.getInt(TEST_SEND_ATTEMPTS, 0);
		sharedPreferences.edit().putInt(TEST_SEND_ATTEMPTS, attemps + 1).apply();
	}

	public static int getTestSendAttempts(Context context) {
		return getSharedPreferences(context).getInt(TEST_SEND_ATTEMPTS, 0);
	}

	/**
	 * Removes the test-send counter, so getTestSendAttempts returns 0 until the next increment.
	 */
	public static void clearMaxAttempts(Context context) {
		getSharedPreferences(context).edit().remove(TEST_SEND_ATTEMPTS).apply();
	}
	
	/**
	 * Writes the same two keys as savePhone, so either method replaces the number that the other
	 * stored.
	 */
	public static void setPhoneNumber(PhoneNumber phoneNumber, Context context){
		getSharedPreferences(context).edit()
				.putString("sp_key_new_phone_code", phoneNumber.getCountryCode())
				.putLong("sp_key_new_phone_number", phoneNumber.getNationalNumber())
				.apply();
	}

	/**
	 * Throws a RuntimeException when the stored JSON cannot be parsed, because it does not wrap
	 * loadAddress the way loadHomeAddress does.
	 */
	public static AppAddress loadLastAddress(Context c) {
		return loadAddress(LAST_ADDRESS, c);
	}

	public static boolean isPermissionPromptShown(Context c){
		return getSharedPreferences(c).getBoolean(PERMISSION_PROMPT_SHOWN, false);
	}
	
	/**
	 * Sets the flag permanently; no method here sets it back to false.
	 */
	public static void permissionPromptShown(Context c){
		getSharedPreferences(c).edit().putBoolean(PERMISSION_PROMPT_SHOWN, true).apply();
	}
	
	public static void saveLastAddress(AppAddress last, Context c) {
		saveAddress(c, last, LAST_ADDRESS);
	}

	/**
	 * After parsing, each returned address is tagged with the wifi origination, whatever
	 * origination was stored with it.
	 */
	public static List<AppAddress> loadSmartLocations(Context c) {
		List<AppAddress> res = loadLocationsImpl(Datasource.SMART_LOCATIONS, c);
		if(res != null) {
			for(AppAddress address : res) {
				address.setOrigination(AddressOrigination.wifi);
			}
		}
		return res;
	}

	/**
	 * Checks only for a non-empty array, without parsing the addresses inside it. Malformed JSON
	 * gives false here, while loadSmartLocations would throw for the same text.
	 */
	public static boolean hasSmartLocations(Context c) {
		JSONArray array;
		String jsonLocations = getSharedPreferences(c).getString(SMART_LOCATIONS, null);
		if (StringUtils.isBlank(jsonLocations)){
			return false;
		}
		try {
			array = new JSONArray(jsonLocations);
			return array.length() != 0;
		} catch (JSONException e) {
		}
		return false;
	}

	public static void saveSmartLocations(List<AppAddress> locations, Context context) {
		saveLocationsImpl(locations, SMART_LOCATIONS, context);
	}

	public static List<AppAddress> loadRetraceLocations(Context c) {
		return loadLocationsImpl(RETRACE_LOCATIONS, c);
	}

	public static void saveRetraceLocations(List<AppAddress> addresses, Context c) {
		saveLocationsImpl(addresses, RETRACE_LOCATIONS, c);
	}

	/**
	 * Replaces the whole list under the key. An empty list is stored as "[]", which
	 * hasSmartLocations reports as having no locations.
	 */
	private static void saveLocationsImpl(List<AppAddress> locations, String key, Context context) {
		JSONArray array = new JSONArray();
		try {
			int i = 0;
			for (AppAddress appAddress : locations) {
				array.put(i++, appAddress.toJSON());
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		getSharedPreferences(context).edit().putString(key, array.toString()).apply();
	}

	/**
	 * A missing or blank value gives an empty list that cannot be modified. Malformed JSON, or an
	 * element that is not an object, is rethrown as a RuntimeException.
	 */
	private static List<AppAddress> loadLocationsImpl(String key, Context context) {
		JSONArray array;
		String jsonLocations = getSharedPreferences(context).getString(key, null);
		if (StringUtils.isBlank(jsonLocations)){
			return Collections.emptyList();
		}
		try {
			array = new JSONArray(jsonLocations);
			List<AppAddress> res = new ArrayList<AppAddress>(array.length());
			for(int i = 0; i < array.length(); i++){
				res.add(AppAddress.fromJSON(array.getJSONObject(i)));
			}
			return res;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Uses a fixed 200 m accuracy threshold, unlike the GPS variant, which takes its threshold
	 * from a resource.
	 */
	public static void saveLastAccurateLocation(Location location, Context c) {
		saveLastAccurateLocation(location, c, LAST_ACCURATE_LOCATION, 200.0F);
	}
	
	/**
	 * Overwrites the stored value with no accuracy or freshness check. location must not be null,
	 * because it is wrapped in a new AppAddress.
	 */
	public static void saveLastLocation(Location location, Context c) {
		saveLocation(location, LAST_LOCATION, getSharedPreferences(c));
	}
	
	public static Location loadLastLocation(Context c) {
		return loadLocationFromPrefs(getSharedPreferences(c), LAST_LOCATION, c);
	}

	/**
	 * Uses the integer resource gps_accuracy_in_meters as its threshold and keeps its own key, so
	 * it does not compete with LAST_ACCURATE_LOCATION.
	 */
	public static void saveLastGpsAccurateLocation(Location location, Context c) {
		saveLastAccurateLocation(location, c, LAST_GPS_ACCURATE_LOCATION, c.getResources().getInteger(R.integer.gps_accuracy_in_meters));
	}

	/**
	 * Drops a fix that has no accuracy or whose accuracy is worse than the threshold. It then
	 * replaces the stored fix only when none is stored or the new one has a strictly later
	 * getTime(). Example at 200 m: a 150 m fix at time 1000 replaces a stored fix at 900 but not
	 * one at 1000. location must not be null.
	 */
	private static void saveLastAccurateLocation(Location location, Context c, final String key, final float maxAccuracyInMeters) {
		if(!isAccurateLocation(location, maxAccuracyInMeters)){
			return;
		}
		SharedPreferences sharedPreferences = getSharedPreferences(c);
		Location loc = loadLocationFromPrefs(sharedPreferences, key, c);
		boolean shouldUpdateLastLocation = loc == null || location.getTime() > loc.getTime();
		if(shouldUpdateLastLocation){
			saveLocation(location, key, sharedPreferences);
		}
	}
	
	/**
	 * Stores the location as AppAddress JSON, which loadLocationFromPrefs turns back into a
	 * Location through AppAddress.fromJSON(...).getLocation().
	 */
	private static void saveLocation(Location location, String key, SharedPreferences sp) {
		sp.edit().putString(key, new AppAddress(location).toJSON().toString()).apply();
	}

	/**
	 * The bound is inclusive, so an accuracy of exactly 200.0 passes a threshold of 200. A fix
	 * without accuracy fails whatever its reported value.
	 */
	public static boolean isAccurateLocation(Location location, final float maxAccuracyInMeters) {
		return location.hasAccuracy() && location.getAccuracy() <= maxAccuracyInMeters;
	}

	
	/**
	 * Returns null when nothing was saved or the stored text cannot be parsed.
	 */
	public static Location getLastAccurateLocation(Context context) {
		return loadLocationFromPrefs(getSharedPreferences(context), LAST_ACCURATE_LOCATION, context);
	}
	
	public static Location getLastGpsAccurateLocation(Context context) {
		return loadLocationFromPrefs(getSharedPreferences(context), LAST_GPS_ACCURATE_LOCATION, context);
	}
	
	/**
	 * A blank or missing value gives null. Unparsable JSON is reported to Analytics when
	 * report-task errors are enabled, and null is returned; the address loaders throw in the same
	 * situation.
	 */
	private static Location loadLocationFromPrefs(SharedPreferences sharedPreferences, String key, Context context) {
		String locStr = sharedPreferences.getString(key, null);
		if (StringUtils.isBlank(locStr)) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(locStr);
			return AppAddress.fromJSON(json).getLocation();
		} catch (JSONException e) {
			if(Analytics.shouldSubmitReportTaskErrors(context)){
				Analytics.reportHandledException(e, "Failed to parse location str: " + locStr);
			}
			return null;
		}
	}
	
	/**
	 * Records the refusal permanently; no method here clears it.
	 */
	public static void userRefusedFromSmartLocationSetup(Context context){
		getSharedPreferences(context).edit().putBoolean(USER_REFUSED_FROM_SMART_LOCATION_SETUP, true).apply();
	}
	
	public static boolean isUserRefusedFromSmartLocationSetup(Context context){
		return getSharedPreferences(context).getBoolean(USER_REFUSED_FROM_SMART_LOCATION_SETUP, false);
	}
	
	/**
	 * The set holds millisecond times as strings. The set returned by getStringSet is only read,
	 * because Android forbids changing it. The values go into a TreeSet sorted ascending, which is
	 * trimmed to maxEventsCount by dropping the oldest. A non-numeric entry throws
	 * NumberFormatException.
	 */
	public static SortedSet<Long> loadEventReportTimeList(Context context){
		Set<String> strSet = getSharedPreferences(context).getStringSet(EVENT_REPORT_TIME_LIST, Collections.<String>emptySet());
		TreeSet<Long> res = new TreeSet<Long>();
		if(strSet.isEmpty()){
			return res;
		}
		for(String s: strSet){
			res.add(Long.parseLong(s));
		}
		trimToSize(res, maxEventsCount(context));
		return res;
	}

	/**
	 * Removes the smallest, and so oldest, times first. For example, {1, 2, 3, 4} with a maxCount
	 * of 2 keeps {3, 4}.
	 */
	private static void trimToSize(SortedSet<Long> res, int maxCount) {
		while(res.size() > maxCount){
			res.remove(res.first());
		}
	}
	
	/**
	 * Adds the two per-24-hour resource limits and 5. With limits of 3 and 2, the cap is 10
	 * entries.
	 */
	private static int maxEventsCount(Context context){
		Resources r = context.getResources();
		return r.getInteger(R.integer.max_post_to_server_per_24_hrs) + r.getInteger(R.integer.max_test_sends_per_24_hours) + 5;
	}

	/**
	 * Loads the trimmed set, adds the time, trims again and writes a new string set. A time
	 * already in the set collapses into one entry, and once the cap is reached, each new time
	 * pushes out the oldest.
	 */
	public static void trackEventReport(Context context, long time){
		SortedSet<Long> set = loadEventReportTimeList(context);
		set.add(time);
		trimToSize(set, maxEventsCount(context));
		Set<String> strSet = new HashSet<String>();
		for(Long l : set){
			strSet.add(Long.toString(l));
		}
		getSharedPreferences(context).edit().putStringSet(EVENT_REPORT_TIME_LIST, strSet).apply();
	}
	
	/**
	 * Returns true when the set is empty, holds fewer than the cap, spans at least a day from
	 * oldest to newest, or has its newest entry at least a day old. Example: with a cap of 10 and
	 * ten entries spread over 3 hours, the newest one hour ago, all tests fail and the result is
	 * false.
	 */
	public static boolean validateEventReportSpam(Context context) {
		SortedSet<Long> set = loadEventReportTimeList(context);
		if(set.isEmpty()){
			return true;
		}
		long first = set.first();
		long last = set.last();
		return set.size() < maxEventsCount(context) || last - first >= AlarmManager.INTERVAL_DAY || last <= System.currentTimeMillis() - AlarmManager.INTERVAL_DAY;
	}
	
	/**
	 * Stores the reference under the photoImageReference key inside the medical record JSON.
	 */
	public static void savePhotoImageReference(UriMediaReference ref, final Context context){
		saveMedicalRecordPhoto(ref, "photoImageReference", context);
	}
	
	/**
	 * Stores the reference under the houseImageReference key inside the medical record JSON.
	 */
	public static void saveHouseImageReference(UriMediaReference ref, final Context context) {
		saveMedicalRecordPhoto(ref, "houseImageReference", context);
	}
	
	/**
	 * Parses the stored record (or "{}"), sets or replaces just this key with ref.toJson(), and
	 * writes the record back, leaving the other fields untouched. If the stored record cannot be
	 * parsed, the error is logged and nothing is written.
	 */
	private static void saveMedicalRecordPhoto(UriMediaReference ref, String key, final Context context) {
		SharedPreferences sharedPreferences = getSharedPreferences(context);
		String medicalRecord = sharedPreferences.getString("sp_key_medical_record", "{}");
		try {
			JSONObject json = new JSONObject(medicalRecord);
			json.put(key, ref.toJson());
			sharedPreferences.edit().putString("sp_key_medical_record", json.toString()).apply();
		} catch (JSONException e) {
			Logger.e("PotholeAlert", "Failed to parse media record json", e);
		}		
	}
	
	private static final String ASK_B_DIALING = "ask_b_dialing";

	/**
	 * Defaults to false until setAskBeforeDialing stores true.
	 */
	public static boolean shouldAskBeforeDialing(Context c) {
		return getSharedPreferences(c).getBoolean(ASK_B_DIALING, false);
	}

	public static void setAskBeforeDialing(boolean ask, Context c) {
		getSharedPreferences(c).edit().putBoolean(ASK_B_DIALING, ask).apply();
	}

	/**
	 * Also set by saveSettings when saveUserPhone is true. It stays set after
	 * clearContactsAndSecurityQuestions.
	 */
	public static boolean isPersonalPhoneNumberHasBeenSaved(Context c) {
		return getSharedPreferences(c).getBoolean(PERSONAL_PHONE_HAS_BEEN_SET, false);
	}

	public static void markPersonalPhoneNumberAsSaved(Context c) {
		getSharedPreferences(c).edit().putBoolean(PERSONAL_PHONE_HAS_BEEN_SET, true).apply();
	}


	/**
	 * Holds the same literal as the sp_key_full_name strings that saveSettings, getContactSettings
	 * and clearContactsAndSecurityQuestions use, so all of them read and write one entry.
	 */
	private static final String USER_FULL_NAME_KEY = "sp_key_full_name";

	public static void saveFullName(String fullName, Context c) {
		getSharedPreferences(c).edit().putString(USER_FULL_NAME_KEY, fullName).apply();
	}


	public static String loadFullName(Context c) {
		return getSharedPreferences(c).getString(USER_FULL_NAME_KEY, null);
	}

	/**
	 * After removal, qrModeExitTime returns null.
	 */
	public static void removeQrModeExitTime(Context c) {
		getSharedPreferences(c).edit().remove(QR_MODE_EXIT_TIME).apply();
	}

	/**
	 * Defaults to false, and markText911MessageDisplayed sets it to true.
	 */
	public static boolean isText911MessageDisplayed(Context c) {
		return getSharedPreferences(c).getBoolean(TEXT_911_MESSAGE_DISPLAYED, false);
	}

	public static void markText911MessageDisplayed(Context c) {
		getSharedPreferences(c).edit().putBoolean(TEXT_911_MESSAGE_DISPLAYED, true).apply();

	}

	/**
	 * A contact with a blank id is added with a new id; otherwise the stored entry with the same
	 * id is replaced.
	 */
	public static void saveEmergencyContact(Contact contact, Context c){
		updateEmergencyContacts(new EmergencyContactSaveOperation(contact), c);
	}

	/**
	 * Removes each stored entry whose id matches this contact's id.
	 */
	public static void deleteEmergencyContact(Contact contact, Context c){
		updateEmergencyContacts(new EmergencyContactDeleteOperation(contact), c);
	}

	/**
	 * Reads the stored array (or "[]"), lets the modifier change or replace it, and writes the
	 * result back. If the stored JSON cannot be parsed, or the modifier hits an entry without an
	 * "id", a RuntimeException is thrown and nothing is written.
	 */
	private static void updateEmergencyContacts(EmergencyContactJsonModifier modifier, Context c){
		SharedPreferences sp = getSharedPreferences(c);
		String contactsStr = sp.getString(EMERGENCY_CONTACTS_KEY, "[]");
		try {
			JSONArray json = new JSONArray(contactsStr);
			sp.edit().putString(EMERGENCY_CONTACTS_KEY, modifier.modify(json).toString()).apply();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}


	/**
	 * Builds one Contact per stored JSON object, in array order. Any parse failure aborts the
	 * whole load with a RuntimeException instead of skipping the bad entry.
	 */
	public static List<Contact> loadEmergencyContacts(Context c) {
		try {
			JSONArray json = loadContactsJsonArray(c);
			int len = json.length();
			List<Contact> res = new ArrayList<Contact>(len);
			for(int i = 0; i < len; i++){
				res.add(Contact.fromJson(json.getJSONObject(i), c));
			}
			return res;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Keeps only the contacts whose phone number is not null, in their stored order.
	 */
	public static List<Contact> loadEmergencyContactsWithPhone(Context c) {
		List<Contact> res = new ArrayList<Contact>();
		List<Contact> contacts = loadEmergencyContacts(c);
		for(Contact contact: contacts){
			if(contact.getPhoneNumber() != null){
				res.add(contact);
			}
		}
		return res;
	}

	/**
	 * With nothing stored, it parses "[]", so callers always get an array, possibly empty.
	 */
	private static JSONArray loadContactsJsonArray(Context c) throws JSONException {
		SharedPreferences sp = getSharedPreferences(c);
		String contactsStr = sp.getString(EMERGENCY_CONTACTS_KEY, "[]");
		return new JSONArray(contactsStr);
	}

	/**
	 * Checks the raw JSON through Contact.getContactPhoneNumber, without building Contact objects,
	 * and stops at the first entry that has a phone.
	 */
	public static boolean hasEmergencyContactWithPhone(Context c){
		try {
			JSONArray array = loadContactsJsonArray(c);
			int length = array.length();
			for(int i = 0; i < length; i++){
				JSONObject json = array.getJSONObject(i);
				if(Contact.getContactPhoneNumber(json, c) != null){
					return true;
				}
			}
			return false;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Keeps the list that PostEvent.getRecentEvents returns for 24, appends the new event and
	 * rewrites the whole stored list. That returned list must accept add() for this to work.
	 */
	public static void savePostEvent(int contactsCount, boolean testSend, Context c) {
		List<PostEvent> events = PostEvent.getRecentEvents(readEvents(c), 24);
		events.add(new PostEvent(contactsCount, testSend));
		JSONArray eventsJson = PostEvent.toJson(events);
		saveJsonArray(eventsJson, KEY_POST_EVENTS, c);
	}

	/**
	 * Follows the same keep-recent, append and rewrite sequence as savePostEvent, applied to the
	 * verification-token event list.
	 */
	public static void saveGetPhoneVerificationTokenEvent(Context c) {
		List<GetPhoneVerificationTokenEvent> events = GetPhoneVerificationTokenEvent.getRecentEvents(readPhoneVerificationTokenEvents(c), 24);
		events.add(new GetPhoneVerificationTokenEvent());
		JSONArray eventsJson = GetPhoneVerificationTokenEvent.toJson(events);
		saveJsonArray(eventsJson, KEY_PHONE_VERIFICATION_TOKEN_EVENTS, c);
	}

	private static void saveJson(JSONObject json, String key, Context c){
		getSharedPreferences(c).edit().putString(key, json.toString()).apply();
	}

	private static void saveJsonArray(JSONArray json, String key, Context c){
		getSharedPreferences(c).edit().putString(key, json.toString()).apply();
	}

	private static List<PostEvent> readEvents(Context context) {
		return readList(KEY_POST_EVENTS, POST_EVENT_PARSER, context);
	}

	private static List<GetPhoneVerificationTokenEvent> readPhoneVerificationTokenEvents(Context context) {
		return readList(KEY_PHONE_VERIFICATION_TOKEN_EVENTS, GET_PHONE_VERIFICATION_TOKEN_PARSER, context);
	}

	/**
	 * Parses the stored array (or "[]") and passes each element, which must be a JSON object, to
	 * the parser, keeping their order. A JSONException is rethrown as a RuntimeException.
	 */
	private static <T> List<T> readList(String key, JsonObjectParser<T> parser, Context context) {
		SharedPreferences sharedPreferences = getSharedPreferences(context);
		String jsonString = sharedPreferences.getString(key, "[]");
		try {
			JSONArray json = new JSONArray(jsonString);
			List<T> res = new ArrayList<T>(json.length());
			for(int i = 0; i < json.length(); i++){
				JSONObject jsonObject = json.getJSONObject(i);
				T event = parser.parse(jsonObject);
				res.add(event);
			}
			return res;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Counts events whose test flag equals postTestEvent and whose time is strictly later than now
	 * minus one day. Example: an event exactly 24 hours old is no longer counted.
	 */
	public static int countPostEventsDuringLast24Hours(boolean postTestEvent, Context c){
		List<PostEvent> events = readEvents(c);
		long timeMillis = System.currentTimeMillis();
		int res = 0;
		long last24hr = timeMillis - AlarmManager.INTERVAL_DAY;
		for(PostEvent event: events){
			if(event.isTest() == postTestEvent && event.getTime() > last24hr){
				res++;
			}
		}
		return res;
	}


	/**
	 * Counts only non-test events and compares them with the max_sends_per_24_hours resource.
	 * Reaching the limit exactly already counts as reached.
	 */
	public static boolean isReportSendAlertLimitReached(Context context) {
		int maxSendsPer24Hours = context.getResources().getInteger(R.integer.max_sends_per_24_hours);
		return countPostEventsDuringLast24Hours(false, context) >= maxSendsPer24Hours;
	}


	/**
	 * Uses the same non-test count as isReportSendAlertLimitReached, compared with the
	 * max_post_to_server_per_24_hrs resource instead.
	 */
	public static boolean isReportPostLimitReached(Context context) {
		int maxEventsMailed = context.getResources().getInteger(R.integer.max_post_to_server_per_24_hrs);
		return countPostEventsDuringLast24Hours(false, context) >= maxEventsMailed;
	}
	
	/**
	 * Counts only test events and compares them with max_test_sends_per_24_hours.
	 */
	public static boolean isReportTestSendLimitReached(Context context) {
		int maxTestSends = context.getResources().getInteger(R.integer.max_test_sends_per_24_hours);
		return countPostEventsDuringLast24Hours(true, context) >= maxTestSends;
	}

	/**
	 * Test sends are excluded through NON_TEST_EVENT_PREDICATE. The result depends on the stored
	 * list being in ascending time order, because the walk from the end treats the last entries as
	 * the newest.
	 */
	public static Long calcTimeToNextPost(Context context) {
		int maxSends = context.getResources().getInteger(R.integer.max_sends_per_24_hours);
		List<PostEvent> events = readEvents(context);		
		return calcTimeToNextEvent(maxSends, events, NON_TEST_EVENT_PREDICATE);
	}

	/**
	 * A null predicate makes every token event count toward the
	 * max_phone_verification_get_tokens_per_24_hours limit.
	 */
	public static Long calcTimeToNextGetToken(Context context) {
		int maxVerifications = context.getResources().getInteger(R.integer.max_phone_verification_get_tokens_per_24_hours);
		return calcTimeToNextEvent(maxVerifications, readPhoneVerificationTokenEvents(context), null);
	}

	/**
	 * Walks the list from its end, counting events that pass the predicate (null means every
	 * event) and are newer than 24 hours. Once the count reaches maxEvents, it returns the
	 * milliseconds until the event that reached it turns 24 hours old. If the limit is hit before
	 * any event is counted, it returns a full day. Returns null when the limit is never
	 * reached, including for an empty list. Example with maxEvents 2, now at 100 h and events at
	 * 90 h and 95 h: 95 h is counted first, then 90 h reaches the limit, so the result is 90 + 24
	 * - 100 = 14 h.
	 */
	private static <T extends TimeEvent> Long calcTimeToNextEvent(int maxEvents, List<T> events, Predicate<T> predicate) {
		final long currentTimeMillis = System.currentTimeMillis();
		long last24hr = currentTimeMillis - AlarmManager.INTERVAL_DAY;
		int last24hCounter = 0;
		for(int i = events.size() - 1 ; i >= 0; i--){
			T event = events.get(i);
			if((predicate == null || predicate.match(event)) && event.getTime() > last24hr){
				last24hCounter++;
			}
			// With maxEvents of zero or less this is true on the first pass, which gives a full
			// day when that event is not counted.
			if (last24hCounter >= maxEvents){
				if (last24hCounter > 0){
					return event.getTime() + AlarmManager.INTERVAL_DAY - currentTimeMillis;
				} else {
					return AlarmManager.INTERVAL_DAY;
				}
			}
		}
		return null;
	}

	/**
	 * Stores false permanently; canEverAskForAddContacts returns true until this method runs.
	 */
	public static void neverAskForAddContactsAgain(Context context) {
		getSharedPreferences(context).edit().putBoolean(CAN_ASK_FOR_ADD_CONTACTS, false).apply();
	}
	
	public static boolean canEverAskForAddContacts(Context context) {
		return getSharedPreferences(context).getBoolean(CAN_ASK_FOR_ADD_CONTACTS, true);
	}

	public static String getOrCreateUid(Context context) {
		SharedPreferences pref = getSharedPreferences(context);
		String uid = pref.getString(APP_INSTALL_UID_KEY, null);
		// The id is created once as the device model, a hyphen and a random UUID, and then reused
		// until the preferences file is cleared. For example, a model "A1.2" gives "A1-2-"
		// followed by the UUID.
		if (uid == null) {
			uid = Build.MODEL + "-" + UUID.randomUUID().toString();
			// Replace invalid characters which may be in device model with valid
			uid = uid.replaceAll("[.#$\\[\\]]", "-");
			pref.edit().putString(APP_INSTALL_UID_KEY, uid).apply();
		}
		return uid;
	}

	public static void saveQrModeExitTime(Context context) {
		getSharedPreferences(context).edit().putLong(QR_MODE_EXIT_TIME, System.currentTimeMillis()).apply();
	}
	
	/**
	 * Long.MIN_VALUE serves as the never-saved default and is mapped to null, so callers can tell
	 * that case apart from any real time.
	 */
	public static Long qrModeExitTime(Context context) {
		long res = getSharedPreferences(context).getLong(QR_MODE_EXIT_TIME, Long.MIN_VALUE);
		return res == Long.MIN_VALUE ? null : res;
	}

	/**
	 * Decodes the stored category encoding. When nothing is stored, all PushCategory values are
	 * returned. Either way the list has a fixed size.
	 */
	public static List<PushCategory> getPushAlertsCategories(Context applicationContext) {
		SharedPreferences prefs = getSharedPreferences(applicationContext);
		if(prefs.contains("sp_key_push_categories")){
			return Arrays.asList(PushCategory.decode(prefs.getString("sp_key_push_categories", null)));
		}
		return getAllAvailableCategories();
	}

	private static List<PushCategory> getAllAvailableCategories() {
		return Arrays.asList(PushCategory.values());
	}


	/**
	 * The categories on the returned state are always replaced with those from
	 * getPushAlertsCategories. A missing or empty state, or any exception while deserializing
	 * through Utils.objectMapper(), gives a default state with a null string and those categories.
	 */
	public static PushAlertSettingsStateV2 getPushAlertSettingsState(Context applicationContext) {
		SharedPreferences sp = getSharedPreferences(applicationContext);
		List<PushCategory> categories = getPushAlertsCategories(applicationContext);
		try {
			String stateInJson = sp.getString("sp_key_push_alrt_st_v2", null);
			if(stateInJson == null || stateInJson.isEmpty()) {
				return new PushAlertSettingsStateV2((String)null, categories);
			}
			PushAlertSettingsStateV2 res = Utils.objectMapper().fromJson(stateInJson, PushAlertSettingsStateV2.class);
			res.setCategories(categories);
			return res;
		} catch (Exception e) {
			return new PushAlertSettingsStateV2((String)null, categories);
		}
	}

	public static String getPushRegistrationId(Context applicationContext) {
		SharedPreferences sp = getSharedPreferences(applicationContext);
		return sp.getString("fcm_push_notification_id", null);
	}

	/**
	 * A null state removes only the serialized state and leaves the stored categories. Otherwise
	 * the state JSON and its categories go into one editor and are applied together.
	 */
	public static void savePushAlertSettingsState(PushAlertSettingsStateV2 state,
	                                              Context applicationContext) {
		SharedPreferences sp = getSharedPreferences(applicationContext);
		
		if(state == null) {
			sp.edit().remove("sp_key_push_alrt_st_v2").apply();
			return;
		}
		
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("sp_key_push_alrt_st_v2", Utils.objectMapper().toJson(state));
		savePushAlertCategoriesImpl(state.getCategories(), edit);
		edit.apply();
	}

	private static void savePushAlertCategoriesImpl(List<PushCategory> categories, SharedPreferences.Editor edit) {
		edit.putString("sp_key_push_categories", PushCategory.encode(categories));
	}

	/**
	 * Sets the flag under the push_subscribed key, one of the keys listed in
	 * PUSH_RELATED_SETTINGS.
	 */
	public static void pushSubscribed(Context c) {
		getSharedPreferences(c).edit().putBoolean(PUSH_SUBSCRIBED, true).apply();
	}

	/**
	 * Needs a non-empty stored code and a stored number. Long.MIN_VALUE is the missing-number
	 * default here, while readPhoneNumber uses -1 for the same key.
	 */
	public static boolean hasPhone(Context c) {
		SharedPreferences sp = getSharedPreferences(c);
		String phoneCode = sp.getString("sp_key_new_phone_code", null);
		Long phoneNumber = sp.getLong("sp_key_new_phone_number", Long.MIN_VALUE);
		if(phoneCode == null || phoneCode.isEmpty()) {
			return false;
		}
		return !phoneNumber.equals(Long.MIN_VALUE);
	}

	public static boolean pushAutoSubscribed(Context c) {
		return getSharedPreferences(c).getBoolean(PUSH_AUTO_SUBSCRIBED, false);
	}

	public static void setPushAutoSubscribed(Context c) {
		getSharedPreferences(c).edit().putBoolean(PUSH_AUTO_SUBSCRIBED, true).apply();
	}
	
	/**
	 * Removes the registration id and the server-registered flag. The fcm_push_notification_id
	 * entry written by savePushNotificationId uses a different key and stays.
	 */
	public static void removePushAlertRegistrationId(Context context) {
		SharedPreferences.Editor edit = getSharedPreferences(context).edit();
		edit.remove("sp_key_push_fcm_registration_id");
		edit.remove("sp_key_push_registered_on_app_server");
		edit.apply();
	}
	
	public static void savePushNotificationId(String registrationId, Context applicationContext) {
		getSharedPreferences(applicationContext).edit().putString("fcm_push_notification_id", registrationId).apply();
	}

	/**
	 * Replaces the stored category encoding on its own, without touching the serialized settings
	 * state.
	 */
	public static void savePushAlertCategories(List<PushCategory> categories, Context c) {
		SharedPreferences.Editor edit = getSharedPreferences(c).edit();
		savePushAlertCategoriesImpl(categories, edit);
		edit.apply();
	}

	/**
	 * Uses double-checked locking to create the tracker once. It is built with Limits of 1 and 24
	 * hours, the shared preferences file and the name nfc_redirect. The Context of the first call
	 * decides which preferences are used, and later contexts are ignored.
	 */
	public static LimitedAttemptsTracker nfcRedirectAttemptsTracker(Context context) {
		if (NFC_REDIRECT_ATTEMPTS_TRACKER != null) {
			return NFC_REDIRECT_ATTEMPTS_TRACKER;
		}
		synchronized (Datasource.class) {
			if (NFC_REDIRECT_ATTEMPTS_TRACKER != null) {
				return NFC_REDIRECT_ATTEMPTS_TRACKER;
			}
			NFC_REDIRECT_ATTEMPTS_TRACKER = new SharedPreferencesLimitedAttemptsTracker(
					new LimitedAttemptsTracker.Limits(
							1,
							Duration.ofHours(24)
					),
					getSharedPreferences(context),
					"nfc_redirect"
			);
		}
		return NFC_REDIRECT_ATTEMPTS_TRACKER;
	}

	/**
	 * Inserts a new contact or updates a stored one in the contacts JSON array.
	 */
	private static class EmergencyContactSaveOperation implements EmergencyContactJsonModifier {

		private Contact contact;

		public EmergencyContactSaveOperation(Contact contact) {
			super();
			this.contact = contact;
		}

		@Override
		public JSONArray modify(JSONArray json) throws JSONException {
			int length = json.length();
			if(Utils.isNotBlank(contact.getId())){
				for(int i = 0; i < length; i++){
					if(json.getJSONObject(i).getString("id").equals(contact.getId())){
						json.put(i, contact.toJson());
						break;
					}
				}
			} else {
				contact.id(UUID.randomUUID().toString());
				json.put(length, contact.toJson());
			}
			return json;
		}

	}

	/**
	 * Builds a new array that leaves out the entries whose id matches the contact's id.
	 */
	private static class EmergencyContactDeleteOperation implements EmergencyContactJsonModifier {

		private Contact contact;

		public EmergencyContactDeleteOperation(Contact contact) {
			super();
			this.contact = contact;
		}

		@Override
		public JSONArray modify(JSONArray json) throws JSONException {
			int length = json.length();
			JSONArray newArray = new JSONArray();
			for(int i = 0; i < length; i++){
				JSONObject object = json.getJSONObject(i);
				if(object.getString("id").equals(contact.getId())){
					continue;
				}
				newArray.put(newArray.length(), object);
			}
			return newArray;
		}
	}

	/**
	 * One change applied to the contacts array. The implementation may change the given array or
	 * return a new one, and updateEmergencyContacts stores whichever array comes back.
	 */
	private interface EmergencyContactJsonModifier {
		JSONArray modify(JSONArray json) throws JSONException;
	}

	/**
	 * Turns one JSON object into an element of the list that readList builds.
	 */
	private interface JsonObjectParser<T> {
		T parse(JSONObject json);
	}

	/**
	 * Filter used by calcTimeToNextEvent; a null predicate there counts every event.
	 */
	private interface Predicate<T> {
		boolean match(T instance);
	}


}

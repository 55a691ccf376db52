/*
 * Turns user-entered phone text into a PhoneNumber by first guessing the device's country. The
 * guess comes from the SIM country, then the network country, then the last country code stored in
 * Datasource. The parse uses that region first. If the result is null, it tries again with no
 * region, which reads the digits as an international number.
 */
package com.jalvaren.help911.model;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.jalvaren.help911.Help911Application;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.protocol.NoNetworkConnectionException;
import com.jalvaren.help911.util.IOUtils;
import com.jalvaren.help911.util.http.HttpResponse;
import com.jalvaren.help911.util.http.HttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneUtils {

        /**
         * The telephony guess wins over the stored value. The result is null when neither source
         * gives a code.
         */
        private static String resolveCountryCode(Context context, Help911Application help911Application) {

                String countryCode = resolveCountryWithTelephony(context);
                if (countryCode != null) {
                    return countryCode;
                }

            String lastResolvedCountryCode = Datasource.getLastCountryCode(context);
            if (lastResolvedCountryCode != null) {
                return lastResolvedCountryCode;
            }

            return null;
        }


        private static String resolveWithRequest(Context context) {
            try {
                HttpResponse httpResponse = HttpUtil.doGet("http://ip-api.com/json", null, context);
                if (httpResponse.getStatusCode() != 200) {
                    return null;
                }
                InputStream responseStream = httpResponse.getResponseStream();
                String response = null;
                try {
                    response = IOUtils.toString(responseStream);
                    final JSONObject json = new JSONObject(response);
                    return json.optString("countryCode");
                } catch (JSONException e) {
                    Log.e("PotholeAlert", "Failed to parse response: " + response, e);
                } finally {
                    IOUtils.closeQuietly(responseStream);
                }

            } catch (NoNetworkConnectionException | IOException e) {
                Log.w("PotholeAlert", "Failed to execute request", e);
            }
            return null;
        }


        private static String resolveCountryWithTelephony(Context context) {
            try {
                // Any failure in this block, such as a missing service or an exception from the
                // telephony calls, is caught below and gives null.
                final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                if (telephonyManager == null) {
                    return null;
                }
                //  Returns the ISO country code equivalent for the SIM provider's country code.
                final String simCountryIso = telephonyManager.getSimCountryIso();
                // Only a two-letter ISO code is accepted. Locale.US keeps the upper-casing the
                // same on every device locale, so "us" always becomes "US".
                if (simCountryIso != null && simCountryIso.length() == 2) {
                    return simCountryIso.toUpperCase(Locale.US);
                }

                //  the network country is not used on CDMA phones
                if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)  {

                    // This is reached only when the SIM gives no usable code, and it applies the
                    // same two-letter check.
                    final String networkCountryIso = telephonyManager.getNetworkCountryIso();
                    if (networkCountryIso != null && networkCountryIso.length() == 2) {
                        return networkCountryIso.toUpperCase(Locale.US);
                    }
                }

            } catch (Exception e) {
                // country could not be detected
            }
            return null;
        }


        public static PhoneNumber parsePhoneNumber(String phoneNumber, Context context) {
            String countryCode = resolveCountryCode(context, Help911Application.getInstance());
            // A national-format entry such as "4155552671" needs the resolved region to parse.
            // This call returns null on a blank or unparseable number.
            PhoneNumber number = PhoneNumber.from(phoneNumber, countryCode, context);
            if (number != null) {
                return number;
            }
            // The fallback prepends "+", so digits that already start with a calling code, such as
            // "447911123456", can still parse.
            number = PhoneNumber.from(phoneNumber, context);
            if (number != null) {
                return number;
            }
            return null;
        }

}

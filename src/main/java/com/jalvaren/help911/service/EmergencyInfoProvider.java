/*
 * Loads per-country emergency data from a raw plist resource into CountryEmergencyInfo objects and
 * serves lookups over them. One eagerly created instance keeps the parsed list: the first
 * getCountryEmergencyList call parses the resource, and every later call and lookup reuses that
 * list. Each top-level key is a country name whose dictionary supplies the string fields. Errors
 * are reported to Analytics instead of being thrown, so callers may get an empty or partial list.
 */
package com.jalvaren.help911.service;

import android.content.Context;

import com.jalvaren.help911.core.R;
import com.jalvaren.help911.util.Analytics;
import com.jalvaren.help911.util.IOUtils;
import com.countrypicker.Country;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class EmergencyInfoProvider {
    private final static EmergencyInfoProvider instance = new EmergencyInfoProvider();

    private List<CountryEmergencyInfo> cachedEmergencyList;

    private EmergencyInfoProvider() {
    }

    public static EmergencyInfoProvider instance() {
        return instance;
    }

    public List<CountryEmergencyInfo> getCountryEmergencyList(final Context context) {
        // An empty list from a failed load is not null, so it is cached too and the resource is
        // not read again.
        if (cachedEmergencyList == null) {
            this.cachedEmergencyList = resolveEmergencyList(context);
        }
        return cachedEmergencyList;
    }

    private List<CountryEmergencyInfo> resolveEmergencyList(Context context) {
        final InputStream inputStream;

        List<CountryEmergencyInfo> result = new ArrayList<CountryEmergencyInfo>();
        try {
            inputStream = context.getResources().openRawResource(R.raw.world_emergency_numbers);
        } catch (Exception e) {
            Analytics.reportHandledException(e);
            return result;
        }


        try {
            NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(inputStream);

            Set<String> keys = rootDict.keySet();
            // Entries follow the iteration order of the key set. If a value is not a dictionary,
            // or parsing fails, the exception is reported and the entries added so far are still
            // returned.
            for (String key : keys) {
                NSDictionary countryEmergencyDict = (NSDictionary) rootDict.get(key);
                result.add(readEmergencyInfo(key, countryEmergencyDict));
            }


        } catch (Exception e) {
            Analytics.reportHandledException(e);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
        return result;
    }

    /**
     * The key becomes the country name and its countryCode entry the code; any missing or
     * non-string attribute leaves its field null.
     */
    private CountryEmergencyInfo readEmergencyInfo(String countryName, NSDictionary countryEmergencyDict) {
        Country country = new Country();
        country.setName(countryName);
        country.setCode(readStringAttr("countryCode", countryEmergencyDict));

        CountryEmergencyInfo result = new CountryEmergencyInfo();
        result.setPolice(readStringAttr("police", countryEmergencyDict));
        result.setDispatch(readStringAttr("dispatch", countryEmergencyDict));
        result.setAmbulance(readStringAttr("ambulance", countryEmergencyDict));
        result.setFire(readStringAttr("fire", countryEmergencyDict));
        result.setNotes(readStringAttr("notes", countryEmergencyDict));
        result.setTxt(readStringAttr("txt", countryEmergencyDict));
        result.setCountry(country);
        result.setPopup(readStringAttr("popup", countryEmergencyDict));

        return result;
    }

    private String readStringAttr(String name, NSDictionary countryDict) {
        String result = null;
        final NSObject nsObject = countryDict.get(name);
        // Only string values count, and any other plist type yields null. The text is trimmed,
        // then each literal backslash followed by n becomes a real newline, so " Dial\nnow "
        // becomes "Dial", a newline, then "now".
        if (nsObject != null && nsObject instanceof NSString) {
            result = nsObject.toString().trim().replace("\\n", "\n");
        }
        return result;
    }

    private boolean readBoolean(String name, NSDictionary countryDict, boolean defaultValue) {
        final String value = readStringAttr(name, countryDict);
        if (value == null) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value);
    }


    /**
     * Returns the index of the first country whose code equals countryCode exactly
     * (case-sensitive), or -1 when the code is blank or not found. getCountryIndexByName does the
     * same by name.
     */
    public int getCountryIndexByCode(String countryCode, List<Country> countries) {
        if (StringUtils.isBlank(countryCode)) {
            return -1;
        }
        for (int i = 0; i < countries.size(); i++) {
            Country next = countries.get(i);
            if (countryCode.equals(next.getCode())) {
                return i;
            }
        }
        return -1;
    }

    public int getCountryIndexByName(String countryName, List<Country> countries) {
        if (StringUtils.isBlank(countryName)) {
            return -1;
        }
        for (int i = 0; i < countries.size(); i++) {
            Country next = countries.get(i);
            if (countryName.equals(next.getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Loads the list if it is not cached yet, then returns the first entry whose Country equals
     * the given one by Country.equals, or null.
     */
    public CountryEmergencyInfo getCountryEmergencyInfo(Country country, Context context) {
        List<CountryEmergencyInfo> allCountries = getCountryEmergencyList(context);
        for (CountryEmergencyInfo next : allCountries) {
            if (next.getCountry().equals(country)) {
                return next;
            }
        }
        return null;
    }

    public Country findCountryByCode(String countryCode, Context context) {
        List<CountryEmergencyInfo> allCountries = getCountryEmergencyList(context);
        for (CountryEmergencyInfo next : allCountries) {
            if (next.getCountry().getCode().equals(countryCode)) {
                return next.getCountry();
            }
        }
        return null;
    }
}

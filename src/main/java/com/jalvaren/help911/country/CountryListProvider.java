/*
 * Builds once, lazily, an unmodifiable list of Country entries from the platform's ISO country
 * codes, naming each in English and sorting by that name, and caches it in a static field. Lookup
 * by code scans that list. The two supported-country methods keep only entries whose code is in a
 * set taken from libphonenumber's supported regions or from the emergency list's countries.
 * Filtered results keep the master list's sorted order and are new, modifiable lists.
 */
package com.jalvaren.help911.country;

import android.content.Context;

import com.countrypicker.Country;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.jalvaren.help911.service.CountryEmergencyInfo;
import com.jalvaren.help911.service.EmergencyInfoProvider;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The country list: every ISO 3166 country with its English name, sorted by name. The supported
 * lists are the countries libphonenumber can dial, and those the bundled emergency numbers cover.
 */
public class CountryListProvider {

    /**
     * Null until first use and written only inside the synchronized getCountries, so every caller
     * gets the same shared list.
     */
    private static List<Country> countries;

    private static synchronized List<Country> getCountries() {
        if (countries == null) {
            List<Country> list = new ArrayList<>();
            for (String code : Locale.getISOCountries()) {
                Country country = new Country();
                country.setCode(code);
                country.setName(new Locale("", code).getDisplayCountry(Locale.ENGLISH));
                list.add(country);
            }
            Collator collator = Collator.getInstance(Locale.ENGLISH);
            // A Collator orders by language rules rather than char codes, so "Åland Islands" sorts
            // among the A names instead of after "Zimbabwe".
            list.sort((c1, c2) -> collator.compare(c1.getName(), c2.getName()));
            countries = Collections.unmodifiableList(list);
        }
        return countries;
    }

    /**
     * Returns null when the code is not an ISO country code.
     */
    public static Country findCountryByCode(String code, Context context) {
        for (Country country : getCountries()) {
            // A null code matches nothing, so the method returns null.
            if (country.getCode().equals(code)) {
                return country;
            }
        }
        return null;
    }

    public static List<Country> getSupportedCountriesForPhoneNumber(Context context) {
        return filter(PhoneNumberUtil.getInstance().getSupportedRegions());
    }

    public static List<Country> getSupportedCountriesForEmergency(Context context) {
        // A set, so a country that appears more than once in the emergency data is kept once.
        Set<String> codes = new HashSet<>();
        for (CountryEmergencyInfo info : EmergencyInfoProvider.instance().getCountryEmergencyList(context)) {
            codes.add(info.getCountry().getCode());
        }
        return filter(codes);
    }

    /**
     * Codes in the set with no ISO entry are dropped, and the order is that of the sorted master
     * list.
     */
    private static List<Country> filter(Set<String> codes) {
        List<Country> result = new ArrayList<>();
        for (Country country : getCountries()) {
            if (codes.contains(country.getCode())) {
                result.add(country);
            }
        }
        return result;
    }
}

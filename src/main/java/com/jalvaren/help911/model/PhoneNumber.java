/*
 * Holds a phone number as a region code, a numeric calling code and the national digits, and
 * parses raw input into that form. The two-argument factory treats input with no region as
 * international, so it prepends "+". It then uses libphonenumber to split the number into a region
 * and a national significant number, and passes these to the constructor, which looks up the
 * calling code. For example, "14155552671" becomes region "US", calling code 1 and national
 * "4155552671". Equality and hashing cover all three fields.
 */
package com.jalvaren.help911.model;

import android.content.Context;

import com.jalvaren.help911.util.Analytics;
import com.jalvaren.help911.util.PhoneNumberUtils;
import com.jalvaren.help911.util.Utils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class PhoneNumber implements Serializable {
    private String countryCode;

    private int countyNumber;

    private String nationalNumber;

    public PhoneNumber(String countryCode, Long nationalNumber, Context context) {
        this(countryCode, nationalNumber.toString(), context);
    }

    public PhoneNumber(String countryCode, String nationalNumber, Context context) {
        this.countryCode = countryCode;
        // The calling code is looked up only here. Calling setCountryCode later leaves
        // countyNumber unchanged, so callers who change the region must also set countyNumber
        // themselves.
        Integer callingCode = PhoneNumberUtils.getCountryCodeForRegion(countryCode, context);
        // country number can be null if country code is unsupported, in this case fall back to 1
        if (callingCode != null) {
            countyNumber = callingCode;
        } else {
            countyNumber = 1;
        }
        this.nationalNumber = nationalNumber;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public int getCountyNumber() {
        return countyNumber;
    }

    public String getNationalNumberText() {
        return nationalNumber;
    }

    /**
     * This parses the stored text on each call, so it throws NumberFormatException if the text is
     * not all digits.
     */
    public Long getNationalNumber() {
        return Long.valueOf(nationalNumber);
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCountyNumber(int countyNumber) {
        this.countyNumber = countyNumber;
    }

    @Override
    public String toString() {
        // Gives a region-plus-digits key such as "US_4155552671". It does not include the calling
        // code.
        return countryCode + "_" + nationalNumber;
    }

    public String getDisplayValue() {
        // The space separates the calling code for display, as in "+1 4155552671".
        return "+" + countyNumber + " " + nationalNumber;
    }

    public String getSubmittedValue() {
        // Gives the same number with no space, as in "+14155552671".
        return "+" + countyNumber + nationalNumber;
    }

    public void setNationalNumber(String nationalNumber) {
        this.nationalNumber = nationalNumber;
    }

    public boolean isEmpty() {
        return nationalNumber == null || Utils.isBlank(nationalNumber);
    }

    public boolean isNotEmpty() {
        return !isEmpty();
    }

    public static PhoneNumber from(String number, Context context) {
        return from(number, null, context);
    }

    public static PhoneNumber from(String number, String targetCountryCode, Context context) {
        // Blank input, including null, returns null rather than throwing.
        if (StringUtils.isBlank(number)) {
            return null;
        }
        try {
            // Without a default region, libphonenumber needs a leading "+" to read the country
            // code from the digits, so "14155552671" is turned into "+14155552671".
            if (targetCountryCode == null && !number.startsWith("+")) {
                number = "+" + number;
            }
            Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtils.parsePhone(number, targetCountryCode);
            PhoneNumber pn = new PhoneNumber(PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(phoneNumber.getCountryCode()), PhoneNumberUtil.getInstance().getNationalSignificantNumber(phoneNumber), context);

            return pn;
        } catch (Exception e) {
            if (Analytics.shouldSubmitReportTaskErrors(context)) {
                Analytics.reportHandledException(e, "Failed to parse phone " + number + ", countryCode" + targetCountryCode);
            }
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PhoneNumber that = (PhoneNumber) o;

        if (countyNumber != that.countyNumber) return false;
        if (countryCode != null ? !countryCode.equals(that.countryCode) : that.countryCode != null)
            return false;
        return !(nationalNumber != null ? !nationalNumber.equals(that.nationalNumber) : that.nationalNumber != null);

    }

    @Override
    public int hashCode() {
        int result = countryCode != null ? countryCode.hashCode() : 0;
        result = 31 * result + countyNumber;
        result = 31 * result + (nationalNumber != null ? nationalNumber.hashCode() : 0);
        return result;
    }
}

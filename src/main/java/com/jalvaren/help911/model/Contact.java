/*
 * Holds a person's name, relationship, email and phone number, set through fluent methods that
 * return this so calls can be chained. toJson and fromJson use short keys. fromJson needs an
 * Android Context because building a PhoneNumber takes one.
 */
package com.jalvaren.help911.model;

import android.content.Context;

import com.jalvaren.help911.util.Utils;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Contact implements Serializable {

    /**
     * Short keys shared by toJson and fromJson; the phone is split into a country code and a
     * national number.
     */
    private static final String KEY_RELATIONSHIP = "r";
    private static final String KEY_PHONE_NUMBER = "p_n";
    private static final String KEY_PHONE_COUNTRY_CODE = "p_c";
    private static final String KEY_EMAIL = "e";
    private static final String KEY_NAME = "n";
    public static final String KEY_ID = "id";

    private String name;

    private String relationship;

    private String email;

    private PhoneNumber phoneNumber;

    private String id;

    public Contact() {
    }

    public String getId() {
        return id;
    }

    /**
     * Returns void rather than this, so in a fluent chain it can only be the last call, as in
     * fromJson.
     */
    public void id(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public Contact name(String name) {
        this.name = name;
        return this;
    }

    public String getRelationship() {
        return relationship;
    }

    public Contact relationship(String relationship) {
        this.relationship = relationship;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public Contact email(String email) {
        this.email = email;
        return this;
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(PhoneNumber phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public Contact phoneNumber(PhoneNumber phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }

    public boolean hasEmail() {
        return StringUtils.isNotBlank(this.email);
    }

    public boolean hasPhone() {
        // A contact counts as having a phone only when the number exists and PhoneNumber.isEmpty()
        // is false.
        return this.phoneNumber != null && !this.phoneNumber.isEmpty();
    }


    /**
     * The id is always put, which leaves the key out when the id is null. Name, email and
     * relationship are trimmed and written only when not blank; for example, "  x  " is stored as
     * "x". Both phone parts are written whenever a PhoneNumber is set.
     */
    public JSONObject toJson() {
        JSONObject res = new JSONObject();
        try {
            res.put(KEY_ID, getId());
            if (Utils.isNotBlank(getName())) {
                res.put(KEY_NAME, getName().trim());
            }
            if (Utils.isNotBlank(getEmail())) {
                res.put(KEY_EMAIL, getEmail().trim());
            }
            if (Utils.isNotBlank(getRelationship())) {
                res.put(KEY_RELATIONSHIP, getRelationship().trim());
            }
            if (this.phoneNumber != null) {
                res.put(KEY_PHONE_COUNTRY_CODE, this.phoneNumber.getCountryCode());
                res.put(KEY_PHONE_NUMBER, this.phoneNumber.getNationalNumber());
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return res;
    }

    /**
     * optString returns "" for missing keys, so absent fields become empty strings rather than
     * null. hasEmail() is then false, and a missing id is later written back as "".
     */
    public static Contact fromJson(JSONObject json, Context context) throws JSONException {
        Contact contact = new Contact();
        contact.name(json.optString(KEY_NAME))
                .email(json.optString(KEY_EMAIL))
                .relationship(json.optString(KEY_RELATIONSHIP))
                .id(json.optString(KEY_ID));
        contact.setPhoneNumber(getContactPhoneNumber(json, context));
        return contact;
    }

    /**
     * Returns null unless "p_n" is present. getLong throws JSONException if that value is not
     * numeric, and a missing country code is passed on as "".
     */
    public static PhoneNumber getContactPhoneNumber(JSONObject json, Context context) throws JSONException {
        PhoneNumber phoneNumber = null;
        if (json.has(KEY_PHONE_NUMBER)) {
            String countryCode = json.optString(KEY_PHONE_COUNTRY_CODE);
            long nationalNumber = json.getLong(KEY_PHONE_NUMBER);
            phoneNumber = new PhoneNumber(countryCode, nationalNumber, context);
        }
        return phoneNumber;
    }


    @Override
    public String toString() {
        return "Contact{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", relationship='" + relationship + '\'' +
                ", email='" + email + '\'' +
                ", phoneNumber=" + phoneNumber +
                '}';
    }

}

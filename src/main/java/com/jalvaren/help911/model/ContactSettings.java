/*
 * Holds a person's own name and phone, a list of emergency contacts, and an optional PIN code,
 * secret question and secret answer. The PIN and secret fields are set through chained calls that
 * each return the same instance. The presence checks report which parts are filled in. The finder
 * methods scan the contact list linearly, either matching by id or spotting another contact that
 * shares an email or a phone.
 */
package com.jalvaren.help911.model;

import com.jalvaren.help911.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ContactSettings implements Serializable {

    private String fullName;
    private PhoneNumber phone;
    private List<Contact> emergencyContacts;
    private String pinCode;
    private String secretQuestion;
    private String secretAnswer;

    /**
     * Leaves every field null, including the contact list.
     */
    protected ContactSettings() {
    }

    public ContactSettings(String fullName,  PhoneNumber phone, List<Contact> emergencyContacts) {
        this.fullName = fullName;
        this.phone = phone;
        // A null list becomes an empty one, so the finders can iterate over it without a null
        // check when the object is built this way.
        this.emergencyContacts = emergencyContacts==null ? new ArrayList<Contact>(0) : emergencyContacts;
    }

    public ContactSettings pinCode(String pinCode) {
        this.pinCode = pinCode;
        return this;
    }

    public ContactSettings secretQuestion(String secretQuestion) {
        this.secretQuestion = secretQuestion;
        return this;
    }

    public ContactSettings secretAnswer(String secretAnswer) {
        this.secretAnswer = secretAnswer;
        return this;
    }


    public String getPinCode() {
        return pinCode;
    }

    public String getSecretQuestion() {
        return secretQuestion;
    }

    public String getSecretAnswer() {
        return secretAnswer;
    }

    public String getFullName() {
        return fullName;
    }

    public boolean hasPhone() {
        return phone != null && !phone.isEmpty();
    }

    public boolean hasName() {
        return StringUtils.isNotBlank(getFullName());
    }

    public PhoneNumber getPhone() {
        return phone;
    }

    /**
     * Unlike hasPhone, this only needs a non-null phone, not a non-empty one.
     */
    public boolean isBasicInfoDefined() {
        return Utils.isNotBlank(fullName) && phone!=null;
    }

    public List<Contact> getEmergencyContacts() {
        return emergencyContacts;
    }

    public boolean hasEmergencyContacts() {
        return emergencyContacts != null && emergencyContacts.size() > 0;
    }

    public boolean hasPinCode() {
        return Utils.isNotBlank(pinCode);
    }

    /**
     * Returns the first contact whose id equals the given id, or null when the list is empty or
     * has no match.
     */
    public Contact findEmergencyContactById(String id) {
        if (!Utils.isNonBlank(emergencyContacts))
            return null;

        for (Contact c : emergencyContacts)
            if (c.getId().equals(id))
                return c;

        return null;
    }

    public Contact findEmergencyContactWithSameEmail(Contact contact) {
        for (Contact c : emergencyContacts) {
            //skip if same contact
            if (c.getId().equals(contact.getId()))
                continue;
            if (c.hasEmail() && contact.hasEmail() && contact.getEmail().toLowerCase().equals(c.getEmail().toLowerCase()))
                return c;
        }

        return null;
    }

    /**
     * Same scan as the email check, but phone numbers are compared with equals and no case
     * folding.
     */
    public Contact findEmergencyContactWithSamePhone(Contact contact) {
        for (Contact c : emergencyContacts) {
            //skip if same contact
            if (c.getId().equals(contact.getId()))
                continue;
            if (c.hasPhone() && contact.hasPhone() && contact.getPhoneNumber().equals(c.getPhoneNumber()))
                return c;
        }

        return null;
    }

    @Override
    public String toString() {
        return "ContactSettings{" +
                "fullName='" + fullName + '\'' +
                ", phone=" + phone +
                ", emergencyContacts=" + emergencyContacts +
                '}';
    }
}

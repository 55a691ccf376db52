/*
 * Holds one country's emergency data: the Country plus dispatch, police, ambulance and fire
 * numbers, notes, a txt value and popup text, filled in through the setters by
 * EmergencyInfoProvider. Besides the plain accessors, it picks one number to dial and reports
 * whether a txt value is present.
 */
package com.jalvaren.help911.service;

import com.jalvaren.help911.Emergency;
import com.jalvaren.help911.enums.EmergencyType;
import com.jalvaren.help911.util.Utils;
import com.countrypicker.Country;

import org.apache.commons.lang3.StringUtils;

public class CountryEmergencyInfo {
    private Country country;
    private String police;
    private String dispatch;
    private String ambulance;
    private String fire;
    private String notes;
    private String txt;
    private String popup;

    public Country getCountry() {
        return country;
    }

    public String getDispatch() {
        return dispatch;
    }

    public void setDispatch(String dispatch) {
        this.dispatch = dispatch;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public String getPolice() {
        return police;
    }

    public void setPolice(String police) {
        this.police = police;
    }

    public String getAmbulance() {
        return ambulance;
    }

    public void setAmbulance(String ambulance) {
        this.ambulance = ambulance;
    }

    public String getFire() {
        return fire;
    }

    public void setFire(String fire) {
        this.fire = fire;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getTxt() {
        return txt;
    }

    public void setTxt(String txt) {
        this.txt = txt;
    }

    /**
     * Returns the first non-blank number in the order dispatch, police, ambulance, fire, wrapped
     * with its matching EmergencyType, or null when all four are blank. Example: dispatch null,
     * police "110" and ambulance "120" give a Police emergency with "110".
     */
    public Emergency getFirstPriorityEmergencyPhoneNumber() {
        final Emergency emergency;
        if (Utils.isNotBlank(dispatch)) {
            return new Emergency(dispatch, EmergencyType.Dispatch);
        } else if (Utils.isNotBlank(police)) {
            emergency = new Emergency(police, EmergencyType.Police);
        } else if (Utils.isNotBlank(ambulance)) {
            emergency = new Emergency(ambulance, EmergencyType.Medical);
        } else if (Utils.isNotBlank(fire)) {
            emergency = new Emergency(fire, EmergencyType.Fire);
        } else {
            emergency = null;
        }
        return emergency;
    }

    /**
     * True when txt holds any non-whitespace text; the content itself is not examined.
     */
    public boolean isSms() {
        return StringUtils.isNotBlank(txt);
    }

    public String getPopup() {
        return popup;
    }

    public void setPopup(String popup) {
        this.popup = popup;
    }
}

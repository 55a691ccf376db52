/*
 * Holds a phone number and an emergency type, set only in the constructor and read back through
 * getters.
 */
package com.jalvaren.help911;

import com.jalvaren.help911.enums.EmergencyType;

public class Emergency {
    private String phone;
    private EmergencyType emergencyType;

    public Emergency(String phone, EmergencyType emergencyType) {
        this.phone = phone;
        this.emergencyType = emergencyType;
    }

    public String getPhone() {
        return phone;
    }

    public EmergencyType getEmergencyType() {
        return emergencyType;
    }
}

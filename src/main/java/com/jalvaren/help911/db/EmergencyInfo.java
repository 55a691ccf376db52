package com.jalvaren.help911.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The country whose emergency numbers are used, by ISO code and name. Datasource reads it from the
 * preferences, where both are null until a country is chosen; a stored row is keyed by the code.
 */
@Entity
public class EmergencyInfo {

    @PrimaryKey
    @NonNull
    private final String countryCode;
    private final String countryName;

    public EmergencyInfo(String countryCode, String countryName) {
        this.countryCode = countryCode;
        this.countryName = countryName;
    }

    @NonNull
    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryName() {
        return countryName;
    }
}

package com.jalvaren.help911.model;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores a Location as JSON: provider, coordinates and time, plus altitude and accuracy when the
 * fix has them.
 */
public class LocationJsonConverter {

    private static final String PROVIDER = "provider";
    private static final String LAT = "lat";
    private static final String LON = "lon";
    private static final String TIME = "time";
    private static final String ALT = "alt";
    private static final String ACCURACY = "acc";

    /**
     * A null location gives null, so the key it is put under is left out.
     */
    public static JSONObject toJson(Location location) throws JSONException {
        if (location == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put(PROVIDER, location.getProvider());
        json.put(LAT, location.getLatitude());
        json.put(LON, location.getLongitude());
        json.put(TIME, location.getTime());
        if (location.hasAltitude()) {
            json.put(ALT, location.getAltitude());
        }
        if (location.hasAccuracy()) {
            json.put(ACCURACY, location.getAccuracy());
        }
        return json;
    }

    public static Location fromJson(JSONObject json) throws JSONException {
        Location location = new Location(json.optString(PROVIDER, null));
        location.setLatitude(json.getDouble(LAT));
        location.setLongitude(json.getDouble(LON));
        location.setTime(json.optLong(TIME, 0));
        if (json.has(ALT)) {
            location.setAltitude(json.getDouble(ALT));
        }
        if (json.has(ACCURACY)) {
            location.setAccuracy((float) json.getDouble(ACCURACY));
        }
        return location;
    }
}

/*
 * Holds the fields read from a scanned location code and converts them to and from a JSONObject
 * under twelve fixed keys, so what toJSON writes, fromJson reads back into the same fields. Null
 * fields are dropped when writing, and missing keys become null when reading. All fields are
 * Strings or Doubles, so instances can travel through Serializable.
 */
package com.jalvaren.help911.scan;

import com.jalvaren.help911.util.Utils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Structured place data read from a location code: building number, street address, city,
 * state, floor, room, grid, note, map link and code id, plus the coordinates when known.
 */
public class ScannedLocationData implements Serializable {

    /**
     * toJSON and fromJson share these key names, so renaming one constant changes both the written
     * key and the read key.
     */
    private static final String NUMBER = "number";
    private static final String ADDRESS = "address";
    private static final String CITY = "city";
    private static final String STATE = "state";
    private static final String FLOOR = "floor";
    private static final String ROOM = "room";
    private static final String GRID = "grid";
    private static final String NOTE = "note";
    private static final String MURL = "murl";
    private static final String ID = "id";
    private static final String LAT = "lat";
    private static final String LNG = "lng";

    private String number;
    private String address;
    private String city;
    private String state;
    private String floor;
    private String room;
    private String grid;
    private String note;
    private String murl;
    private String id;
    /**
     * Boxed so that null can mean the coordinates are unknown; toJSON then writes no lat or lng.
     */
    private Double lat;
    private Double lng;

    /**
     * Null values are left out.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put(NUMBER, number);
            json.put(ADDRESS, address);
            json.put(CITY, city);
            json.put(STATE, state);
            json.put(FLOOR, floor);
            json.put(ROOM, room);
            json.put(GRID, grid);
            json.put(NOTE, note);
            json.put(MURL, murl);
            json.put(ID, id);
            // put throws JSONException for a NaN or infinite Double, which the catch below
            // rethrows unchecked, so callers of toJSON get a RuntimeException.
            json.put(LAT, lat);
            json.put(LNG, lng);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json;
    }

    /**
     * A string key that is missing or JSON null gives null, and a non-string value comes back as
     * its text, for example "floor": 3 gives "3".
     */
    public static ScannedLocationData fromJson(JSONObject json) throws JSONException {
        ScannedLocationData data = new ScannedLocationData();
        data.number = Utils.getOptionalString(json, NUMBER);
        data.address = Utils.getOptionalString(json, ADDRESS);
        data.city = Utils.getOptionalString(json, CITY);
        data.state = Utils.getOptionalString(json, STATE);
        data.floor = Utils.getOptionalString(json, FLOOR);
        data.room = Utils.getOptionalString(json, ROOM);
        data.grid = Utils.getOptionalString(json, GRID);
        data.note = Utils.getOptionalString(json, NOTE);
        data.murl = Utils.getOptionalString(json, MURL);
        data.id = Utils.getOptionalString(json, ID);
        // has is true even for JSON null, so a present lat or lng must be a number or a numeric
        // string, for example "40.5" gives 40.5; anything else makes getDouble throw JSONException
        // out of fromJson.
        data.lat = json.has(LAT) ? json.getDouble(LAT) : null;
        data.lng = json.has(LNG) ? json.getDouble(LNG) : null;
        return data;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getGrid() {
        return grid;
    }

    public void setGrid(String grid) {
        this.grid = grid;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getMurl() {
        return murl;
    }

    public void setMurl(String murl) {
        this.murl = murl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }
}

/*
 * Holds one place as postal address fields, optional coordinates and an optional Wi-Fi identity,
 * and converts it to and from JSON. Coordinates are stored twice: as a transient Location and as
 * boxed lat, lon, alt and time fields that survive Java serialization. updateLocation sets both
 * copies together. getLocation rebuilds the Location from the boxed copy whenever the transient
 * one is null, as it is after deserialization. fromJSON first builds the location through a
 * constructor and then fills every text field through setters, while toJSON writes the location as
 * a nested object.
 */
package com.jalvaren.help911.model;

import android.location.Location;

import com.jalvaren.help911.scan.ScannedLocationData;
import com.jalvaren.help911.util.Exclude;
import com.jalvaren.help911.util.Utils;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AppAddress implements Serializable {


    /**
     * Sentinel coordinate that fromJSON uses when flat lattitude or longitude keys are absent.
     * hasLocation treats a point as missing only when both coordinates equal it, so (-1, -1) reads
     * as no location.
     */
    private static final int NO_LOCATION_COORDINATE = -1;
    /**
     * JSON keys that fromJSON and toJSON share. LATTITUDE and LONGITUDE are only read, because
     * toJSON writes coordinates under LOCATION instead.
     */
    private static final String ADDRESS_LINE_1 = "addressLine1";
    private static final String ADDRESS_LINE_2 = "addressLine2";
    private static final String COUNTRY = "country";
    private static final String CITY = "city";
    private static final String STATE = "state";
    private static final String COUNTY = "county";
    private static final String STATE_ABBREVATION_RESOLVED = "stateAbbrevationResolved";
    private static final String SUB_THOROUGHFARE = "subThoroughfare";
    private static final String THOROUGHFARE = "thoroughfare";
    private static final String APARTMENT_NUMBER = "apartmentNumber";
    private static final String NOTES = "notes";
    private static final String ZIP = "zip";
    private static final String COUNTRY_CODE = "countryCode";
    private static final String LONGITUDE = "longitude";
    private static final String LATTITUDE = "lattitude";
    private static final String LOCATION = "location";
    private static final String WIFI_SSID = "wifi_ssid";
    private static final String WIFI_BSSID = "wifi_bssid";
    private static final String NAME = "name";
    /**
     * Defaults to gps, and fromJSON uses the same default when "origination" is absent.
     */
    private AddressOrigination origination = AddressOrigination.gps;
    private String name;
    private String buildingNumber;
    private String floor;
    private String addressLine1;
    private String addressLine2;
    private String city;
    private String state;
    private String zip;
    private String county;
    private String country;
    private String countryCode;
    private String subThoroughfare;
    private String thoroughfare;
    private String apartmentNumber;
    private boolean stateAbbrevationResolved;
    private String fullAddress;
    private String notes;
    private boolean autoSubscribed;
    private String url;
    private String grid;
    /**
     * Boxed copy of the location kept by updateLocation. All four fields are null when there is no
     * location, and alt is null when the Location had no altitude.
     */
    private Double lat;
    private Double lon;
    private Long locationTime;
    private Double alt;

    /**
     * Decides whether scannedLocationData() builds a result. It round-trips through JSON as "sld".
     */
    private boolean scannedLocationData;

    /**
     * Transient, so it is null after Java deserialization; getLocation recreates it from lat, lon,
     * alt and locationTime.
     */
    @Exclude
    private transient Location location;

    public String getGrid() {
        return grid;
    }

    public void setGrid(String grid) {
        this.grid = grid;
    }

    public boolean isScannedLocationData() {
        return scannedLocationData;
    }

    public void setScannedLocationData(boolean scannedLocationData) {
        this.scannedLocationData = scannedLocationData;
    }

    /**
     * Copies the address, room, floor, link, note, grid and coordinates into a ScannedLocationData
     * only when the flag is set, and otherwise returns null. getLattitude and getLongitude
     * dereference getLocation(), so coordinates must be present when the flag is true.
     */
    public ScannedLocationData scannedLocationData() {
        if (scannedLocationData) {
            var info = new ScannedLocationData();
            info.setNumber(getBuildingNumber());
            info.setAddress(getAddressLine1());
            info.setCity(getCity());
            info.setState(getState());
            info.setFloor(getFloor());
            info.setRoom(getApartmentNumber());
            info.setMurl(getUrl());
            info.setNote(getNotes());
            info.setLat(getLattitude());
            info.setLng(getLongitude());
            info.setGrid(getGrid());
            return info;
        } else {
            return null;
        }
    }

    /**
     * Set by fromJSON only when the stored SSID is not blank; the BSSID may still be null.
     */
    private WifiIdentifier wifiIdentifier;

    /**
     * Leaves every location field null, so an address built this way has hasLocation() false.
     */
    private AppAddress() {

    }

    /**
     * Altitude is set only when given, so hasAltitude() stays false otherwise and updateLocation
     * stores a null alt.
     */
    public AppAddress(double lat, double lon, Double alt) {
        this.location = new Location("Custom");
        this.location.setLatitude(lat);
        this.location.setLongitude(lon);
        if (alt != null) {
            this.location.setAltitude(alt);
        }
        this.updateLocation(location);
    }

    public AppAddress(Location location) {
        this.updateLocation(location);
    }

    /**
     * Keeps the transient Location and the boxed copies in step. A null argument clears all four
     * boxed fields, and getLocation then returns null.
     */
    private void updateLocation(Location location) {
        this.location = location;
        if (location != null) {
            this.lat = location.getLatitude();
            this.lon = location.getLongitude();
            this.locationTime = location.getTime();
            if (location.hasAltitude()) {
                this.alt = location.getAltitude();
            } else {
                this.alt = null;
            }
        } else {
            this.lat = null;
            this.lon = null;
            this.alt = null;
            this.locationTime = null;
        }
    }

    /**
     * Returns an address with no coordinates; getLattitude, getLongitude and getLatLng would throw
     * NullPointerException on it.
     */
    public static AppAddress testAddress() {
        return new AppAddress();
    }

    public static AppAddress fromJSONString(String json) throws JSONException {
        return fromJSON(new JSONObject(json));
    }

    /**
     * A nested "location" object takes priority. Otherwise the flat keys are used with -1 as the
     * default, so the constructor always receives numbers and produces a non-null Location. For
     * example, {"city":"X"} gives lat -1 and lon -1, so hasLocation() is false. When "location" is
     * present, a top-level "alt" is ignored.
     */
    public static AppAddress fromJSON(JSONObject json) throws JSONException {
        AppAddress address;
        if (json.has(LOCATION)) {
            address = new AppAddress(LocationJsonConverter.fromJson(json.getJSONObject(LOCATION)));
        } else {
            // getDouble throws JSONException if "alt" is present but not numeric, which aborts the
            // whole parse.
            address = new AppAddress(json.optDouble(LATTITUDE, NO_LOCATION_COORDINATE), json.optDouble(LONGITUDE, NO_LOCATION_COORDINATE), json.has("alt") ? json.getDouble("alt") : null);
        }

        address.setCity(Utils.getOptionalString(json, CITY));
        address.setState(Utils.getOptionalString(json, STATE));
        address.setCounty(Utils.getOptionalString(json, COUNTY));
        address.setCountry(Utils.getOptionalString(json, COUNTRY));
        address.setCountryCode(Utils.getOptionalString(json, COUNTRY_CODE));
        address.setAddressLine1(Utils.getOptionalString(json, ADDRESS_LINE_1));
        address.setAddressLine2(Utils.getOptionalString(json, ADDRESS_LINE_2));
        address.setZip(Utils.getOptionalString(json, ZIP));
        address.setStateAbbreviationResolved(json.optBoolean(STATE_ABBREVATION_RESOLVED, false));

        address.setThoroughfare(Utils.getOptionalString(json, THOROUGHFARE));
        address.setSubThoroughfare(Utils.getOptionalString(json, SUB_THOROUGHFARE));
        address.setApartmentNumber(Utils.getOptionalString(json, APARTMENT_NUMBER));
        address.setNotes(Utils.getOptionalString(json, NOTES));
        address.setName(Utils.getOptionalString(json, NAME));
        address.setBuildingNumber(Utils.getOptionalString(json, "building"));
        address.setFloor(Utils.getOptionalString(json, "floor"));
        address.setFullAddress(Utils.getOptionalString(json, "fullAddress"));

        address.setOrigination(Utils.getOptionalEnum(json, "origination", AddressOrigination.gps, AddressOrigination.class));
        address.setAutoSubscribed(Utils.getOptionalBoolean(json, "autos", false));
        address.setUrl(Utils.getOptionalString(json, "url"));
        address.setScannedLocationData(Utils.getOptionalBoolean(json, "sld", false));
        address.setGrid(Utils.getOptionalString(json, "grid"));
        // The Wi-Fi identity is created only for a non-blank SSID, so a BSSID stored without an
        // SSID is dropped.
        String ssid = Utils.getOptionalString(json, WIFI_SSID);
        if (StringUtils.isNotBlank(ssid)) {
            String bssid = Utils.getOptionalString(json, WIFI_BSSID);
            address.setWifiIdentifier(new WifiIdentifier(ssid, bssid));
        }

        return address;
    }

    public AddressOrigination getOrigination() {
        return origination;
    }

    public void setOrigination(AddressOrigination origination) {
        this.origination = origination;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getApartmentNumber() {
        return apartmentNumber;
    }

    public void setApartmentNumber(String apartmentNumber) {
        this.apartmentNumber = apartmentNumber;
    }

    public String getBuildingNumber() {
        return buildingNumber;
    }

    public void setBuildingNumber(String buildingNumber) {
        this.buildingNumber = buildingNumber;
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

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public String getSubThoroughfare() {
        return subThoroughfare;
    }

    public void setSubThoroughfare(String subThoroughfare) {
        this.subThoroughfare = subThoroughfare;
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public String getAddress() {

        if (addressLine1 == null && addressLine2 == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        if (addressLine1 != null) {
            sb.append(addressLine1);
        }
        if (addressLine2 != null) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(addressLine2);
        }
        return sb.toString();
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public boolean isStateAbbreviationResolved() {
        return stateAbbrevationResolved;
    }

    public void setStateAbbreviationResolved(
            boolean stateAbbreviationResolved) {
        this.stateAbbrevationResolved = stateAbbreviationResolved;
    }

    public String getThoroughfare() {
        return thoroughfare;
    }

    public void setThoroughfare(String thoroughfare) {
        this.thoroughfare = thoroughfare;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * Reads through getLocation(), so it throws NullPointerException when no coordinates are
     * stored.
     */
    public double getLongitude() {
        return getLocation().getLongitude();
    }

    public double getLattitude() {
        return getLocation().getLatitude();
    }

    /**
     * Rebuilds the Location lazily from the boxed fields. Unboxing locationTime is safe only
     * because updateLocation sets lat, lon and locationTime together. Altitude is applied only
     * when it was stored.
     */
    public Location getLocation() {
        if (this.location == null && this.lat != null && this.lon != null) {
            this.location = new Location("Custom");
            this.location.setLatitude(lat);
            this.location.setLongitude(lon);
            this.location.setTime(this.locationTime);
            if (this.alt != null) {
                this.location.setAltitude(alt);
            }
        }
        return location;
    }

    public LatLng getLatLng() {
        return new LatLng(getLocation().getLatitude(), getLocation().getLongitude());
    }

    /**
     * True when a Location exists and at least one coordinate differs from -1. For example, (-1,
     * 5) counts as a location and (-1, -1) does not.
     */
    public boolean hasLocation() {
        return getLocation() != null && (getLocation().getLatitude() != NO_LOCATION_COORDINATE || getLocation().getLongitude() != NO_LOCATION_COORDINATE);
    }


    public void setLocation(Location location) {
        updateLocation(location);
    }

    /**
     * Calls getLocation(), so printing an address can create and cache the transient Location.
     */
    @Override
    public String toString() {
        return "AppAddress [thoroughfare=" + thoroughfare + ", addressLine1=" + addressLine1 + ", addressLine2="
                + addressLine2 + ", city=" + city + ", state=" + state + ", zip=" + zip + ", county=" + county
                + ", country=" + country + ", countryCode=" + countryCode + ", location=" + getLocation()
                + ", stateAbbreviationResolved=" + stateAbbrevationResolved + ", subThoroughfare="
                + subThoroughfare + ", wifiIdentifier=" + wifiIdentifier + ", name=" + name + ", building=" + buildingNumber + ", floor:" + floor + ", origination=" + origination + "]";
    }

    public void setFullAddress(String fullAddress) {
        this.fullAddress = fullAddress;
    }

    public String getFullAddress() {
        return fullAddress;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public WifiIdentifier getWifiIdentifier() {
        return wifiIdentifier;
    }

    public void setWifiIdentifier(WifiIdentifier wifiIdentifier) {
        this.wifiIdentifier = wifiIdentifier;
    }

    public boolean hasAddress() {
        return Utils.isNotBlank(fullAddress)
                || (Utils.isNotBlank(city) && Utils.isNotBlank(state))
                || Utils.isNotBlank(addressLine1)
                || Utils.isNotBlank(addressLine2);
    }

    public boolean hasNoAddress() {
        return !hasAddress();
    }

    /**
     * Overwrites the copied fields even when the source value is null. Location, country code,
     * subThoroughfare, notes, url, Wi-Fi identity, origination and the scanned and
     * state-abbreviation flags are left unchanged.
     */
    public void updateAddress(AppAddress address) {
        setCity(address.getCity());
        setAddressLine1(address.getAddressLine1());
        setAddressLine2(address.getAddressLine2());
        setState(address.getState());
        setThoroughfare(address.getThoroughfare());
        setApartmentNumber(address.getApartmentNumber());
        setFloor(address.getFloor());

        setCountry(address.getCountry());
        setFullAddress(address.getFullAddress());
        setCounty(address.getCounty());
        setZip(address.getZip());
        setName(address.getName());
        setBuildingNumber(address.getBuildingNumber());
        setAutoSubscribed(address.isAutoSubscribed());
        setGrid(address.getGrid());
    }

    public boolean isAutoSubscribed() {
        return autoSubscribed;
    }

    public void setAutoSubscribed(boolean autoSubscribed) {
        this.autoSubscribed = autoSubscribed;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    /**
     * Keys written with put are dropped when their value is null, following org.json's put
     * semantics. name, notes and url are written only when not blank, and building, grid,
     * origination and Wi-Fi only when non-null. The result is the format that fromJSON reads back.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        try {
            result.put(CITY, city);
            result.put("autos", autoSubscribed);
            result.put(STATE, state);
            result.put(COUNTY, county);
            result.put(COUNTRY, country);
            result.put(COUNTRY_CODE, countryCode);
            result.put(ADDRESS_LINE_1, addressLine1);
            result.put(ADDRESS_LINE_2, addressLine2);
            // fromJSON prefers this nested object over the flat coordinate keys.
            result.put(LOCATION, LocationJsonConverter.toJson(getLocation()));
            result.put(ZIP, zip);
            result.put(STATE_ABBREVATION_RESOLVED, stateAbbrevationResolved);
            result.put(THOROUGHFARE, thoroughfare);
            result.put(SUB_THOROUGHFARE, subThoroughfare);
            result.put(APARTMENT_NUMBER, apartmentNumber);
            result.put("floor", floor);
            result.put("fullAddress", fullAddress);
            result.put("sld", scannedLocationData);
            if (Utils.isNotBlank(name)) {
                result.put(NAME, name);
            }
            if (Utils.isNotBlank(notes)) {
                result.put(NOTES, notes);
            }
            if (wifiIdentifier != null) {
                result.put(WIFI_SSID, wifiIdentifier.getSsid());
                result.put(WIFI_BSSID, wifiIdentifier.getBssid());
            }
            if (buildingNumber != null) {
                result.put("building", buildingNumber);
            }
            if (origination != null) {
                result.put("origination", origination.name());
            }
            if (grid != null) {
                result.put("grid", grid);
            }
            if (Utils.isNotBlank(url)) {
                result.put("url", url);
            }
            // alt is written at the top level as well, but fromJSON reads it only when there is no
            // nested "location".
            if (this.alt != null) {

                result.put("alt", this.alt);
            }
        } catch (JSONException e) {
            // Turns the checked JSONException into an unchecked one, so callers of toJSON do not
            // declare it.
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * Matches "US", "USA" or "United States" case-insensitively against either field. Null fields
     * simply fail each comparison.
     */
    public boolean isUsa() {
        return "US".equalsIgnoreCase(country)
                || "US".equalsIgnoreCase(countryCode)
                || "USA".equalsIgnoreCase(country)
                || "USA".equalsIgnoreCase(countryCode)
                || "United States".equalsIgnoreCase(country)
                || "United States".equalsIgnoreCase(countryCode);
    }

    /**
     * Returns a new Location carrying only latitude and longitude, with no altitude or time.
     * Changing it does not affect this address, and it throws when no coordinates are stored.
     */
    public Location toLocation() {
        Location location = new Location("CUSTOM");
        location.setLatitude(getLattitude());
        location.setLongitude(getLongitude());
        return location;
    }
}

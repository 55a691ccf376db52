/*
 * Parses a scanned text block framed by BEGIN:911HELPSMS and END:911HELPSMS lines into
 * coordinates, a free-text location, notes, a version and optional structured location fields.
 * fromQrCodeData splits the text into KEY:value lines and feeds them through the Builder, which
 * builds the result. getAddress later turns that result into an AppAddress. The Builder's string
 * coordinate setters ignore blank or unparseable text, so such coordinates stay at 0.0 unless set
 * another way.
 */
package com.jalvaren.help911.scan;

import android.location.Location;

import com.jalvaren.help911.model.AddressOrigination;
import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.util.Utils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class QrCodeScanResult implements Serializable {

    /**
     * Stays 0.0 when the builder received no parseable latitude; the same holds for lon below.
     */
    private double lat;
    private double lon;
    private String location;
    private String version;
    private String notes;
    private ScannedLocationData locationData;
    /**
     * Holds the entire scanned text when built by fromQrCodeData, so it is never blank for results
     * from that path.
     */
    private String rawCoordinates;
    private AddressOrigination origination;

    public QrCodeScanResult() {

    }

    public QrCodeScanResult(Builder builder) {
        lat = builder.lat;
        lon = builder.lon;
        location = builder.location;
        notes = builder.notes;
        version = builder.version;
        rawCoordinates = builder.rawCoordinates;
        locationData = builder.locationData;
        origination = builder.origination;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getLocation() {
        return location;
    }

    public ScannedLocationData getLocationData() {
        return locationData;
    }

    public AddressOrigination getOrigination() {
        return origination;
    }

    public String getVersion() {
        return version;
    }

    public String getNotes() {
        return notes;
    }

    /**
     * Builds a new AppAddress on each call, at lat/lon with provider "SCAN". Structured location
     * data takes precedence, and only without it is the free-text location used. Notes and
     * origination are copied in both cases.
     */
    public AppAddress getAddress() {
        Location location = new Location("SCAN");
        location.setLatitude(lat);
        location.setLongitude(lon);
        AppAddress address = new AppAddress(location);
        if (locationData != null) {
            address.setBuildingNumber(locationData.getNumber());
            address.setAddressLine1(locationData.getAddress());
            address.setCity(locationData.getCity());
            address.setState(locationData.getState());
            address.setFloor(locationData.getFloor());
            address.setApartmentNumber(locationData.getRoom());
            address.setUrl(locationData.getMurl());
            address.setScannedLocationData(true);
            address.setGrid(locationData.getGrid());
        } else {
            address.setFullAddress(this.location);
        }
        address.setNotes(notes);
        address.setOrigination(origination);
        return address;
    }

    public String getRawCoordinates() {
        return rawCoordinates;
    }

    public static class Builder {
        private double lat;
        private double lon;
        private String location;
        private String version;
        private String notes;
        private ScannedLocationData locationData;
        private String rawCoordinates;
        /**
         * Defaults to qr, but fromQrCodeData overwrites it with whatever the caller passes,
         * including null.
         */
        private AddressOrigination origination = AddressOrigination.qr;

        /**
         * Blank text leaves the previous value, and so does text that throws
         * NumberFormatException, because the exception is swallowed. For example, "40.7" sets
         * 40.7, while "abc" leaves 0.0 on a fresh builder.
         */
        public Builder lat(String stringLat) {
            try {
                if (Utils.isNotBlank(stringLat)) {
                    setLat(Double.parseDouble(stringLat));
                }
            } catch (NumberFormatException e) {
            }
            return this;
        }

        public Builder lon(String stringLon) {
            try {
                if (Utils.isNotBlank(stringLon)) {
                    setLon(Double.parseDouble(stringLon));
                }
            } catch (NumberFormatException e) {
            }
            return this;
        }

        public Builder setLat(double lat) {
            this.lat = lat;
            return this;
        }

        public Builder setLon(double lon) {
            this.lon = lon;
            return this;
        }

        public Builder location(String location) {
            this.location = location;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Builder notes(String notes) {
            this.notes = notes;
            return this;
        }

        public Builder locationData(ScannedLocationData locationData) {
            this.locationData = locationData;
            return this;
        }

        public Builder origination(AddressOrigination origination) {
            this.origination = origination;
            return this;
        }

        public QrCodeScanResult build() {
            return new QrCodeScanResult(this);
        }

        public Builder rawCoordinates(String rawCoordinates) {
            this.rawCoordinates = rawCoordinates;
            return this;
        }
    }

    /**
     * Accepts "\n" or "\r\n" line breaks and returns null when the framing check fails. Otherwise
     * every attribute is optional, so a block with no recognised keys still yields a result.
     */
    public static QrCodeScanResult fromQrCodeData(String qrCode, AddressOrigination origination) {
        String[] qrCodeLines = qrCode.split("\\r?\\n");//split by new lines
        if (qrCodeLines.length < 3) {
            // minimal format is a BEGIN:911HELPSMS line,
            // one attribute line
            // and an END:911HELPSMS line
            return null;
        }
        // The marker check is case-insensitive and runs after trimming and dropping one trailing
        // semicolon. The first line must start with the BEGIN marker and the last line must end
        // with the END marker.
        if (!normalizeLine(qrCodeLines[0]).toUpperCase().startsWith("BEGIN:911HELPSMS") ||
                !normalizeLine(qrCodeLines[qrCodeLines.length - 1]).toUpperCase().endsWith("END:911HELPSMS")) {
            return null;
        }

        Map<String, String> attributesMap = new HashMap<>();

        for (int i = 1; i < qrCodeLines.length - 1; i++) {
            String[] attributeLine = normalizeLine(qrCodeLines[i]).split(":", 2);
            if (attributeLine.length == 2) {
                attributesMap.put(attributeLine[0].trim().toUpperCase(), attributeLine[1]);
            }
        }

        // LON wins over LNG and NOTES over NOTE, provided the preferred key is non-blank.
        return new Builder()
                .lat(attributesMap.get("LAT"))
                .lon(resolveAttribute(attributesMap, "LON", "LNG"))
                .location(attributesMap.get("LOCATION"))
                .version(attributesMap.get("VERSION"))
                .notes(resolveAttribute(attributesMap, "NOTES", "NOTE"))
                .locationData(resolveLocationData(attributesMap))
                .rawCoordinates(qrCode)
                .origination(origination)
                .build();
    }

    /**
     * Trims the line, then removes at most one trailing semicolon: "LAT:1.5;" becomes "LAT:1.5".
     */
    private static String normalizeLine(String qrCodeLine) {
        qrCodeLine = qrCodeLine.trim();
        return qrCodeLine.endsWith(";") ? qrCodeLine.substring(0, qrCodeLine.length() - 1) : qrCodeLine;
    }

    /**
     * Structured data is created only if at least one of N, ADR, CITY, ST, FL, RM or MURL is
     * non-blank. GR and ID are copied but cannot trigger creation on their own. The first key
     * found returns immediately with every field filled, whichever key triggered it.
     */
    private static ScannedLocationData resolveLocationData(Map<String, String> attributesMap) {
        for (String key : Arrays.asList("N", "ADR", "CITY", "ST", "FL", "RM", "MURL")) {
            if (Utils.isNotBlank(attributesMap.get(key))) {
                ScannedLocationData scannedLocationData = new ScannedLocationData();
                scannedLocationData.setAddress(attributesMap.get("ADR"));
                scannedLocationData.setCity(attributesMap.get("CITY"));
                scannedLocationData.setState(attributesMap.get("ST"));
                scannedLocationData.setNumber(attributesMap.get("N"));
                scannedLocationData.setFloor(attributesMap.get("FL"));
                scannedLocationData.setRoom(attributesMap.get("RM"));
                scannedLocationData.setMurl(decodeUrl(attributesMap.get("MURL")));
                scannedLocationData.setGrid(attributesMap.get("GR"));
                scannedLocationData.setId(attributesMap.get("ID"));
                return scannedLocationData;
            }
        }
        return null;
    }

    /**
     * Blank input returns null without calling Utils.decodeUrl.
     */
    private static String decodeUrl(String url) {
        if (Utils.isBlank(url)) {
            return null;
        }
        return Utils.decodeUrl(url);
    }

    /**
     * Returns the first non-blank value in the order the names are given, or null if none is
     * non-blank.
     */
    public static String resolveAttribute(Map<String, String> attributesMap, String... names) {
        for (String name : names) {
            String property = attributesMap.get(name);
            if (Utils.isNotBlank(property)) {
                return property;
            }
        }
        return null;
    }
}

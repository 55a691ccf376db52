/*
 * Immutable value holding one service request's position, text and status, read by marker-building
 * code through the MarkerInfo getters.
 */
package com.jalvaren.help911;

import com.jalvaren.help911.util.MarkerInfo;

/**
 * A service request shown as a map marker. MarkerBuilder skips requests whose status is "closed".
 */
public class ServiceRequest implements MarkerInfo {

    /**
     * Coordinates are boxed Doubles, so a request without a position can carry null here and the
     * getters return it unchanged.
     */
    private final Double lat;
    private final Double lon;
    private final String title;
    private final String description;
    private final String status;

    public ServiceRequest(Double lat, Double lon, String title, String description, String status) {
        this.lat = lat;
        this.lon = lon;
        this.title = title;
        this.description = description;
        this.status = status;
    }

    @Override
    public Double getLat() {
        return lat;
    }

    @Override
    public Double getLon() {
        return lon;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Returned exactly as passed in, with no trimming or case folding here.
     */
    public String getStatus() {
        return status;
    }
}

/*
 * Holds the outcome of geocoding one input address string. It pairs the original text with either
 * a resolved AppAddress or an Error reason.
 */
package com.jalvaren.help911.util.geocoding;

import androidx.annotation.NonNull;

import com.jalvaren.help911.model.AppAddress;

import java.io.Serializable;

/**
 * Serializing it with Java serialization also requires the stored AppAddress to be Serializable.
 */
public class GeocodingResult implements Serializable {
    private AppAddress address;
    private Error error;
    private String originalAddress;

    public GeocodingResult(@NonNull String originalAddress, @NonNull AppAddress address) {
        this.originalAddress = originalAddress;
        this.address = address;
    }

    /**
     * Builds a failure: address stays null and error is set.
     */
    public GeocodingResult(@NonNull String originalAddress, @NonNull Error error) {
        this.originalAddress = originalAddress;
        this.error = error;
    }

    public boolean isSuccess() {
        // Success is decided only by the absence of an error. A result built with an address
        // always reports true.
        return error == null;
    }

    public Error getError() {
        return error;
    }

    public String getOriginalAddress() {
        return originalAddress;
    }

    public AppAddress getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return "GeocodingResult{" +
                "address=" + address +
                ", error=" + error +
                ", originalAddress='" + originalAddress + '\'' +
                '}';
    }

    /**
     * Failure reasons, which include a quota case, an empty input, no results and a catch-all.
     */
    public enum Error {
        QuotaExceeded,
        EmptyAddress,
        Unknown,
        NoResults;
    }
}

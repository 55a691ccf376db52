/*
 * A checked exception for geocoding errors, built from a message, a message and a cause, or a
 * cause alone.
 */
package com.jalvaren.help911.util.geocoding;

public class GeocodingExcception extends Exception {
    public GeocodingExcception(String details) {
        super(details);
    }

    public GeocodingExcception(String details, Throwable throwable) {
        super(details, throwable);
    }

    public GeocodingExcception(Throwable throwable) {
        super(throwable);
    }
}

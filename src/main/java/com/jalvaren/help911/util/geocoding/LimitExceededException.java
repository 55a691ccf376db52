/*
 * Raised when the Maps geocoding service reports OVER_QUERY_LIMIT, and always carries the same
 * fixed message.
 */
package com.jalvaren.help911.util.geocoding;

/**
 * It extends GeoCodeException, so catching GeoCodeException also catches this quota case.
 */
public final class LimitExceededException extends GeoCodeException {
    private static final long serialVersionUID = -1243645207607944474L;

    public LimitExceededException() {
        super("GeoCoding Usage Limit reached");
    }
}

/*
 * A checked exception for geocoding failures that carries only a message.
 */
package com.jalvaren.help911.util.geocoding;

public class GeoCodeException extends Exception {
    private static final long serialVersionUID = 4820673201545229122L;

    public GeoCodeException(String detailMessage) {
        super(detailMessage);
    }
}

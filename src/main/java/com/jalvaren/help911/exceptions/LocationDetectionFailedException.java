/*
 * Checked exception for a failed location detection, with or without a detail message.
 */
package com.jalvaren.help911.exceptions;

public class LocationDetectionFailedException extends Exception {
    public LocationDetectionFailedException() {
        super();
    }

    public LocationDetectionFailedException(String detailMessage) {
        super(detailMessage);
    }
}

/*
 * Checked exception for a failure to load an address, optionally wrapping the underlying cause.
 */
package com.jalvaren.help911.exceptions;

public class AddressLoadException extends Exception {
    public AddressLoadException(Exception e) {
        super(e);
    }

    public AddressLoadException() {
    }
}

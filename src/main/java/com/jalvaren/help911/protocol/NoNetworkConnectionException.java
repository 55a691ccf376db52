package com.jalvaren.help911.protocol;

/**
 * The device has no network connection. Not an IOException: callers catch it next to IOException.
 */
public class NoNetworkConnectionException extends Exception {

    public NoNetworkConnectionException() {
        super("No network connection");
    }
}

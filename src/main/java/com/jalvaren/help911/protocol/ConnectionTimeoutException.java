package com.jalvaren.help911.protocol;

/**
 * The server did not answer in time or refused the connection.
 */
public class ConnectionTimeoutException extends Exception {

    public ConnectionTimeoutException(Throwable cause) {
        super(cause);
    }
}

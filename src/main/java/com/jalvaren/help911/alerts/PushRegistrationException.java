/*
 * Checked wrapper that registerOnServer throws around any registration failure, keeping the
 * original cause.
 */
package com.jalvaren.help911.alerts;

public class PushRegistrationException extends Exception {
    private static final long serialVersionUID = -3933819179186127460L;

    public PushRegistrationException(Throwable throwable) {
        super(throwable);
    }
}

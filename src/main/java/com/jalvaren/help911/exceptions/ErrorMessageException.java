/*
 * Checked exception whose only content is its detail message.
 */
package com.jalvaren.help911.exceptions;

public class ErrorMessageException extends Exception {
    public ErrorMessageException(String detailMessage) {
        super(detailMessage);
    }
}

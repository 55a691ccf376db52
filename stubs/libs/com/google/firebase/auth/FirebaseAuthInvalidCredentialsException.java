// Stand-in for firebase-auth's FirebaseAuthInvalidCredentialsException, written from the app's callers.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * A malformed phone number or a wrong verification code.
 */
public class FirebaseAuthInvalidCredentialsException extends FirebaseException {
    public FirebaseAuthInvalidCredentialsException(String errorCode, String message) {
        super(errorCode + ": " + message);
    }
}

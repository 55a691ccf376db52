// Stand-in for firebase-auth's AuthResult (the sign-in service is not served), written from the app's callers.
package com.google.firebase.auth;

/**
 * Result of a successful sign-in; the app only checks that the sign-in succeeded.
 */
public class AuthResult {
    AuthResult() {
    }
}

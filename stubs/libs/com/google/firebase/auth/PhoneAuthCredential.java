// Stand-in for firebase-auth's PhoneAuthCredential, written from the app's callers.
package com.google.firebase.auth;

/**
 * A verification id together with the SMS code the user typed for it.
 */
public class PhoneAuthCredential {
    final String verificationId;
    final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }
}

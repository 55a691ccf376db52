// Stand-in for firebase-auth's PhoneAuthProvider (a sign-in service, not served by Maven Central),
// written from the app's callers. Instead of a real SMS, each request's code is put into an
// in-process inbox that the host (the start example or a test, playing the phone) reads with
// lastSentCode(phone).
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Sends a random 6-digit code per request and reports onCodeSent on the main thread.
 */
public class PhoneAuthProvider {
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** verification id -> code */
    private static final Map<String, String> SENT = new HashMap<>();
    /** The host's SMS inbox: phone number -> last code sent to it. */
    private static final Map<String, String> INBOX = new HashMap<>();

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /**
     * The host's SMS inbox: the last code sent to phoneNumber (as passed to verifyPhoneNumber,
     * e.g. "+15551234567"), or null if none was sent.
     */
    public static synchronized String lastSentCode(String phoneNumber) {
        return INBOX.get(phoneNumber);
    }

    /** True when smsCode is the code sent for verificationId. */
    static synchronized boolean isSentCode(String verificationId, String smsCode) {
        String code = verificationId == null ? null : SENT.get(verificationId);
        return code != null && code.equals(smsCode);
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null);
    }

    /**
     * Every request, a resend included, gets a new verification id and a new code.
     */
    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit, final Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        final String verificationId;
        if (phoneNumber == null || !phoneNumber.matches("\\+[1-9][0-9]{1,14}")) {
            verificationId = null;
        } else {
            verificationId = UUID.randomUUID().toString();
            String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
            synchronized (PhoneAuthProvider.class) {
                SENT.put(verificationId, code);
                INBOX.put(phoneNumber, code);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Callbacks are bound to the activity: none after it is gone.
                if (activity.isDestroyed()) {
                    return;
                }
                if (verificationId == null) {
                    callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                            "ERROR_INVALID_PHONE_NUMBER", "The format of the phone number is incorrect."));
                } else {
                    callbacks.onCodeSent(verificationId, new ForceResendingToken());
                }
            }
        });
    }

    /**
     * Handed out with onCodeSent; passing it back asks for a new SMS.
     */
    public static class ForceResendingToken implements Parcelable {
        public static final Creator<ForceResendingToken> CREATOR = new Creator<ForceResendingToken>() {
            @Override
            public ForceResendingToken createFromParcel(Parcel in) {
                return new ForceResendingToken();
            }

            @Override
            public ForceResendingToken[] newArray(int size) {
                return new ForceResendingToken[size];
            }
        };

        ForceResendingToken() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }
}

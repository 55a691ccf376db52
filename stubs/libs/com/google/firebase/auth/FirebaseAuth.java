// Stand-in for firebase-auth's FirebaseAuth (a sign-in service, not served by Maven Central),
// written from the app's callers. It checks codes against what PhoneAuthProvider "sent".
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Signs in with a phone credential: the code must be the one sent for that verification id.
 */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private AuthResult currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        if (!PhoneAuthProvider.isSentCode(credential.verificationId, credential.smsCode)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                    "The verification code is invalid for this verification id."));
        }
        currentUser = new AuthResult();
        return Tasks.forResult(currentUser);
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}

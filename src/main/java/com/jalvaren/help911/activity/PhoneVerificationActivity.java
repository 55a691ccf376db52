/*
 * Collects a full name and a phone number, checks the number against its country's calling code,
 * and then either saves both at once (when the skip flag is set) or proves the number through
 * Firebase phone authentication first. Button clicks call startPhoneNumberVerification,
 * resendVerificationCode or signInWithPhoneAuthCredential. Firebase answers through mCallbacks and
 * the sign-in task listener. Every step writes the shared state field and then calls updateUI,
 * which turns that value into which panel, progress bar and error view are visible. The state,
 * both phone numbers, the resend token, the verification id and the name survive recreation
 * through the saved-instance bundle. When the emulation flag is set, scripted results are replayed
 * through the same handlers after a one-second delay.
 */
package com.jalvaren.help911.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvaren.help911.core.R;
import com.jalvaren.help911.country.CountryPickerDialogBuilder;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.model.ContactSettings;
import com.jalvaren.help911.model.PhoneNumber;
import com.jalvaren.help911.model.PhoneUtils;
import com.jalvaren.help911.ui.RequiredTextEditor;
import com.jalvaren.help911.ui.TextEditor;
import com.jalvaren.help911.ui.ToastExpander;
import com.jalvaren.help911.ui.ViewUtil;
import com.jalvaren.help911.util.Analytics;
import com.jalvaren.help911.util.NetworkUtils;
import com.jalvaren.help911.util.PhoneNumberUtils;
import com.jalvaren.help911.util.Utils;
import com.countrypicker.Country;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class PhoneVerificationActivity extends BaseActivity {

    /**
     * Bundle keys written by onSaveInstanceState and read back by onRestoreInstanceState; each key
     * must be distinct within the bundle.
     */
    private static final String KEY_VERIFICATION_ID = "verification_id";
    private static final String TAG = "PhoneAuthActivity";
    private static final String KEY_FULL_NAME = "full_name";

    /**
     * Intent extra set by start and read by finishAndGoNext; when true, a finished verification
     * just closes this screen instead of opening the next one.
     */
    private static final String KEY_FROM_SETTINGS = "fr_st";

    private static final String KEY_STATE = "key_state";
    private static final String KEY_PHONE_SUBMITTED = "key_phone_submitted";
    private static final String KEY_PHONE_EDITED = "key_phone_edited";
    /**
     * Must pass validate before a code can be requested, and its text is stored together with the
     * phone number on success.
     */
    private TextEditor nameEditor;

    /**
     * True when nothing is stored for contact settings or the stored settings carry no phone, so
     * callers can decide whether this screen is still needed.
     */
    public static boolean shouldLaunchPhoneVerification(Context context) {
        ContactSettings contactSettings = Datasource.getContactSettings(context);
        return contactSettings == null || contactSettings.getPhone() == null;
    }

    /**
     * Read from a boolean resource; when set, the get-token button reads as Next and a valid
     * number is saved without any SMS step.
     */
    private boolean shouldSkipVerification() {
        return getResources().getBoolean(R.bool.skip_phone_verification);
    }


    public static void start(boolean fromSettings, Context context) {
        context.startActivity(new Intent(context, PhoneVerificationActivity.class)
                .putExtra(KEY_FROM_SETTINGS, fromSettings));
    }

    /**
     * Values of state. updateUI maps each value to the visible panel, progress bar and error view,
     * and isInProgress treats the two IN_PROGRESS values as busy, which disables every action
     * button.
     */
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_CODE_SENT = 2;
    private static final int STATE_GET_TOKEN_FAILED = 3;
    private static final int STATE_VERIFY_FAILED = 5;

    private static final int STATE_GET_TOKEN_IN_PROGRESS = 7;
    private static final int STATE_VERIFY_IN_PROGRESS = 8;

    private static final String KEY_RESEND_TOKEN = "resent_token";
    private FirebaseAuth mAuth;
    /**
     * Starts as initialized; on recreation it is overwritten from the bundle before onStart reads
     * it.
     */
    private int state = STATE_INITIALIZED;
    private View enterPhonePanel;
    private EditText phoneInput;
    private Button getTokenButton;
    private ProgressBar authProgressBar;
    private TextView enterPhoneError;

    private View enterVerificationCodePanel;
    private EditText verificationCodeInput;
    private Button submitButton;
    private TextView verificationCodeError;
    private ProgressBar verifyProgressBar;
    private TextView resendVerificationButton;
    private View countryCodeSelector;
    private TextView countryCodeOutput;

    /**
     * editedPhoneNumber follows what the user is editing, while phoneNumberBeingVerified is a
     * separate object built when the code is requested. Every SMS request uses that second object,
     * and savePhoneAndGoNext saves it, so later edits to the input do not change the number in
     * flight.
     */
    private PhoneNumber editedPhoneNumber;
    private PhoneNumber phoneNumberBeingVerified;
    /**
     * Set in onDestroy and checked by the delayed auto sign-in runnable, so a credential arriving
     * late does not sign in or navigate from a destroyed screen.
     */
    private boolean destroyed;


    /**
     * Runs the delayed focus requests, the 1200 ms auto sign-in and the 1000 ms emulated results
     * on the thread that created the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Both are filled by onCodeSent and kept in the bundle: the submit button pairs
     * mVerificationId with the typed code, and resend passes mResendToken back to Firebase.
     */
    private PhoneAuthProvider.ForceResendingToken mResendToken;
    private String mVerificationId;

    /**
     * Built once in onCreate and passed to every verifyPhoneNumber call; each callback only
     * forwards to a method of this activity.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_auth);
        // Views must exist before the restore below, because restoring writes the saved name into
        // nameEditor.
        initViews();
        if (savedInstanceState != null) {
            // Restoring here, instead of waiting for the framework call that comes after onStart,
            // gives editedPhoneNumber a value before updatePhoneViews reads it. It also gives
            // onStart the restored state and number it checks.
            onRestoreInstanceState(savedInstanceState);
        } else {
            // Defaults to the US region with an empty national number; guessPhone replaces this
            // only if the device reports a number that parses.
            editedPhoneNumber = new PhoneNumber("US", "", this);
            guessPhone();
            nameEditor.setEditedText(Datasource.loadFullName(getApplicationContext()));
            // Posted with a 10 ms delay, so focus is requested after onCreate has returned instead
            // of while the views are still being set up.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PhoneVerificationActivity.this.nameEditor.requestFocus();
                }
            }, 10);
        }
        // Runs on both paths, so the phone input and the country label always show
        // editedPhoneNumber, whether it was restored, guessed or defaulted.
        updatePhoneViews();

        mAuth = FirebaseAuth.getInstance();

        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(final PhoneAuthCredential credential) {
                PhoneVerificationActivity.this.completeVerification(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                PhoneVerificationActivity.this.verificationFailed(e);
            }

            @Override
            public void onCodeSent(String verificationId,
                                   PhoneAuthProvider.ForceResendingToken token) {
                PhoneVerificationActivity.this.verificationCodeSent(verificationId, token);
            }
        };
    }

    private void verificationCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
        // Logged only once a code has really been sent, so failed requests never count as
        // get-token events.
        Datasource.saveGetPhoneVerificationTokenEvent(getApplicationContext());

        Log.d(TAG, "onCodeSent:" + verificationId);
        // Save verification ID and resending token so we can use them later
        mVerificationId = verificationId;
        mResendToken = token;
        // Switches to the code panel. It also cancels any auto sign-in scheduled by
        // completeVerification, because that runnable only proceeds while state is not CODE_SENT.
        state = STATE_CODE_SENT;
        updateUI();
        // Delayed like the name focus in onCreate, so the code input gets focus after updateUI has
        // shown its panel.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                verificationCodeInput.requestFocus();
            }
        }, 10);
    }

    /**
     * Picks a message by exception type: a popup for an invalid number, a reported inline error
     * for an exceeded quota, and an offline toast check plus a reported generic error for anything
     * else. Every branch ends in GET_TOKEN_FAILED, which puts the user back on the phone panel
     * with the buttons enabled again.
     */
    private void verificationFailed(FirebaseException e) {
        Log.w(TAG, "onVerificationFailed", e);
        state = STATE_INITIALIZED;

        if (e instanceof FirebaseAuthInvalidCredentialsException) {
            // Invalid request
            Utils.showPopupError(getString(R.string.invalid_phone_number), this);
        } else if (e instanceof FirebaseTooManyRequestsException) {
            // The SMS quota for the project has been exceeded
            Analytics.reportHandledException(e, "Phone verification failed: quote exceeded");
            showError(getString(R.string.quota_exceeded), enterPhoneError);
        } else {
            showNoConnectionToastIfNeeded();
            Analytics.reportHandledException(e, "Phone verification failed: unknown error");
            showError(getString(R.string.unknown_error), enterPhoneError);
        }

        // Update the UI
        state = STATE_GET_TOKEN_FAILED;
        updateUI();
    }

    /**
     * The toast appears only when NetworkUtils reports no connection; when online, the caller's
     * own error message is all the user sees.
     */
    private void showNoConnectionToastIfNeeded() {
        if (!NetworkUtils.isOnline(this)) {
            ToastExpander.showLargeToastAtCenter(getString(R.string.no_network), this);
        }
    }

    /**
     * Called when Firebase completes verification without the typed code, and with null by the
     * emulated results. If a code was already sent, nothing happens and the user finishes on the
     * code panel. Otherwise sign-in waits 1200 ms and checks state again. For example, emulated
     * code_sent calls this and then verificationCodeSent at once, so state is CODE_SENT before the
     * runnable fires and no sign-in happens.
     */
    private void completeVerification(final PhoneAuthCredential credential) {
        Log.d(TAG, "onVerificationCompleted:" + credential);
        // Check if the verification was completed due to manually submitting the verification before
        if (state != STATE_CODE_SENT) {
            // Sign in after a small delay
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (state != STATE_CODE_SENT && !destroyed) {
                        signInWithPhoneAuthCredential(credential, true);
                    }
                }
            }, 1200);
        }
    }

    /**
     * phoneNumberBeingVerified was set by the get-token click before either the skip path or
     * verification could reach here, so the saved number is the one that was submitted.
     */
    private void savePhoneAndGoNext() {
        Utils.showToast(getApplicationContext(), R.string.phone_activated);
        Datasource.savePhone(phoneNumberBeingVerified, getApplicationContext());
        Datasource.saveFullName(nameEditor.getEditedText(), getApplicationContext());
        finishAndGoNext();
    }

    /**
     * When opened from settings, only closes, which returns to the caller. In the first-run flow
     * it opens MainActivity if the emergency-dial confirmation was already asked, or the
     * confirmation screen if not, and then closes.
     */
    private void finishAndGoNext() {
        if (getIntent().getBooleanExtra(KEY_FROM_SETTINGS, false)) {
            finish();
            return;
        }

        if (Datasource.isEmergencyDialConfirmationAsked(this)) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            startActivity(new Intent(this, EmergencyDialConfirmationActivity.class));
        }
        finish();
    }

    /**
     * Signs out on an AsyncTask worker thread and swallows any exception, so a failed sign-out can
     * never affect the teardown that calls it.
     */
    private void signout() {
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object[] objects) {
                try {
                    mAuth.signOut();
                } catch (Exception ignored) {
                }
                return null;
            }
        }.execute();
    }

    private void initViews() {
        // The phone-panel views are looked up inside enterPhonePanel and the code-panel views
        // inside enterVerificationCodePanel, so each ID only has to be unique within its panel.
        enterPhonePanel = ViewUtil.findViewById(R.id.auth_enter_phone_panel, this);

        countryCodeOutput = ViewUtil.findViewById(R.id.country_code, enterPhonePanel);
        countryCodeSelector = ViewUtil.findViewById(R.id.country_code_selector, enterPhonePanel);
        phoneInput = ViewUtil.findViewById(R.id.phone_input, enterPhonePanel);
        nameEditor = new RequiredTextEditor(R.id.et_full_name, R.id.nameValidationMsg, R.string.enter_full_name, enterPhonePanel);
        getTokenButton = ViewUtil.findViewById(R.id.get_token_button, enterPhonePanel);
        if (shouldSkipVerification()) {
            getTokenButton.setText(R.string.btn_next);
        }
        authProgressBar = ViewUtil.findViewById(R.id.auth_progress_bar, enterPhonePanel);
        enterPhoneError = ViewUtil.findViewById(R.id.enter_phone_error, enterPhonePanel);

        enterVerificationCodePanel = ViewUtil.findViewById(R.id.verify_phone_number_panel, this);
        verificationCodeError = ViewUtil.findViewById(R.id.verification_code_error, enterVerificationCodePanel);
        verifyProgressBar = ViewUtil.findViewById(R.id.verify_progress_bar, enterVerificationCodePanel);
        submitButton = ViewUtil.findViewById(R.id.submit_button, enterVerificationCodePanel);

        verificationCodeInput = ViewUtil.findViewById(R.id.verification_code_input, enterVerificationCodePanel);
        resendVerificationButton = ViewUtil.findViewById(R.id.resend_verification_button, enterVerificationCodePanel);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Maps the chosen region to its calling code. An unsupported region only shows a toast and
        // leaves editedPhoneNumber unchanged. Otherwise both the calling code and the region are
        // stored before the label is refreshed, keeping the two consistent.
        countryCodeSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new CountryPickerDialogBuilder(Utils.getHostActivity(PhoneVerificationActivity.this), null)
                        .listener(new CountryPickerDialogBuilder.CountrySelectionListener() {
                            @Override
                            public void onCountrySelected(Country country) {
                                Integer countryCode = PhoneNumberUtils.getCountryCodeForRegion(country.getCode(),
                                        getApplicationContext());
                                if (countryCode == null) {
                                    Utils.showToast(getApplicationContext(), R.string.country_not_supported);
                                    return;
                                }
                                editedPhoneNumber.setCountyNumber(countryCode);
                                editedPhoneNumber.setCountryCode(country.getCode());
                                updateCountryCode();
                            }

                        })

                        .show();
            }
        });
        // Checks run in a fixed order: phone validity, then the name, then the rate limit. Only
        // after all three pass is the number taken and a code requested or the number saved.
        getTokenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtil.hide(enterPhoneError);
                if (!validatePhoneNumber()) {

                    return;
                }
                if (!nameEditor.validate()) {
                    Utils.showPopupError(getString(R.string.please_enter_full_name), PhoneVerificationActivity.this);
                    return;
                }

                // A null result means a new code may be requested now; any other value is the
                // wait, formatted for the inline error.
                Long remaining = Datasource.calcTimeToNextGetToken(getApplicationContext());
                if (remaining != null) {
                    showError(limitReachedText(remaining), enterPhoneError);
                    return;
                }
                // Not null here, because validatePhoneNumber has just accepted the same
                // editedPhoneNumber; the result supplies the parsed national number for the
                // snapshot.
                Phonenumber.PhoneNumber validPhoneNumber = createValidPhoneNumber();
                phoneNumberBeingVerified = new PhoneNumber(editedPhoneNumber.getCountryCode(),
                        validPhoneNumber.getNationalNumber(),
                        getApplicationContext()
                );

                if (shouldSkipVerification()) {
                    savePhoneAndGoNext();
                    return;
                }
                // OK and cancelling the dialog both start verification, so the notice can never
                // block the request.
                Utils.createAlertDialogBuilder(PhoneVerificationActivity.this)
                        .setMessage(R.string.you_need_pen_and_paper)
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startPhoneNumberVerification();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                startPhoneNumberVerification();
                            }
                        })
                        .show();
            }


        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtil.hide(verificationCodeError);
                // An empty code is rejected here; any other text is sent to Firebase, paired with
                // the verification id from onCodeSent.
                String code = verificationCodeInput.getText().toString();
                if (TextUtils.isEmpty(code)) {
                    showError(getString(R.string.cannot_be_empty), verificationCodeError);
                    return;
                }
                verifyPhoneNumberWithCode(mVerificationId, code);
            }
        });
        resendVerificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same limit as the first request, but the message goes to the code
                // panel, where the resend button sits.
                Long remaining = Datasource.calcTimeToNextGetToken(getApplicationContext());
                if (remaining != null) {
                    showError(limitReachedText(remaining), verificationCodeError);
                    return;
                }

                resendVerificationCode(mResendToken);
            }
        });


    }

    /**
     * Puts the wait time, formatted by Utils, into the limit-reached message.
     */
    private String limitReachedText(long remaining) {
        String waitText = Utils.remainingTimeToWait(remaining, getApplicationContext());
        return getString(R.string.phone_get_token_limit_reached, waitText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // if was in progress but view was destroyed, restart
        if (state == STATE_GET_TOKEN_IN_PROGRESS && phoneNumberBeingVerified != null) {
            startPhoneNumberVerification();
        }
        updateUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_STATE, state);
        if (phoneNumberBeingVerified != null) {
            outState.putSerializable(KEY_PHONE_SUBMITTED, phoneNumberBeingVerified);
        }
        // The model only takes the input text during validation, so it is copied here; otherwise
        // unsubmitted edits would be lost on recreation.
        editedPhoneNumber.setNationalNumber(phoneInput.getText().toString());
        outState.putSerializable(KEY_PHONE_EDITED, editedPhoneNumber);
        if (mResendToken != null) {
            outState.putParcelable(KEY_RESEND_TOKEN, mResendToken);
        }
        if (mVerificationId != null) {
            outState.putString(KEY_VERIFICATION_ID, mVerificationId);
        }
        outState.putString(KEY_FULL_NAME, nameEditor.getEditedText());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        state = savedInstanceState.getInt(KEY_STATE);
        phoneNumberBeingVerified = (PhoneNumber) savedInstanceState.getSerializable(KEY_PHONE_SUBMITTED);
        editedPhoneNumber = (PhoneNumber) savedInstanceState.getSerializable(KEY_PHONE_EDITED);
        mResendToken = savedInstanceState.getParcelable(KEY_RESEND_TOKEN);
        mVerificationId = savedInstanceState.getString(KEY_VERIFICATION_ID);
        nameEditor.setEditedText(savedInstanceState.getString(KEY_FULL_NAME));
    }


    private void updatePhoneViews() {
        phoneInput.setText(editedPhoneNumber.getNationalNumberText());
        updateCountryCode();
    }

    private void updateCountryCode() {
        // Builds the country label from the calling code and the region; for example, a calling
        // code of 44 with region GB shows as "+44 (GB)".
        countryCodeOutput.setText("+" + editedPhoneNumber.getCountyNumber() + " " +
                "(" + editedPhoneNumber.getCountryCode() + ")"
        );
    }


    @Override
    public void onBackPressed() {
        finish();
    }

    private void startPhoneNumberVerification() {
        // The state is set before the request so that onStart can restart it after recreation and
        // updateUI disables the buttons while it is pending.
        state = STATE_GET_TOKEN_IN_PROGRESS;
        updateUI();
        if (shouldEmulate()) {
            emulate(new Runnable() {
                @Override
                public void run() {
                    String emulateResult = getString(R.string.emulate_phone_verification_get_token_result);
                    emulateGetTokenResult(emulateResult);
                }
            });
            return;
        }
        // Firebase waits up to 60 seconds for automatic retrieval, and answers through mCallbacks
        // with onCodeSent, onVerificationCompleted or onVerificationFailed.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumberBeingVerified.getSubmittedValue(),
                60,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                this,               // Activity (for callback binding)
                mCallbacks);        // OnVerificationStateChangedCallbacks
    }

    /**
     * @param result - failure, code_sent, verification_success
     */
    private void emulateGetTokenResult(String result) {
        // failure goes down the invalid-number path, and code_sent behaves as described in
        // completeVerification, with verification id "20". verification_success leads to auto
        // sign-in after 1200 ms. Any other value does nothing and leaves the in-progress state set
        // by the caller.
        if (result.equals("failure")) {
            verificationFailed(new FirebaseAuthInvalidCredentialsException("abd", "efg"));
        } else if (result.equals("code_sent")) {
            completeVerification(null);
            verificationCodeSent("20", null);
        } else if (result.equals("verification_success")) {
            completeVerification(null);
        }
    }

    private void emulate(Runnable run) {
        // Each scripted result arrives one second later, so the progress state is visible as it
        // would be during a real request.
        handler.postDelayed(run, 1000);
    }

    private void verifyPhoneNumberWithCode(String verificationId, String code) {
        // Passes false, so any failure is shown on the code panel instead of sending the user back
        // to the phone panel.
        signInWithPhoneAuthCredential(PhoneAuthProvider.getCredential(verificationId, code), false);
    }

    private void resendVerificationCode(PhoneAuthProvider.ForceResendingToken token) {
        // Unlike the first request, this uses VERIFY_IN_PROGRESS, so the code panel stays visible
        // while the new SMS is requested.
        state = STATE_VERIFY_IN_PROGRESS;
        updateUI();
        if (shouldEmulate()) {
            emulate(new Runnable() {
                @Override
                public void run() {
                    String emulateResult = getString(R.string.emulate_phone_verification_resend_result);
                    emulateGetTokenResult(emulateResult);
                }
            });
            return;
        }

        // Passing the token from onCodeSent asks Firebase to send a new code to the same number,
        // rather than treating this as a fresh request.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumberBeingVerified.getSubmittedValue(),
                60,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                this,               // Activity (for callback binding)
                mCallbacks,         // OnVerificationStateChangedCallbacks
                token);             // ForceResendingToken from callbacks
    }

    /**
     * signInExistingUser is true only for the auto-completed path. That path leaves state alone,
     * so the phone panel stays up, and its failures are reported on the phone panel. A typed code
     * shows verification progress and reports failures next to the code input.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential, final boolean signInExistingUser) {
        if (!signInExistingUser) {
            state = STATE_VERIFY_IN_PROGRESS;
            updateUI();
        }
        if (shouldEmulate()) {
            emulate(new Runnable() {
                @Override
                public void run() {
                    String emulateResult = getString(R.string.emulate_phone_verification_sign_in_result);
                    if (emulateResult.equals("success")) {
                        savePhoneAndGoNext();
                    } else {
                        signInFailed(createTaskWithException(), signInExistingUser, null);
                    }
                }
            });
            return;
        }
        // The listener is registered with this activity, so its result reaches this screen's
        // savePhoneAndGoNext or signInFailed.
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInWithCredential:success");
                            savePhoneAndGoNext();
                        } else {
                            signInFailed(task, signInExistingUser, task.getException());
                        }
                    }
                });
    }

    /**
     * Reports the exception only when one is given; the emulated failure passes null and is not
     * reported. A typed-code failure with invalid credentials shows invalid_code; any other
     * failure shows failed_try_again. Both set VERIFY_FAILED, so the code panel and its error stay
     * visible.
     */
    private void signInFailed(Task<AuthResult> task, boolean signInExistingUser, Exception exception) {
        if (exception != null) {
            Analytics.reportHandledException(exception, "Failed to sign in with phone." +
                    " signInExistingUser=" + signInExistingUser);
        }
        showNoConnectionToastIfNeeded();
        if (signInExistingUser) {
            state = STATE_GET_TOKEN_FAILED;
            showError("Failed, please try again.", enterPhoneError);
        } else {
            // Sign in failed, display a message and update the UI
            Log.w(TAG, "signInWithCredential:failure", task.getException());
            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                // The verification code entered was invalid
                showError(getString(R.string.invalid_code), verificationCodeError);
            } else {
                showError(getString(R.string.failed_try_again), verificationCodeError);
            }
            // Update UI
            state = STATE_VERIFY_FAILED;
        }
        updateUI();
    }

    /**
     * Used only by the emulated sign-in failure. It is never complete or successful, and
     * getException returns an invalid-credentials exception on every call, so signInFailed takes
     * the invalid-code branch. The listener methods register nothing and return null.
     */
    private Task<AuthResult> createTaskWithException() {
        return new Task<AuthResult>() {
            @Override
            public boolean isComplete() {
                return false;
            }

            @Override
            public boolean isSuccessful() {
                return false;
            }

            @Override
            public boolean isCanceled() {
                return false;
            }

            @Override
            public AuthResult getResult() {
                return null;
            }

            @Override
            public Exception getException() {
                return new FirebaseAuthInvalidCredentialsException("1", "2");
            }

            @Override
            public Task<AuthResult> addOnSuccessListener(OnSuccessListener<? super AuthResult> onSuccessListener) {
                return null;
            }

            @Override
            public Task<AuthResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super AuthResult> onSuccessListener) {
                return null;
            }

            @Override
            public Task<AuthResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super AuthResult> onSuccessListener) {
                return null;
            }

            @Override
            public Task<AuthResult> addOnFailureListener(OnFailureListener onFailureListener) {
                return null;
            }

            @Override
            public Task<AuthResult> addOnFailureListener(Executor executor, OnFailureListener onFailureListener) {
                return null;
            }

            @Override
            public Task<AuthResult> addOnFailureListener(Activity activity, OnFailureListener onFailureListener) {
                return null;
            }

            @Override
            public <X extends Throwable> AuthResult getResult(Class<X> aClass) throws X {
                return null;
            }
        };
    }

    /**
     * Shows the view directly, without a state change; an error shown outside a failure state
     * stays visible until the next updateUI hides it.
     */
    private void showError(String errorText, TextView errorView) {
        errorView.setText(errorText);
        ViewUtil.show(errorView);
    }

    private boolean isInProgress() {
        return state == STATE_VERIFY_IN_PROGRESS || state == STATE_GET_TOKEN_IN_PROGRESS;
    }

    /**
     * The visible panel follows from state: the phone panel for initialized, get-token failed and
     * get-token in progress, and the code panel for code sent, verify in progress and verify
     * failed. Each error view is visible only in its failure state, and every action button is
     * disabled while a request is in progress.
     */
    private void updateUI() {
        switch (state) {
            case STATE_VERIFY_FAILED:
            case STATE_CODE_SENT:
                ViewUtil.hide(enterPhonePanel);
                ViewUtil.show(enterVerificationCodePanel);
                break;

            case STATE_GET_TOKEN_FAILED:
            case STATE_INITIALIZED:
            case STATE_GET_TOKEN_IN_PROGRESS:
                ViewUtil.show(enterPhonePanel);
                ViewUtil.hide(enterVerificationCodePanel);
                break;

            case STATE_VERIFY_IN_PROGRESS:
                ViewUtil.hide(enterPhonePanel);
                ViewUtil.show(enterVerificationCodePanel);
                break;
        }
        if (state == STATE_GET_TOKEN_IN_PROGRESS) {
            ViewUtil.show(authProgressBar);
        } else {
            ViewUtil.hide(authProgressBar);
        }
        if (state == STATE_VERIFY_IN_PROGRESS) {
            ViewUtil.show(verifyProgressBar);
        } else {
            ViewUtil.hide(verifyProgressBar);
        }
        if (state == STATE_VERIFY_FAILED) {
            ViewUtil.show(verificationCodeError);
        } else {
            ViewUtil.hide(verificationCodeError);
        }
        if (state == STATE_GET_TOKEN_FAILED) {
            ViewUtil.show(enterPhoneError);
        } else {
            ViewUtil.hide(enterPhoneError);
        }
        boolean isInProgress = isInProgress();

        submitButton.setEnabled(!isInProgress);
        getTokenButton.setEnabled(!isInProgress);
        resendVerificationButton.setEnabled(!isInProgress);
        if (isInProgress()) {
            ViewUtil.hide(enterPhoneError);
            ViewUtil.hide(verificationCodeError);
        }

    }


    private boolean validatePhoneNumber() {
        // Copies the input into the model first, so createValidPhoneNumber and later the snapshot
        // both see the current text.
        editedPhoneNumber.setNationalNumber(phoneInput.getText().toString());

        if (createValidPhoneNumber() == null) {
            Utils.showPopupError(getString(R.string.invalid_phone_number), this);
            return false;
        }
        return true;
    }

    /**
     * Looks up the calling code for the stored region, saves it on editedPhoneNumber and parses
     * the national text as a long before checking the whole number. Empty or non-numeric text
     * makes Long.valueOf throw, and the catch returns null. For example, an empty input gives null
     * and validatePhoneNumber shows the invalid-number popup.
     */
    private Phonenumber.PhoneNumber createValidPhoneNumber() {
        Phonenumber.PhoneNumber number = new Phonenumber.PhoneNumber();
        try {
            Integer countryCode = PhoneNumberUtils.getCountryCodeForRegion(editedPhoneNumber.getCountryCode(), this);
            if (countryCode == null) {
                return null;
            }
            editedPhoneNumber.setCountyNumber(countryCode);
            number.setCountryCode(countryCode);
            number.setNationalNumber(Long.valueOf(editedPhoneNumber.getNationalNumberText()));
            if (PhoneNumberUtils.isValidNumber(number, getApplicationContext())) {
                return number;

            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Prefills the number only on devices with telephony. A missing, blank or unparsable line
     * number, or an exception from the query, keeps the US default from onCreate.
     */
    private void guessPhone() {
        try {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                if (tMgr != null) {
                    String mPhoneNumber = tMgr.getLine1Number();
                    if (!StringUtils.isBlank(mPhoneNumber)) {
                        PhoneNumber phoneNumber = PhoneUtils.parsePhoneNumber(mPhoneNumber, this);
                        if (phoneNumber != null) {
                            editedPhoneNumber = phoneNumber;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Signs out only when the activity is really finishing, so a recreation in the middle of
        // verification keeps the Firebase session.
        if (isFinishing()) {
            signout();
        }
        destroyed = true;
    }

    /**
     * Read from a boolean resource; each of the three request methods checks it before touching
     * Firebase.
     */
    private boolean shouldEmulate() {
        return getResources().getBoolean(R.bool.emulate_phone_verification);
    }


}

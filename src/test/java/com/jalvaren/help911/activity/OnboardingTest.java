/*
 * Walks onboarding from SplashScreen through permissions, the first-run screen and tutorial, the
 * terms, phone verification and the dial confirmation to MainActivity. The static helpers are also
 * used by other tests. next asserts which activity the last step started, and follow builds that
 * activity from its intent, so steps chain one after another. Each test first stores the state
 * that lets SplashScreen skip the steps before the one it checks.
 */
package com.jalvaren.help911.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.countrypicker.Country;
import com.google.firebase.auth.PhoneAuthProvider;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.model.ContactSettings;
import com.jalvaren.help911.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * From the launcher through permissions, the first-run screen, the terms, phone
 * verification and the dial confirmation to the main screen. Each test starts at SplashScreen with
 * the state the earlier steps leave behind.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static SplashScreen launch() {
        return Robolectric.buildActivity(SplashScreen.class).setup().get();
    }

    /**
     * getNextStartedActivity consumes the intent, so a second call sees only a later start.
     */
    static Intent next(Activity from, Class<? extends Activity> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        return Robolectric.buildActivity(expected, next(from, expected)).setup().get();
    }

    /** The phone's part: the user allows every permission the app asks for. */
    static void grantAll(Application app) throws Exception {
        // Grants exactly the permissions the app's own package info declares as requested.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /**
     * Searches depth-first and returns the first TextView whose text equals the given string
     * exactly, or null. tap needs the text to be on screen.
     */
    static View viewWithText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void tap(Activity activity, String text) {
        viewWithText(activity.getWindow().getDecorView(), text).performClick();
    }

    @Test
    public void deniedPermissionIsExplainedAndGrantingItInSettingsLeadsOn() {
        SplashScreen splash = launch();
        splash.findViewById(R.id.btn_next).performClick();
        shadowOf(splash).getNextStartedActivity(); // the system's permission dialog
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Every requested permission except CAMERA is granted.
        for (String permission : request.requestedPermissions) {
            if (!permission.equals(Manifest.permission.CAMERA)) {
                shadowOf(app).grantPermissions(permission);
            }
        }
        // The grant results are all zero, which equals PERMISSION_GRANTED. The list below still
        // names only the camera, so the screen goes by the permissions actually held.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        assertNull(shadowOf(splash).getNextStartedActivity());

        ListView list = splash.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(app.getString(R.string.perm_camera), list.getAdapter().getItem(0));
        splash.findViewById(R.id.grant_missing_permissions_btn).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The settings screen returns RESULT_CANCELED, yet the flow moves on, because the camera
        // is now held.
        shadowOf(splash).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        next(splash, InitialScreenActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void firstRunScreenLeadsThroughTheTutorialToTheTerms() throws Exception {
        grantAll(app);
        InitialScreenActivity initial = follow(launch(), InitialScreenActivity.class);
        initial.findViewById(R.id.btn_next).performClick();
        assertTrue(Datasource.isInitialScreenShown(app));

        TutorialActivity tutorial = follow(initial, TutorialActivity.class);
        // Next is clicked until the tutorial finishes, with a cap of 10 clicks so a tutorial that
        // never finishes cannot loop forever.
        for (int i = 0; i < 10 && !tutorial.isFinishing(); i++) {
            tutorial.findViewById(R.id.btn_next).performClick();
        }
        next(tutorial, AcceptAgreementsActivity.class);
        // The next launch skips the first-run screen.
        next(launch(), AcceptAgreementsActivity.class);
    }

    @Test
    public void acceptedTermsAreKeptAndLeadToPhoneVerification() throws Exception {
        grantAll(app);
        // Marking the first-run screen as shown makes SplashScreen go to the terms.
        Datasource.initialScreenShown(app);
        AcceptAgreementsActivity terms = follow(launch(), AcceptAgreementsActivity.class);

        tap(terms, "Supported text-to-911 areas");
        Intent areas = shadowOf(terms).getNextStartedActivity();
        assertEquals(app.getString(R.string.tutorial_step4_link), areas.getStringExtra(Constants.BUNDLE_KEY_URL));
        // Building WebViewActivity from the link's intent checks that the screen opens with that
        // URL.
        Robolectric.buildActivity(WebViewActivity.class, areas).setup();

        terms.findViewById(R.id.btn_next).performClick();
        assertTrue(Datasource.areTermsAccepted(app));
        next(terms, PhoneVerificationActivity.class);
    }

    @Test
    public void phoneIsVerifiedOnlyWithTheSentCodeAndNameThenDialConfirmationOpensMain() throws Exception {
        grantAll(app);
        Datasource.setAcceptTerms(app, true);
        PhoneVerificationActivity verification = follow(launch(), PhoneVerificationActivity.class);
        // The number typed first stays when the country is picked.
        ((EditText) verification.findViewById(R.id.phone_input)).setText("2079460123");
        verification.findViewById(R.id.country_code_selector).performClick();
        // The country picker is the latest alert dialog, and the item whose code is GB is clicked.
        ListView countries = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < countries.getCount(); i++) {
            if ("GB".equals(((Country) countries.getItemAtPosition(i)).getCode())) {
                countries.performItemClick(null, i, i);
            }
        }
        assertEquals("+44 (GB)", ((TextView) verification.findViewById(R.id.country_code)).getText().toString());

        verification.findViewById(R.id.get_token_button).performClick();
        assertEquals(app.getString(R.string.please_enter_full_name),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Without a full name, the dialog asks for one and no code is sent to the number.
        assertNull(PhoneAuthProvider.lastSentCode("+442079460123"));

        // Four codes were asked for today, the first 5 h ago; this one is the fifth of the limit.
        long now = System.currentTimeMillis();
        Datasource.getSharedPreferences(app).edit().putString("phone_ver_token_events", "[{\"time\":"
                + (now - 5 * 3600_000L) + "},{\"time\":" + now + "},{\"time\":" + now + "},{\"time\":" + now + "}]").commit();
        ((EditText) verification.findViewById(R.id.et_full_name)).setText("Ann Lee");
        verification.findViewById(R.id.get_token_button).performClick();
        // The positive button confirms the request, and the idle lets the code be sent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        String code = PhoneAuthProvider.lastSentCode("+442079460123");
        // A resend waits until the first of the five turns 24 h old.
        verification.findViewById(R.id.resend_verification_button).performClick();
        // The first request is 5 h old and the limit window is 24 h, so 24 − 5 = 19 hours remain.
        assertEquals("Too many verification requests. Try again in 19 hrs.",
                ((TextView) verification.findViewById(R.id.verification_code_error)).getText().toString());

        EditText codeInput = verification.findViewById(R.id.verification_code_input);
        // The wrong code is chosen so it can never equal the code that was sent.
        codeInput.setText(code.equals("000000") ? "111111" : "000000");
        verification.findViewById(R.id.submit_button).performClick();
        ShadowLooper.idleMainLooper();
        TextView error = verification.findViewById(R.id.verification_code_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(app.getString(R.string.invalid_code), error.getText().toString());
        // A rejected code leaves no phone number saved.
        assertNull(Datasource.readPhoneNumber(app));

        codeInput.setText(code);
        verification.findViewById(R.id.submit_button).performClick();
        ShadowLooper.idleMainLooper();
        // Only the correct code saves the GB number and the full name together.
        ContactSettings saved = Datasource.getContactSettings(app);
        assertEquals(2079460123L, (long) saved.getPhone().getNationalNumber());
        assertEquals("GB", saved.getPhone().getCountryCode());
        assertEquals("Ann Lee", saved.getFullName());

        EmergencyDialConfirmationActivity confirmation = follow(verification, EmergencyDialConfirmationActivity.class);
        tap(confirmation, "No");
        assertFalse(Datasource.isEmergencyDialConfirmationEnabled(app));
        next(confirmation, MainActivity.class);
        // A second launch goes straight to the main screen.
        next(launch(), MainActivity.class);
    }

    @Test
    public void answeringYesKeepsDialConfirmationOn() {
        // Confirmation is stored as off first, so turning it back on can only come from the "Yes"
        // tap.
        Datasource.setEmergencyDialConfirmationEnabled(false, app);
        EmergencyDialConfirmationActivity confirmation =
                Robolectric.buildActivity(EmergencyDialConfirmationActivity.class).setup().get();
        tap(confirmation, "Yes");
        assertTrue(Datasource.isEmergencyDialConfirmationEnabled(app));
        assertTrue(Datasource.isEmergencyDialConfirmationAsked(app));
        next(confirmation, MainActivity.class);
    }
}

/*
 * Entry screen that gates startup on runtime permissions and then routes the user. onCreate builds
 * a PermissionsHelper subclass that, on first run, shows an explanation list with a Next button
 * before any system request. A prompt-shown flag in Datasource decides whether the system request
 * runs directly. Once permissions are granted, background app initialization starts if it has not
 * run yet, and goToNextStep chooses the next activity from stored flags. Returning from the
 * permission settings screen re-checks without requesting again.
 */
package com.jalvaren.help911.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvaren.help911.Help911Application;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.util.PermissionsHelper;

import java.util.List;

public class SplashScreen extends Activity {
    private PermissionsHelper permissionsHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionsHelper = new PermissionsHelper(this,
                new PermissionsHelper.Callback() {
            @Override
            public void showPermissionsExplanation(List<String> permissionsToExplain, boolean requestingPermissions) {
                // While a request is pending and the prompt has never been shown, the explanation
                // is skipped here, because startRequestingPermissions already shows its own
                // first-run version.
                if (requestingPermissions) {
                    if (!Datasource.isPermissionPromptShown(SplashScreen.this)) {
                        return; // show permission request dialog first
                    }
                }
                SplashScreen.this.showPermissionsExplanation(permissionsToExplain);
            }

            @Override
            public void permissionsGranted() {
                afterPermissionChecked();
            }

            @Override
            public void permissionsNotGranted() {
                // no-op
            }
        }) {
            @Override
            protected void startRequestingPermissions(List<String> permissionsToRequest) {
                // On first run the system dialog is replaced by the explanation list and a Next
                // button. Tapping Next records the prompt as shown and reruns
                // checkPermissions(true), which then reaches the system request.
                if (Datasource.isPermissionPromptShown(SplashScreen.this.getApplicationContext())) {
                    super.startRequestingPermissions(permissionsToRequest);
                } else {
                    List<String> permissionsToExplain = getExplanations(permissionsToRequest);
                    SplashScreen.this.showPermissionsExplanation(permissionsToExplain);
                    // The grant button and explanation text are hidden on this first-run screen,
                    // leaving only the list and Next.
                    SplashScreen.this.findViewById(R.id.grant_missing_permissions_btn).setVisibility(View.GONE);
                    SplashScreen.this.findViewById(R.id.permission_explanation).setVisibility(View.GONE);
                    TextView next = (TextView)SplashScreen.this.findViewById(R.id.btn_next);
                    next.setVisibility(View.VISIBLE);
                    next.setText(R.string.btn_next);
                    next.setOnClickListener(view -> {
                        Datasource.permissionPromptShown(SplashScreen.this.getApplicationContext());
                        SplashScreen.this.permissionsHelper.checkPermissions(true);
                    });
                }
            }
        };
        // When readyToGo returns false, onCreate returns without checking permissions, so nothing
        // is routed from here.
        if(!MapsApiV2Utils.readyToGo(this)) {
            return;
        }
        onSplashScreenCreated(true);
    }

    protected void onSplashScreenCreated(boolean requestPermissions) {
        // true lets the helper request missing permissions. false, used after returning from
        // settings, only re-checks them.
        permissionsHelper.checkPermissions(requestPermissions);
    }

    protected void afterPermissionChecked() {
        runBackgroundInitializationIfNeeded();
        goToNextStep(this);
    }

    public static void goToNextStep(Activity activity) {
        Context applicationContext = activity.getApplicationContext();
        boolean areTermsAccepted = Datasource.areTermsAccepted(applicationContext);
        boolean initialScreenShown = Datasource.isInitialScreenShown(applicationContext);
        // Routing: when terms are not accepted and the initial screen was not shown, the initial
        // screen opens. When terms are accepted, phone verification opens if needed, otherwise
        // MainActivity. When terms are not accepted but the initial screen was shown, the
        // agreements screen opens. Every branch finishes the calling activity.
        if(!areTermsAccepted && !initialScreenShown) {
            launchInitialScreen(activity);
        } else if(areTermsAccepted) {
            if(PhoneVerificationActivity.shouldLaunchPhoneVerification(activity)) {
                PhoneVerificationActivity.start(false, activity);
            } else {
                activity.startActivity(new Intent(activity, MainActivity.class));
            }
            activity.finish();
        } else {
            launchAcceptAgreementsScreen(activity);
        }
    }

    private void showPermissionsExplanation(List<String> permissionsToExplain) {
        // The whole content view is replaced on each call, and the grant button hands off to the
        // helper's system permission screen.
        setContentView(R.layout.permissions_explanation);
        findViewById(R.id.title).setVisibility(View.GONE);
        findViewById(R.id.btn_back).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.btn_next)).setTextColor(getResources().getColor(R.color.red_text_color));
        findViewById(R.id.grant_missing_permissions_btn).setOnClickListener(view -> permissionsHelper.openPermissionsScreen());
        ListView listOfPermissionsToExplain = (ListView) findViewById(R.id.list);
        ArrayAdapter adapter = new ArrayAdapter<String>(this, R.layout.permission_entry,
                R.id.text, permissionsToExplain);
        listOfPermissionsToExplain.setAdapter(adapter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionsHelper.handlePermissionsResult(requestCode, permissions, grantResults);
    }

    private static void launchAcceptAgreementsScreen(Activity activity) {
        activity.startActivity(new Intent(activity, AcceptAgreementsActivity.class));
        activity.finish();
    }

    private static void launchInitialScreen(Activity activity) {
        activity.startActivity(new Intent(activity, InitialScreenActivity.class));
        activity.finish();
    }

    protected void runBackgroundInitializationIfNeeded() {
        Help911Application application = Help911Application.getInstance();
        // Initialization runs only when the application reports that it is not initialized, so a
        // second pass through here does not start it again.
        if (!application.isInitialized()) {
            application.runBackgroundInitializationAfterReceivedPermissions();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // do nothing
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The helper decides whether this result is the return from its permissions screen, and
        // only then is the check rerun without requesting.
        if (permissionsHelper.afterReturnFromPermissions(requestCode)) {
            onSplashScreenCreated(false);
        }
    }
}

/*
 * Runs a timed "walk safely" session on a map screen: the user enters where they are going and
 * picks a length of 1 to 60 minutes, then the screen posts a track with the current location to
 * the server, stores the returned uuid and counts down. When the countdown ends, it tries to send
 * a police report through Call911Action and tells the user whether it was sent. All progress lives
 * in the static WalkSafelyState, which is saved to and restored from the instance bundle, and
 * onResume picks the setup, in-progress or ended phase from it. Location fixes reach the map
 * through followMyLocationSource, and sharing sends a tracking link built from the uuid by email
 * or SMS.
 */
package com.jalvaren.help911.walksafely;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvaren.help911.Call911Action;
import com.jalvaren.help911.Help911Application;
import com.jalvaren.help911.activity.BasicMapActivity;
import com.jalvaren.help911.activity.ContactSettingsActivity;
import com.jalvaren.help911.activity.HomeModeActions;
import com.jalvaren.help911.activity.ScreenGroup;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.enums.EmergencyType;
import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.model.Contact;
import com.jalvaren.help911.model.ContactSettings;
import com.jalvaren.help911.service.CountryEmergencyInfo;
import com.jalvaren.help911.task.ReportTask;
import com.jalvaren.help911.task.TaskResult;
import com.jalvaren.help911.ui.ReportLimitReachedWarningMsgManager;
import com.jalvaren.help911.ui.ViewUtil;
import com.jalvaren.help911.util.Constants;
import com.jalvaren.help911.util.IOUtils;
import com.jalvaren.help911.util.MapOperationHelper;
import com.jalvaren.help911.util.RegisterReceiverUtil;
import com.jalvaren.help911.util.Utils;
import com.jalvaren.help911.util.http.HttpException;
import com.jalvaren.help911.util.http.HttpResponse;
import com.jalvaren.help911.util.http.HttpUtil;
import com.jalvaren.help911.util.location.LocationUpdateBroadcastReceiver;
import com.jalvaren.help911.util.location.LocationUpdatesManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Map activity that also receives location fixes: pickAndShowBestLocationHelper is built with this
 * as its listener, and onLocationChanged forwards each fix to the map's location source.
 */
public class WalkSafelyScreen extends BasicMapActivity implements LocationSource.OnLocationChangedListener {

    /**
     * Request code for both share choosers; onActivityResult matches it to hide the keyboard after
     * returning.
     */
    public static final int SEND_REQUEST_CODE = 23;
    /**
     * 5 * 60 * 1000 = 300000 ms, the greatest age of a cached fix that submitNewWalkRequest
     * accepts before it waits for a fresh one.
     */
    public static final long BEST_LAST_KNOWN_LOCATION_TIME_PERIOD_MS = 5 * 60 * 1000;
    /**
     * Period in ms handed to pickAndShowBestLocationHelper.schedule in onResume, together with an
     * initial value of 10.
     */
    private static final long LOCATION_UPDATE_PERIOD = 2500L;

    /**
     * Static so every instance and the background task see the same walk; volatile so a reference
     * replaced in onCreate is visible to other threads that read it.
     */
    public static volatile WalkSafelyState state;
    /**
     * True from onCreate/onResume until onPause; SubmitNewWalkTask starts the countdown only when
     * this is true, and otherwise leaves it to onResume to start from the state's remaining time.
     */
    private boolean active;

    /**
     * The setup and in-progress containers, swapped by ViewUtil.switchTo so that only one phase
     * shows at a time.
     */
    private View setupWalkPhaseScreen;
    private View walkInProgressPhaseScreen;

    /**
     * At most one timer runs at a time: it is cancelled in onPause, in switchToWalkSetup and
     * before each restart.
     */
    private CountDownTimer countDownTimer;

    private EditText goingToEdit;

    private View stopBtn;
    private View shareBtn;

    private TextView selectWalkLengthTV;
    private TextView walkTimeLeftTV;
    private TextView call911TV;

    /**
     * Index i holds the label for i + 1 minutes; onPostExecute uses the same mapping, so index 14
     * gives "15 min" and 15 * 60 * 1000 = 900000 ms.
     */
    private static String[] WALK_LENGTH_CHOICES = new String[60];

    /**
     * Built during construction with a Handler bound to the constructing thread; it delivers the
     * fixes it picks to onLocationChanged.
     */
    private PickAndShowBestLocationHelper pickAndShowBestLocationHelper =
            new PickAndShowBestLocationHelper(this, new Handler(), this);

    private MapOperationHelper mapOperationHelper = new MapOperationHelper(this);

    static {
        // Fills all 60 slots, "1 min" through "60 min".
        for (int i = 1; i <= 60; i++) {
            WALK_LENGTH_CHOICES[i - 1] = i + " min";
        }
    }

    /**
     * Created in onCreate; its data provider supplies the walk notes, the mode and the reported
     * and fallback addresses that are used for calls and reports.
     */
    private Call911Action call911Action;

    /**
     * State must be restored before initVariables, which copies the saved description into the
     * edit field, and initVariables must run before initListeners, which uses the views it finds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = true;
        setContentView(R.layout.walk_safely_screen);
        setScreenTitle(R.string.walk_safely, false);

        if (savedInstanceState != null) {
            state = savedInstanceState.getParcelable(getStateKey());
        } else {
            state = new WalkSafelyState();
        }

        initVariables();
        initListeners();
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives asynchronously; a null map shows a dialog and leaves map unset.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap gMap) {
                if (gMap == null) {
                    showMapNotAvailableDialog();
                    return;
                }

                map = gMap;
                externalOnCreate();
                // onResume may already have switched to the in-progress phase before the map was
                // ready, so the follow source is shown again here for a walk that is already
                // running.
                if (state.isWalkInProgress()) {
                    followMyLocationSource.show();
                }
            }
        });

        call911Action = new Call911Action(this, new Call911Action.CallEmergencyActionDataProvider() {
            @Override
            public String getNotes() {
                // Prefixes the report notes with the user's destination text.
                return "Walk Safely: " + state.getWalkDescription();
            }

            @Override
            public HomeModeActions.Mode getMode() {
                return HomeModeActions.Mode.WalkSafely;
            }

            @Override
            public AppAddress getFallbackAddress() {
                // Fallback address taken from the last address the location broadcast receiver
                // knew.
                return LocationUpdateBroadcastReceiver.getLastKnownAddress();
            }

            @Override
            public AppAddress getReportedAddress() {
                // The reported address is built from the latest fix that followMyLocationSource
                // holds.
                return new AppAddress(followMyLocationSource.getLastLocation());
            }
        });
    }

    /**
     * Set only in onMapReady, so getMap returns null until then.
     */
    private GoogleMap map;

    @Override
    protected void configureMapUiSettings(UiSettings uiSettings) {
        super.configureMapUiSettings(uiSettings);
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setCompassEnabled(true);
        getMap().setMyLocationEnabled(true);
        getMap().setLocationSource(followMyLocationSource);
    }

    /**
     * Shared by the map's location layer, the call data provider and onLocationChanged, so all
     * three work from the same latest fix.
     */
    private BasicMapActivity.FollowMyLocationSource followMyLocationSource = new FollowMyLocationSource.Builder(this).build();

    @Override
    protected MapOperationHelper getMapOperationHelper() {
        return mapOperationHelper;
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        Utils.hideSoftKeyboard(this);
        startLocationUpdates();
        RegisterReceiverUtil.registerNotExportedReceiver(resumeLocationUpdatesReceiver,
                new IntentFilter("com.jalvaren.help911.LOCATION_UPDATES_STOPPED"), this);
        pickAndShowBestLocationHelper.schedule(10, LOCATION_UPDATE_PERIOD);
        if (state.isWalkInProgress()) {
            switchToWalkInProgress();
            startWalkCountDownTimer(state.getTimeLeftInMs());
        } else if (state.isWalkEnded()) {
            switchToWalkEnded(true);
        } else {
            switchToWalkSetup();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        Utils.unregisterReceiver(gotLocationAndStartWalkReceiver, this);
        Utils.unregisterReceiver(resumeLocationUpdatesReceiver, this);
        if (!state.isWalkInProgress()) {
            LocationUpdatesManager.instance(this).stopFollowMyLocationLocationListener();
        }
        this.pickAndShowBestLocationHelper.stop();
        followMyLocationSource.hide();
    }

    private void startLocationUpdates() {
        LocationUpdatesManager.instance(this).startFollowMyLocationLocationListener();
    }


    /**
     * The same key is used by onSaveInstanceState to save the state and by onCreate to restore it.
     */
    private String getStateKey() {
        return "WalkSafelyScreen-state";
    }

    /**
     * Stop asks for confirmation before finishWalk; the call button hides the keyboard before
     * placing the call.
     */
    private void initListeners() {
        stopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.createAlertDialogBuilder(WalkSafelyScreen.this)
                        .setTitle(R.string.please_confirm)
                        .setMessage(R.string.do_you_want_to_stop_walk)
                        .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishWalk();
                            }
                        }).setNegativeButton(R.string.btn_not_now, null)
                        .show();
            }
        });
        call911TV = (TextView) findViewById(R.id.call_911);
        findViewById(R.id.call_911_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(WalkSafelyScreen.this);
                startCall911();
            }
        });
        selectWalkLengthTV.setOnClickListener(selectLengthClickListener);
    }

    /**
     * Uses a cached fix no older than five minutes when one exists. Otherwise it shows an
     * indeterminate dialog and registers a receiver for location updates, which submits the walk
     * once a fix arrives. The in-progress phase is already showing at this point, so Cancel must
     * both unregister the receiver and switch back to setup.
     */
    private void submitNewWalkRequest() {
        Location lastLocation = resolveBestLastKnownLocation(BEST_LAST_KNOWN_LOCATION_TIME_PERIOD_MS, getApplicationContext());
        if (lastLocation != null) {
            new SubmitNewWalkTask(lastLocation).execute();
            return;
        }
        // When the screen is hosted in a parent activity, the dialog is attached to that parent;
        // otherwise it uses this activity.
        Activity parent = getParent();
        if (parent == null) {parent = this;}
        waitingForLocationDialog = new ProgressDialog(parent);
        waitingForLocationDialog.setIndeterminate(true);
        waitingForLocationDialog.setMessage(getString(R.string.acquiring_location));
        waitingForLocationDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Utils.unregisterReceiver(gotLocationAndStartWalkReceiver, WalkSafelyScreen.this);
                dialogInterface.dismiss();
                switchToWalkSetup();
            }
        });
        // Broadcast action that gotLocationAndStartWalkReceiver waits for.
        IntentFilter intentFilter = new IntentFilter("com.fix311.LOCATION_UPDATE");
        RegisterReceiverUtil.registerNotExportedReceiver(gotLocationAndStartWalkReceiver, intentFilter, this);
        waitingForLocationDialog.show();
    }

    private ProgressDialog waitingForLocationDialog;

    /**
     * Switches the UI first so the user sees the walk phase while the request runs; a failed
     * request switches back to setup in onPostExecute.
     */
    private final Runnable startWalkRunnable = new Runnable() {
        @Override
        public void run() {
            switchToWalkInProgress();
            submitNewWalkRequest();
        }
    };

    /**
     * Copies the description from the field and starts location updates early so a fix may be
     * ready. A blank description is refused, and missing contact settings, phone or name lead to
     * an offer to open ContactSettingsActivity instead of starting the walk.
     */
    private final View.OnClickListener startWalkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            readStateFromUi();
            startLocationUpdates();
            // isBlank is true for null, empty and whitespace-only text.
            if (StringUtils.isBlank(state.getWalkDescription())) {
                Utils.showToast(WalkSafelyScreen.this, R.string.please_provide_walk_description);
                return;
            }
            ContactSettings contactSettings = Datasource.getContactSettings(getApplicationContext());
            if (contactSettings == null || !contactSettings.hasPhone() || !contactSettings.hasName()) {
                Utils.createAlertDialogBuilder(WalkSafelyScreen.this.getActivity())
                        .setMessage(R.string.this_feature_need_your_contact_info)
                        .setPositiveButton(R.string.btn_set_up, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(WalkSafelyScreen.this.getActivity(), ContactSettingsActivity.class);
                                startActivity(intent);
                            }
                        }).setNegativeButton(R.string.btn_cancel, null).show();
                return;
            }
            startWalkRunnable.run();
        }
    };

    /**
     * Finds the views, seeds the description field from state and wires the share, length, back
     * and report-limit warning views.
     */
    private void initVariables() {
        setupWalkPhaseScreen = findViewById(R.id.walk_setup_phase);
        walkInProgressPhaseScreen = findViewById(R.id.walk_in_progress_phase);

        goingToEdit = (EditText) findViewById(R.id.going_to_edit);
        goingToEdit.setText(state.getWalkDescription());

        stopBtn = findViewById(R.id.btn_end_walk);
        shareBtn = findViewById(R.id.btn_share);

        selectWalkLengthTV = (TextView) findViewById(R.id.walk_length_tv);
        // One view does two jobs: it is the Next button during setup and the countdown display
        // during a walk.
        walkTimeLeftTV = (TextView) findViewById(R.id.btn_next);

        shareBtn.setOnClickListener(shareButtonClickListener);
        selectWalkLengthTV.setOnClickListener(selectLengthClickListener);

        ((TextView) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView reportLimitWarningMessageView = (TextView) findViewById(R.id.max_limit_reached_warning);
        reportLimitReachedWarningMsgManager = new ReportLimitReachedWarningMsgManager(reportLimitWarningMessageView);
    }

    private ReportLimitReachedWarningMsgManager reportLimitReachedWarningMsgManager;


    @Override
    public void onBackPressed() {
        if (!state.isWalkInProgress()) {
            goBack();
            return;
        }
        Utils.createAlertDialogBuilder(this)
                .setTitle(R.string.please_confirm)
                .setMessage(R.string.do_you_want_to_stop_walk)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWalk();
                        goBack();
                    }
                }).setNegativeButton(R.string.btn_not_now, null)
                .show();
    }


    /**
     * Inside a parent activity, that parent is cast to ScreenGroup and asked to destroy this
     * child; without a parent the activity simply finishes.
     */
    private void goBack() {
        Activity parent = getParent();
        if (parent == null) {
            finish();
            return;
        }
        ((ScreenGroup) parent).destroyActivity();
    }


    /**
     * A walk the user stops on purpose resets the state, returns to setup without an alert or
     * report, and cancels the background location job.
     */
    private void finishWalk() {
        state.reset();
        switchToWalkEnded(false);
        WalkSafelyReportLocationJobService.cancelLocationReporter(getApplicationContext());
    }

    /**
     * Restores Next and its start listener, shows the setup container with the current length
     * label and stops any countdown.
     */
    private void switchToWalkSetup() {
        Utils.hideSoftKeyboard(this);
        ViewUtil.show(walkTimeLeftTV);
        walkTimeLeftTV.setText(R.string.btn_next);
        walkTimeLeftTV.setOnClickListener(startWalkClickListener);
        ViewUtil.switchTo(setupWalkPhaseScreen, walkInProgressPhaseScreen);
        selectWalkLength(state.getSelectedWalkLengthIndex());
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * showAlert is true for timer expiry and for an ended walk found on resume. It tries to send a
     * police report with no-op callbacks and picks the alert text by whether one was sent. It then
     * resets the state so the next resume shows setup.
     */
    private void switchToWalkEnded(boolean showAlert) {
        switchToWalkSetup();
        if (showAlert) {
            boolean sent = call911Action.tryToSendReport(resolveCountryEmergencyInfo().getPolice(), EmergencyType.Police, true, new Runnable() {
                        @Override
                        public void run() {

                        }
                    }, new Call911Action.ReportSendListener() {
                        @Override
                        public void onCannotContinue() {

                        }

                        @Override
                        public void taskReportStarted(ReportTask reportTask) {

                        }

                        @Override
                        public void taskReportNotStarted() {

                        }
                    },
                    false, true, false);
            Utils.createAlertDialogBuilder(this)
                    .setMessage(sent ? R.string.walk_ended_alert_message : R.string.walk_ended_message)
                    .setPositiveButton(R.string.btn_ok, null)
                    .show();
            state.reset();
        }
    }


    /**
     * Clears the button text and listener, since timer ticks fill the text. It then shows the walk
     * container and builds the call label from the country's police number.
     */
    private void switchToWalkInProgress() {
        Utils.hideSoftKeyboard(this);
        walkTimeLeftTV.setText("");
        walkTimeLeftTV.setOnClickListener(null);
        ViewUtil.show(walkTimeLeftTV);
        ViewUtil.switchTo(walkInProgressPhaseScreen, setupWalkPhaseScreen);
        String police = Datasource.getCountryEmergencyInfoOrDefault(this).getPolice();
        // A blank or missing police number falls back to "911".
        police = StringUtils.isBlank(police) ? "911" : police;
        police = police.trim();
        // Long numbers are reduced to digits and shown in a smaller font
        if (police.length() > 8) {
            Matcher leaveOnlyDigitsMatcher = Constants.DIGIT_ONLY_FILTER.matcher(police);
            police = leaveOnlyDigitsMatcher.replaceAll("");
        }
        String callNumberText = getString(R.string.call_number, police);
        SpannableStringBuilder sb = new SpannableStringBuilder(callNumberText);
        // Length is checked again after filtering, so only a number still longer than 8 characters
        // gets the whole label scaled to 0.67.
        if (police.length() > 8) {
            RelativeSizeSpan s = new RelativeSizeSpan(0.67F);
            sb.setSpan(s, 0, callNumberText.length(), 0);
        }
        call911TV.setText(sb);

        followMyLocationSource.show();
        // Refreshes the report-limit warning each time the walk phase is shown.
        updateReportLimitReachedWarning();
    }

    private void updateReportLimitReachedWarning() {
        Help911Application app = (Help911Application) getApplication();
        reportLimitReachedWarningMsgManager.handle(this, app);
    }

    /**
     * Clicks do nothing until the state reports the walk started; the tracking link needs the uuid
     * it holds.
     */
    View.OnClickListener shareButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (state.isWalkStarted()) {
                startShare();
            }
        }
    };


    /**
     * Option 0 shares by email and option 1 by SMS; any other index only dismisses. Contacts are
     * null when no contact settings exist, and the link is app_base_url + "/mobile/track/" + uuid.
     */
    private void startShare() {
        Utils.createAlertDialogBuilder(this)
                .setSingleChoiceItems(R.array.share_options, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ContactSettings contactSettings = Datasource.getContactSettings(getApplicationContext());
                        List<Contact> emergencyContacts = contactSettings == null ? null : contactSettings.getEmergencyContacts();
                        String track911Url = getString(R.string.app_base_url) + "/mobile/track/" + state.getUuid();
                        String msg = getString(R.string.share_walk_message, state.getWalkDescription(), track911Url);
                        switch (which) {
                            case 0:
                                shareByEmail(msg, emergencyContacts);
                                break;
                            case 1:
                                shareBySms(msg, emergencyContacts);
                                break;
                        }
                        dialog.dismiss();

                    }
                })
                .show();

    }

    /**
     * Phones are joined with ";" into one smsto URI, so two contacts A and B give "smsto:A;B".
     * With none, a bare "smsto:" lets the user pick recipients. The body is prefixed with "My Walk
     * info".
     */
    private void shareBySms(String msg, List<Contact> emergencyContacts) {
        List<String> phones = emergencyContacts == null ? Collections.<String>emptyList() :
                getPhones(emergencyContacts);
        Uri uri;
        if (phones != null && !phones.isEmpty()) {
            String phoneString = Utils.join(phones, ";");
            uri = Uri.parse("smsto:" + phoneString);
        } else {
            uri = Uri.parse("smsto:");
        }
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.putExtra("sms_body", "My Walk info\n" + msg);
        startActivityForResult(Intent.createChooser(it, getString(R.string.share_via)), SEND_REQUEST_CODE);
    }

    /**
     * Recipients are added only when at least one contact has an email; otherwise the user fills
     * them in.
     */
    private void shareByEmail(String msg, List<Contact> emergencyContacts) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "My Walk info");
        emailIntent.putExtra(Intent.EXTRA_TEXT, msg);
        List<String> emails = emergencyContacts == null ? Collections.<String>emptyList() : getEmails(emergencyContacts);
        if (emails != null && !emails.isEmpty()) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, emails.toArray(new String[emails.size()]));
        }
        startActivityForResult(Intent.createChooser(emailIntent, getString(R.string.share_via)), SEND_REQUEST_CODE);
    }

    /**
     * Keeps contact order and skips contacts without an email.
     */
    private List<String> getEmails(List<Contact> emergencyContacts) {
        List<String> emails = new ArrayList<String>();
        for (Contact contact : emergencyContacts) {
            if (contact.hasEmail()) {
                emails.add(contact.getEmail());
            }
        }
        return emails;
    }


    /**
     * Keeps contact order, skips contacts without a phone and uses each phone number's submitted
     * value.
     */
    private List<String> getPhones(List<Contact> emergencyContacts) {
        List<String> phones = new ArrayList<String>();
        for (Contact contact : emergencyContacts) {
            if (contact.hasPhone()) {
                phones.add(contact.getPhoneNumber().getSubmittedValue());
            }
        }
        return phones;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SEND_REQUEST_CODE) {
            // Hide the keyboard shortly after returning from the share chooser
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(shareBtn.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }, 10L);
        }
    }

    /**
     * A 500 ms tick keeps the seconds display updating at least once per second.
     */
    private static final int COUNT_DOWN_TICK_INTERVAL = 500;

    /**
     * Shows the time left as m:ss; 125400 ms gives 2 minutes and 125 - 120 = 5 seconds, so "2:05".
     * When the countdown finishes, the walk-ended handling runs with the alert.
     */
    private void startWalkCountDownTimer(long timeToRemainInMs) {

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(timeToRemainInMs, COUNT_DOWN_TICK_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                long mins = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
                long sec = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(mins);
                String timeString = String.format("%s:%s", mins, StringUtils.leftPad(Long.toString(sec), 2, '0'));
                walkTimeLeftTV.setText(timeString);
            }

            @Override
            public void onFinish() {
                WalkSafelyScreen.this.switchToWalkEnded(true);
            }
        };
        countDownTimer.start();
    }

    /**
     * Length can be changed only while no walk is running. The dialog checks the current index,
     * and a choice updates both the state and the label.
     */
    private View.OnClickListener selectLengthClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!state.isWalkInProgress()) {
                Utils.createAlertDialogBuilder(WalkSafelyScreen.this)
                        .setSingleChoiceItems(WALK_LENGTH_CHOICES, state.getSelectedWalkLengthIndex(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                state.setSelectedWalkLengthIndex(which);
                                selectWalkLength(which);
                                dialog.dismiss();
                            }
                        }).show();
            }
        }
    };

    /**
     * which must be 0 to 59, the range of WALK_LENGTH_CHOICES.
     */
    private void selectWalkLength(int which) {
        selectWalkLengthTV.setText(WALK_LENGTH_CHOICES[which]);
    }


    /**
     * Calls the police number from the current country's emergency info, or its default.
     */
    private void startCall911() {
        call911Action.makeCallEmergencyAction(resolveCountryEmergencyInfo().getPolice(), EmergencyType.Police);
    }

    private CountryEmergencyInfo resolveCountryEmergencyInfo() {
        return Datasource.getCountryEmergencyInfoOrDefault(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        readStateFromUi();
        outState.putParcelable(getStateKey(), state);
    }

    private void readStateFromUi() {
        state.setWalkDescription(goingToEdit.getText().toString());
    }

    /**
     * Works once: it unregisters itself first so a second broadcast cannot submit the walk twice,
     * then takes the "location" extra, closes the waiting dialog and submits.
     */
    private BroadcastReceiver gotLocationAndStartWalkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utils.unregisterReceiver(this, context);
            Location location = intent.getParcelableExtra("location");
            waitingForLocationDialog.dismiss();
            new SubmitNewWalkTask(location).execute();
        }

    };

    /**
     * Restarts the follow listener when updates stop, unless the activity is finishing or
     * destroyed.
     */
    private BroadcastReceiver resumeLocationUpdatesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isFinishing() && !isDestroyed()) {
                LocationUpdatesManager.instance(context).startFollowMyLocationLocationListener();
            }
        }
    };

    @Override
    public void onLocationChanged(Location location) {
        // Fixes picked by pickAndShowBestLocationHelper are forwarded to the map's location source.
        followMyLocationSource.onLocationUpdated(location);
    }

    /**
     * Sent as both the jurisdiction code and the jurisdiction name.
     */
    public static final String DEFAULT_JURISDICTION = "911helpsms.com";

    /**
     * Posts a "walksafely" track with the destination, coordinates, jurisdiction and police phone
     * to /api/v1/tracks. Only a 200 or 201 is parsed for "uuid". Any other status becomes an
     * HttpException, and that, an IO error or missing JSON are all returned as an error
     * TaskResult.
     */
    private class SubmitNewWalkTask extends AsyncTask<Void, Void, TaskResult<String>> {
        private Location location;

        private SubmitNewWalkTask(Location location) {
            this.location = location;
        }

        @Override
        protected TaskResult<String> doInBackground(Void... params) {
            String url = getString(R.string.app_base_url) + "/api/v1/tracks";
            Map<String, String> trackParams = new HashMap<String, String>();
            trackParams.put("kind", "walksafely");
            trackParams.put("location_end", state.getWalkDescription());
            trackParams.put("lat", Double.toString(location.getLatitude()));
            trackParams.put("lon", Double.toString(location.getLongitude()));
            trackParams.put("jurisdiction_code", DEFAULT_JURISDICTION);
            trackParams.put("jurisdiction", DEFAULT_JURISDICTION);
            CountryEmergencyInfo cei = Datasource.getCountryEmergencyInfoOrDefault(getApplicationContext());
            // Falls back to "911" when the emergency info is null or its police number is blank.
            trackParams.put("phone", cei == null || !Utils.isNotBlank(cei.getPolice()) ? "911" : cei.getPolice());
            try {
                HttpResponse response = HttpUtil.doPost(url, trackParams, WalkSafelyScreen.this);
                if (response.getStatusCode() == HttpURLConnection.HTTP_OK || response.getStatusCode() == HttpURLConnection.HTTP_CREATED) {
                    String responseString = IOUtils.toString(response.getResponseStream());
                    JSONObject json = new JSONObject(responseString);
                    String uuid = json.getString("uuid");
                    return new TaskResult<String>(uuid);
                } else {
                    throw new HttpException("Status code is " + response.getStatusCode());
                }
            } catch (Exception e) {
                return new TaskResult<String>(e);
            }
        }

        @Override
        protected void onPostExecute(TaskResult<String> result) {
            // Results arriving after the activity is destroyed are dropped. On success, index 9
            // gives (9 + 1) * 60 * 1000 = 600000 ms, so the end time is now plus ten minutes; the
            // background reporter is scheduled whether or not the screen is active. On failure,
            // any error from showing the alert is swallowed and setup is restored.
            if (!isDestroyed()) {
                if (result.isSuccess()) {
                    String uuid = result.getResult();
                    state.setUuid(uuid);
                    long walkLength = (state.getSelectedWalkLengthIndex() + 1) * 60 * 1000L;
                    state.start(System.currentTimeMillis() + walkLength);
                    if (active) {
                        startWalkCountDownTimer(state.getTimeLeftInMs());
                    }
                    scheduleLocationReporter(state);
                } else {
                    try {
                        Utils.createAlertDialogBuilder(WalkSafelyScreen.this)
                                .setMessage(R.string.walk_safely_could_not_register)
                                .setPositiveButton(R.string.btn_ok, null)
                                .show();
                    } catch (Exception e) {
                        //ignore
                    }
                    switchToWalkSetup();
                }
            }
        }

    }

    /**
     * Hands the current state to the job service that reports location during the walk.
     */
    private void scheduleLocationReporter(WalkSafelyState state) {
        WalkSafelyReportLocationJobService.scheduleLocationReporter(state, getApplicationContext());
    }

    /**
     * Returns null until onMapReady has stored the map.
     */
    @Override
    public GoogleMap getMap() {
        return map;
    }

    /**
     * Sets the title text either way; onCreate passes false, so the title ends up GONE.
     */
    protected void setScreenTitle(int headerTextRes, boolean showTitle) {
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(headerTextRes);
        if (showTitle) {
            titleView.setVisibility(View.VISIBLE);
            return;
        }
        titleView.setVisibility(View.GONE);
    }
}

/*
 * Drives the home screen, which shows where the user is on a map with the address, the coordinates
 * and emergency call buttons, in one of three kinds of mode: live location detection (NotAtHome),
 * a saved or smart home address, or a location scanned from a QR code or NFC tag. When the
 * activity resumes it checks permissions; once they are granted, permissionsGranted fills in the
 * emergency buttons, starts location detection, applies any pending scan result or the saved mode,
 * and registers for mode-change broadcasts. Location fixes reach locationListener, which writes
 * them into the shared LocationState and, when needed, starts a LoadAddressTask to reverse-geocode
 * them; updateView then redraws for the current mode. Map calls go through mapOperationHelper,
 * which queues them until resolveMap has the map ready. onPause stops detection and, outside
 * scanned mode, clears the mode and state so the next resume starts fresh.
 */
package com.jalvaren.help911.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.jalvaren.help911.Call911Action;
import com.jalvaren.help911.ConfigurationFactory;
import com.jalvaren.help911.Help911Application;
import com.jalvaren.help911.IntentCreator;
import com.jalvaren.help911.activity.HomeModeActions.Mode;
import com.jalvaren.help911.alerts.PushAlertSettingsStateV2;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.enums.AttachedActivity;
import com.jalvaren.help911.enums.EmergencyType;
import com.jalvaren.help911.model.ApiEndPoint;
import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.scan.NfcUtil;
import com.jalvaren.help911.scan.QrCodeScanResult;
import com.jalvaren.help911.scan.ScanAndParseLocationCodeActivity;
import com.jalvaren.help911.scan.ScannedLocationData;
import com.jalvaren.help911.scan.com.jalvaren.help911.scan.QrOrTextResult;
import com.jalvaren.help911.service.BootInitializerReceiver;
import com.jalvaren.help911.service.PebbleWatchService;
import com.jalvaren.help911.service.CountryEmergencyInfo;
import com.jalvaren.help911.task.AddressDetectionTask;
import com.jalvaren.help911.task.AddressResult;
import com.jalvaren.help911.ui.ReportLimitReachedWarningMsgManager;
import com.jalvaren.help911.ui.ViewUtil;
import com.jalvaren.help911.ui.overlay.MapsHelper;
import com.jalvaren.help911.util.Analytics;
import com.jalvaren.help911.util.DoubleClickProtectionOnClickListener;
import com.jalvaren.help911.util.Logger;
import com.jalvaren.help911.util.MapOperationHelper;
import com.jalvaren.help911.util.NetworkUtils;
import com.jalvaren.help911.util.PermissionsHelper;
import com.jalvaren.help911.util.RegisterReceiverUtil;
import com.jalvaren.help911.util.Utils;
import com.jalvaren.help911.util.location.LocationUpdateBroadcastReceiver;
import com.jalvaren.help911.util.location.LocationUpdatesManager;
import com.jalvaren.help911.util.location.LocationUtils;
import com.jalvaren.help911.util.location.UpdatableLocationSource;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Runs as a child of a HomeScreenGroup, whose own parent is a MainActivity; getHomeScreenGroup and
 * getMainActivity cast up that chain. Permission results come back through the
 * PermissionsHelper.Callback methods.
 */
public class HomeActivity extends BasicMapActivity implements PermissionsHelper.Callback {
    private static final String LOG_TAG = HomeActivity.class.getSimpleName();

    /**
     * Threshold in metres (Location.distanceTo returns metres) used by resolveAddress: a new fix 8
     * m from the stored address reuses that address, while a fix 12 m away gets a fresh address
     * and a new lookup.
     */
    private static final float MAX_ALLOWED_DISTANCE = 10;
    /**
     * initializeMapView adds the map fragment under this tag and getMapFragment looks it up by the
     * same tag, so the two must stay in step.
     */
    private static final String MAP_FRAGMENT_TAG = "home_map";

    /**
     * Item ids for the alerts context menu built in createSelectLatestAlertsChoiceMenu.
     */
    private static final int ALERTS_LIST = 0;
    private static final int ALERTS_MAP = 1;
    private static final int ALERTS_SETUP = 3;
    private static final int CANCEL = 10;

    /**
     * Request code of the PendingIntent built in initializePebbleWatch; together with the same
     * target intent, it identifies which alarm gets cancelled and replaced.
     */
    private static final int PEBBLE_WATCH_SERVICE_CODE = 32;

    private static final boolean EMULATE_LOCATION_DETECTION_FAILURE = false;

    /**
     * Placeholder text made only of line breaks. It is written into the address views when there
     * is no address to show.
     */
    public static final String EMPTY_ADDRESS = "\n\n";

    /**
     * Strategy used by initializeEmergencyInfoButton. shouldDisplayButton is checked first, then
     * createClickListener supplies the tap action, and only then does initialize fill in the
     * button's text and icon.
     */
    private static interface EmergencyInitializer {
        void initialize(View v, String number);

        OnClickListener createClickListener(String number);

        boolean shouldDisplayButton();
    }

    /**
     * Reverse-geocodes the location of the given AppAddress and passes the result to an
     * AddressResultHandler. It keeps a reference to the activity and checks the activity's
     * destroyed flag before it touches any view.
     */
    private static class LoadAddressTask extends AddressDetectionTask {

        private HomeActivity activity;
        private final AddressResultHandler addressResultHandler;

        private LoadAddressTask(AppAddress appAddress, HomeActivity activity, AddressResultHandler addressResultHandler) {
            super(appAddress.getLocation(), activity, (Help911Application) activity.getApplication());
            this.activity = activity;
            this.addressResultHandler = addressResultHandler;
        }

        @Override
        protected void onPostExecute(AddressResult addressResult) {
            // A task replaced by loadAddress or cancelled in stopLocationListener returns here, so
            // its result never reaches the views or the state.
            if (isCancelled()) {
                return;
            }

            if (addressResult.getException() != null) {
                Log.e("GEOCODING", "Geocoding failed", addressResult.getException());
                // The failure text is shown only if the state still holds the very Location object
                // this task geocoded (a reference comparison). A failure for an older fix
                // therefore does not overwrite the view for a newer one.
                if (activity.getState().getLocation() == getLocation() && !isCancelled() && !activity.destroyed) {
                    activity.failedToResolveAddress();
                }
            } else if (activity != null && !isCancelled() && !activity.destroyed) {
                // A successful lookup that returns no address leaves the state and the view as
                // they were.
                if (addressResult.getAppAddress() != null) {
                    addressResultHandler.handleAddress(addressResult.getAppAddress());
                    activity.updateView();
                }
            }
        }
    }

    /**
     * Protected against double taps. The scanner is started through the parent group, so the
     * result arrives in the parent's onActivityResult and not here.
     */
    private View.OnClickListener qrScanClickListener = new DoubleClickProtectionOnClickListener() {
        @Override
        public void doClickAction(View v) {
            // Started through the parent group so the result is delivered there. The request code
            // must not collide with other request codes used in that parent.
            Intent intent = new IntentCreator.ActivityClassIntentCreator(ScanAndParseLocationCodeActivity.class).createIntent(getParent());
            getParent().startActivityForResult(intent, HomeScreenGroup.SCAN_QR_CODE_REQUEST);
        }
    };

    /**
     * Request code for the NFC scan started in startNfc. It is public so the receiving activity
     * can tell NFC results apart from QR results.
     */
    public static final int SCAN_QR_CODE_REQUEST_NFC = 913;

    /**
     * Map calls passed to runOrScheduleOperation are queued until resolveMap calls mapEnabled.
     */
    private MapOperationHelper mapOperationHelper = new MapOperationHelper(this);

    private ViewGroup oneButtonTableRow, multipleButtonsTableRow;
    private ImageView locationStateIcon;
    private View qrContainer;
    private View statusContainer;
    private FrameLayout mapViewContainer;
    private TextView oneButtonAddressView;
    private TextView multipleButtonsAddressView;
    private View qrScanOneButton, qrScanMultipleButtons;
    private TextView oneButtonCoordinatesView;
    private TextView multipleButtonsCoordinatesView;
    private TextView canStillCallTextView;
    private TextView textMapViewStatus;
    private HomeModeActions homeModeActions;
    private View alertsIcon;
    private Handler handler;
    /**
     * The address last given to updateAddressView. The share button sends it, and
     * setAddressViewVisible shows that button only when it is non-null.
     */
    private AppAddress displayedAddress;
    private View root;
    private GoogleMap map;
    private TextView maxLimitReachedWarning;
    private ReportLimitReachedWarningMsgManager reportLimitReachedWarningMsgManager;
    /**
     * Set when startLocationUpdateListenerImpl finds real location detection switched off, and
     * reset on every resume. While it is set, initializeNotHomeLocation shows the failure state
     * and updateNotAtHomeModeView draws nothing.
     */
    private boolean locationDetectionDisabled = false;
    /**
     * Non-null while the missing-permissions dialog is open, so that repeated
     * permissionsNotGranted callbacks do not stack several dialogs.
     */
    private AlertDialog permissionsDialog;
    private PermissionsHelper permissionsHelper = new PermissionsHelper(this, this);
    private View shareMyLocation;
    private TextView exitQrText;
    /**
     * The list fields below each pair one view from the one-button row with its twin in the
     * multiple-buttons row. updateNfcViews shows only one of the rows, but both copies are kept up
     * to date so switching rows shows current content.
     */
    private List<View> qrScanButtons;
    private List<TextView> addressViews;
    private List<ViewGroup> addressContainers;
    private List<TextView> coordinatesViews;
    private List<TextView> tvTapToRefineGpsOnlyModeViews;
    /**
     * At most one geocoding task is kept. loadAddress cancels the previous task before starting a
     * new one, and stopLocationListener cancels it and clears the field.
     */
    private volatile LoadAddressTask addressDetectionTask;
    /**
     * Opens the pick-location screen, centred on the best known point. In AtHome mode that is the
     * resolved home address; in ScannedLocation mode it is the scanned address; otherwise it is
     * the current fix. If the preferred source is missing, it falls through to the next case. When
     * real location detection is off, a dialog offers the location settings instead.
     */
    private final Runnable changeLocationRunnable = new Runnable() {
        @Override
        public void run() {
            if (mode == HomeModeActions.Mode.AtHome) {
                AppAddress homeAddress = resolveHomeAddress(mode);
                if (homeAddress != null) {
                    launchPickLocation(homeAddress.getLocation());
                    return;
                }
            }

            if (mode == HomeModeActions.Mode.ScannedLocation) {
                QrCodeScanResult scannedLocation = Datasource.loadScannedLocation(getApplicationContext());
                if (scannedLocation != null && scannedLocation.getAddress() != null) {
                    launchPickLocation(scannedLocation.getAddress().getLocation());
                    return;
                }
            }

            if (Utils.isRealLocationDetectionEnabled(getApplicationContext())) {
                // The current location may still be null here; launchPickLocation then leaves out
                // the location extra.
                launchPickLocation(getState().getLocation());
            } else {
                new AlertDialog.Builder(getParent())
                        .setMessage(R.string.turn_on_gps)
                        .setNegativeButton(R.string.btn_ok, null)
                        .setPositiveButton(R.string.gps, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Utils.startLocationSettingsActivity(HomeActivity.this);
                            }
                        }).show();
            }
        }
    };
    /**
     * A tap on the location container does the same thing as a tap on the map or a marker.
     */
    private DoubleClickProtectionOnClickListener refineLocationListener = new DoubleClickProtectionOnClickListener() {
        @Override
        public void doClickAction(View v) {
            changeLocationRunnable.run();
        }
    };
    private Call911Action call911Action;
    
    private UpdatableLocationSource updatableLocationSource = new UpdatableLocationSource();
    /**
     * Stores a geocoded address as the primary one. It is set on the state before the state is
     * saved, so the stored copy includes it, and then the in-progress flag is cleared.
     */
    private final AddressResultHandler primaryAddressResultHandler = new AddressResultHandler() {
        @Override
        public void handleAddress(AppAddress appAddress) {
            LocationState state = getState();
            Datasource.saveLastAddress(appAddress, getApplicationContext());
            state.setAddress(appAddress);
            Datasource.saveLocationState(getApplicationContext(), state);
            state.setLocationDetectionInProgress(false);
        }
    };
    /**
     * Posted 5 s after a geocoding lookup starts, as a fallback redraw. updateView removes any
     * pending copy on entry, so an earlier redraw cancels it.
     */
    private Runnable updateViewTask = new Runnable() {
        @Override
        public void run() {
            updateView();
        }
    };
    /**
     * Receives the best fix chosen by pickAndShowBestLocationHelper. Clearing the in-progress flag
     * first stops locationDetectionTimeoutRunnable from reporting a failure. If the stored address
     * lies within MAX_ALLOWED_DISTANCE of the fix, it is kept. Otherwise it is replaced by a bare
     * address for the fix and saved.
     */
    private LocationSource.OnLocationChangedListener locationListener = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            LocationState state = getState();
            state.setLocationDetectionInProgress(false);

            boolean shouldLoadPrimaryAddress = false;
            // A null mode (before initPageMode runs, or after onPause) is treated like NotAtHome.
            // In home and scanned modes the fix still replaces the state's address, but no lookup
            // or redraw is started.
            if (mode == null || mode == HomeModeActions.Mode.NotAtHome) {
                shouldLoadPrimaryAddress = true;
            }

            if (resolveAddress(location) == null) {
                state.setAddress(new AppAddress(location));
                Datasource.saveLocationState(HomeActivity.this, state);

                if (shouldLoadPrimaryAddress) {
                    loadPrimaryAddress(state.getAddress(), primaryAddressResultHandler);
                    if (!destroyed) {
                        // The delayed redraw is not posted once onDestroy has run, so it cannot
                        // touch views of a destroyed activity.
                        handler.postDelayed(updateViewTask, 5000);
                    }
                }
            } else {
                Logger.i("PotholeAlert", "Reusing current address");
            }
        }
    };

    /**
     * The current screen mode. It is null before the first initPageMode, after the scan view is
     * exited, and after onPause in any mode except ScannedLocation.
     */
    private HomeModeActions.Mode mode;

    /**
     * Set not to use old locations and to throttle at 60000 ms. It is started in
     * startLocationUpdateListenerImpl and stopped in stopLocationListener. Field initializers run
     * in textual order, so locationListener must stay declared above this line or a null listener
     * would be passed.
     */
    private BasicMapActivity.PickAndShowBestLocationHelper pickAndShowBestLocationHelper = new PickAndShowBestLocationHelper(locationListener, new Handler(), this)
                                                .useOldLocation(false)
                                                .withThrottle(60000);

    /**
     * Posted 30 s after detection starts. If no fix has cleared the in-progress flag by then, it
     * shows the failure state. onPause removes it.
     */
    private final Runnable locationDetectionTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (Analytics.isFirebaseLogEnabled()) {
                Analytics.logFirebase("HomeActivity.locationDetectionTimeoutRunnable()");
            }

            if (getState().isLocationDetectionInProgress()) { // location was not loaded
                if (Analytics.isFirebaseLogEnabled()) {
                    Analytics.logFirebase("HomeActivity.locationDetectionTimeoutRunnable(), calling failedToLoadLocation");
                }
                failedToLoadLocation(true);
            } else {
                if (Analytics.isFirebaseLogEnabled()) {
                    Analytics.logFirebase("HomeActivity.locationDetectionTimeoutRunnable(), getState().isLocationDetectionInProgress() == false");
                }
            }
        }
    };

    /**
     * Used as a method reference in onCreate to pull the GPS-only hint text out of each address
     * row.
     */
    private static TextView findTapOnMapGpsOnlyText(ViewGroup v) {
        return (TextView) v.findViewById(R.id.tv_tap_on_map_gps_only_mode);
    }

    private final View.OnClickListener addressClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Forgets the current location and address and marks the state as not chosen by the user. It
     * does not redraw the screen itself.
     */
    private final DoubleClickProtectionOnClickListener resetLocationListener = new DoubleClickProtectionOnClickListener() {
        @Override
        public void doClickAction(View v) {
            LocationState state = getState();
            state.clear();
            state.setChangedByUser(false);
        }
    };
    /**
     * Installed in place of the reset or address listeners while those actions should not react to
     * taps.
     */
    private final View.OnClickListener emptyResetLocationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // do nothing
        }
    };
    /**
     * The cached LocationState returned by getState. While a HomeScreenGroup parent exists it
     * mirrors that group's state; otherwise it is built from the saved bundle.
     */
    private LocationState tempState = null;
    /**
     * Handles CHANGE_APP_MODE broadcasts whose "mode" extra holds a Mode name. It calls
     * initPageModeImpl directly, so the new mode is applied even if it equals the current one. A
     * request for AtHome is ignored when no saved home address with a location exists. A missing
     * or unknown name makes Mode.valueOf throw, and the catch block logs it.
     */
    private BroadcastReceiver homeModeUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOG_TAG, "Processing CHANGE_APP_MODE intent");
            try {
                Mode newMode = Mode.valueOf(intent.getStringExtra("mode"));
                Log.i(LOG_TAG, "Forcing mode to " + newMode.name());
                if (newMode == Mode.AtHome) {
                    AppAddress homeAddress = Datasource.loadHomeAddress(HomeActivity.this);
                    if (homeAddress != null && homeAddress.hasLocation()) {
                        initPageModeImpl(newMode, null);
                    } else {
                        Log.i(LOG_TAG, "Home mode without address was used, skipping");
                    }
                } else {
                    initPageModeImpl(newMode, null);
                }
            } catch (Exception e) {
                Logger.e(e, "Failed to process intent");
            }
        }
    };
    
    /**
     * The order matters here. The map fragment must be committed before resolveMap looks it up.
     * Both rows must be found before initFields builds qrScanButtons from their buttons.
     * initFields must run before initListeners, which uses qrScanButtons, root, shareMyLocation
     * and exitQrText.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);
        handler = new Handler();

        initializeMapView();
        resolveMap();

        oneButtonTableRow = (ViewGroup) findViewById(R.id.one_button_address_view_row);
        multipleButtonsTableRow = (ViewGroup) findViewById(R.id.multiple_buttons_address_view_row);

        qrScanOneButton = oneButtonTableRow.findViewById(R.id.address_scan_qr_code_btn);
        qrScanMultipleButtons = multipleButtonsTableRow.findViewById(R.id.scan_qr_code_btn);

        oneButtonAddressView = (TextView) oneButtonTableRow.findViewById(R.id.tv_address_view);
        multipleButtonsAddressView= (TextView) multipleButtonsTableRow.findViewById(R.id.tv_address_view);
        addressViews = Arrays.asList(oneButtonAddressView, multipleButtonsAddressView);
        addressContainers = Arrays.asList((ViewGroup) findViewById(R.id.address_container),
                                          (ViewGroup) findViewById(R.id.address_container_2));

        oneButtonCoordinatesView = (TextView) oneButtonTableRow.findViewById(R.id.tv_coordinates_view);
        multipleButtonsCoordinatesView= (TextView) multipleButtonsTableRow.findViewById(R.id.tv_coordinates_view);
        coordinatesViews = Arrays.asList(oneButtonCoordinatesView, multipleButtonsCoordinatesView);

        
        qrContainer = findViewById(R.id.bottom_control_container);

        // Collects the "tap on map" GPS-only hint from each of the two rows, in the same order as
        // the other view lists.
        tvTapToRefineGpsOnlyModeViews = Arrays.asList(oneButtonTableRow, multipleButtonsTableRow).stream().map(HomeActivity::findTapOnMapGpsOnlyText).collect(Collectors.toList());

        initFields();
        initListeners();

        // Seeds tempState from the saved bundle when there is no parent group; otherwise it picks
        // up the group's state.
        getState(savedInstanceState);

        initializePebbleWatch();
        // Address containers stay invisible until a location or address has been drawn.
        setAddressViewVisible(false);

        homeModeActions = new HomeModeActions(this, handler);

        maxLimitReachedWarning = (TextView) ViewUtil.findViewById(R.id.max_limit_reached_warning, this);
        reportLimitReachedWarningMsgManager = new ReportLimitReachedWarningMsgManager(maxLimitReachedWarning);

        // Supplies the emergency action with the current mode, read live at call time, and with
        // the state's current address as the fallback location.
        call911Action = new Call911Action(this, new Call911Action.CallEmergencyActionDataProvider() {
            @Override
            public Mode getMode() {
                return mode;
            }

            @Override
            public AppAddress getReportedAddress() {
                return null;
            }

            @Override
            public AppAddress getFallbackAddress() {
                return getState().getAddress();
            }

            @Override
            public String getNotes() {
                return null;
            }
        });

        viewLayoutGap = findViewById(R.id.view_layout_gap);
        viewLayoutText = findViewById(R.id.view_layout);
        // The link row only reacts in ScannedLocation mode, when the stored scan carries a link.
        // updateScannedLocationMode hides the row when there is no link.
        viewLayoutText.setOnClickListener(v -> {
            QrCodeScanResult scannedLocation = Datasource.loadScannedLocation(this);
            if (mode == Mode.ScannedLocation && scannedLocation != null) {
                ScannedLocationData locationData = scannedLocation.getLocationData();
                if (locationData != null && locationData.getMurl() != null) {
                    Utils.startWebBrowser(locationData.getMurl(), this, this, "Link");
                }
            }
        });
    }

    /**
     * Delayed by 30 ms because FragmentTransaction.commit is asynchronous, so findFragmentByTag
     * may not yet see the fragment added in initializeMapView. Without a fragment, or with a null
     * map, the map-not-available dialog is shown.
     */
    private void resolveMap() {
        if (Analytics.isFirebaseLogEnabled()) {
            Analytics.logFirebase("HomeActivity.resolveMap()");
        }
        handler.postDelayed(() -> {
            SupportMapFragment mapFrag = getMapFragment();
            if (mapFrag == null) {
                if (Analytics.isFirebaseLogEnabled()) {
                    Analytics.logFirebase("HomeActivity.resolveMap(), mapFrag == null");
                }
                showMapNotAvailableDialog();
            } else {
                mapFrag.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        if (googleMap == null) {
                            if (Analytics.isFirebaseLogEnabled()) {
                                Analytics.logFirebase("HomeActivity.resolveMap(), googleMap == null");
                            }
                            showMapNotAvailableDialog();
                        } else {
                            if (Analytics.isFirebaseLogEnabled()) {
                                Analytics.logFirebase("HomeActivity.resolveMap(), map is set, initializing");
                            }
                            // The map must be stored before externalOnCreate and initMap, which
                            // read it through getMap(). mapEnabled comes last, so queued
                            // operations run on a fully configured map.
                            map = googleMap;
                            externalOnCreate();
                            initMap();
                            mapOperationHelper.mapEnabled();
                            if (Analytics.isFirebaseLogEnabled()) {
                                Analytics.logFirebase("HomeActivity.resolveMap(), map is initialized");
                            }
                        }
                    }
                });
            }
        }, 30);
    }

    /**
     * Schedules a repeating wake-up broadcast to BootInitializerReceiver every 3 * 60 * 1000 =
     * 180000 ms, with a first trigger at elapsed time 0, so it fires at once. It also starts
     * PebbleWatchService. Cancelling first replaces any alarm set on an earlier create.
     */
    private void initializePebbleWatch() {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), PEBBLE_WATCH_SERVICE_CODE, new Intent(getApplicationContext(), BootInitializerReceiver.class), Utils.immutableFlag(PendingIntent.FLAG_CANCEL_CURRENT));
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, 3 * 60 * 1000, pendingIntent);
        startService(new Intent(getApplicationContext(), PebbleWatchService.class));
    }

    private void initFields() {
        exitQrText = (TextView) findViewById(R.id.exit_scan_location);
        canStillCallTextView = (TextView) findViewById(R.id.can_still_call);
        textMapViewStatus = (TextView) findViewById(R.id.map_view_status);
        statusContainer = findViewById(R.id.status_container);
        locationStateIcon = (ImageView) findViewById(R.id.location_state_icon);
        qrScanButtons = Arrays.asList(qrScanOneButton, qrScanMultipleButtons);
        root = findViewById(R.id.root);
        shareMyLocation = ViewUtil.findViewById(R.id.share_location, this);

        updateNfcViews();

        // The NFC button lives only in the multiple-buttons row, which updateNfcViews shows when
        // the device supports NFC.
        findViewById(R.id.scan_nfc_code_btn).setOnClickListener(v -> startNfc());
    }

    /**
     * The alerts icon opens its context menu on a plain tap, and onCreateContextMenu builds the
     * menu. The dial-contacts button is hidden unless the configuration enables it.
     */
    private void initListeners() {
        findViewById(R.id.location_container).setOnClickListener(refineLocationListener);

        updateKeepScreenState();

        for (View qrScanButton : qrScanButtons) {
            qrScanButton.setOnClickListener(qrScanClickListener);
        }

        alertsIcon = findViewById(R.id.alerts_icon);
        registerForContextMenu(alertsIcon);
        alertsIcon.setOnClickListener(v -> v.showContextMenu());

        View dialContactsButton = findViewById(R.id.dial_contacts_btn);

        if (ConfigurationFactory.get(this).shouldShowDialContacts()) {
            dialContactsButton.setOnClickListener(v -> {
                HomeScreenGroup homeScreenGroup = getHomeScreenGroup();
                if (homeScreenGroup != null) {
                    homeScreenGroup.addScreen(AttachedActivity.DialHome);
                }
            });
        } else {
            dialContactsButton.setVisibility(View.GONE);
        }

        shareMyLocation.setOnClickListener(v -> {
            // Captures the address shown at the moment of the tap. The message text is built from
            // that same address.
            AppAddress locationToShare = displayedAddress;
            ChangeLocationActivity.shareMyLocation(locationToShare, (b, message) -> b.append(Utils.getAddressString(locationToShare, false, false)), this);
        });

        // Leaves scanned mode. It clears the scan held by MainActivity, drops the mode, and
        // replaces the group's state with a new empty LocationState, which is saved. tempState is
        // nulled so getState then picks up the new state, and the screen is set up again as on
        // resume.
        exitQrText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity parent = getMainActivity();
                if (parent != null) {
                    parent.setScanResult(null);
                }
                qrContainer.setVisibility(View.GONE);
                mode = null;

                HomeScreenGroup homeScreenGroup = getHomeScreenGroup();
                if (homeScreenGroup != null) {
                    tempState = null;
                    homeScreenGroup.setState(new LocationState(null, false, System.currentTimeMillis()));
                    Datasource.saveLocationState(getApplicationContext(), getState());
                }

                initializeScreen();
                updateView();
            }
        });
    }

    /**
     * Keeps the screen on while the home layout is attached.
     */
    private void updateKeepScreenState() {
        root.setKeepScreenOn(true);
    }

    /**
     * The map fragment starts with a false visibility hint; setMapVisible switches the hint
     * together with the container's visibility.
     */
    private void initializeMapView() {
        mapViewContainer = (FrameLayout) findViewById(R.id.map_view_container);

        FragmentManager fragmentManager = getSupportFragmentManager();
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        mapFragment.setUserVisibleHint(false);

        fragmentManager.beginTransaction().add(R.id.map_view_container, mapFragment,
                MAP_FRAGMENT_TAG).commit();
    }

    /**
     * Smart modes take the location resolved by LocationUtils; other home modes use the saved home
     * address. The result can be null, which updateView handles by falling back to NotAtHome.
     */
    private AppAddress resolveHomeAddress(Mode savedMode) {
        if (savedMode.isSmartLocation()) {
            return LocationUtils.resolveSmartLocation(getApplicationContext());
        } else {
            return Datasource.loadHomeAddress(getApplicationContext());
        }
    }

    /**
     * Opens the change-location screen in PickTemporaryAddress mode, passing the mode as its
     * ordinal. The location extra is left out when the location is null.
     */
    private void launchPickLocation(Location location) {
        Bundle params = new Bundle();
        if (location != null) {
            params.putParcelable("LOCATION_EXTRA", location);
        }

        params.putInt("mode", ChangeLocationActivity.Mode.PickTemporaryAddress.ordinal());

        getHomeScreenGroup().addScreen(AttachedActivity.ChangeLocation, params);
    }

    /**
     * All gestures are switched off first, then zoom and rotate are switched back on, so scroll
     * and tilt stay disabled. Map and marker taps open the pick-location screen. The my-location
     * button switches to NotAtHome and resets the state. Returns false only when no map is set
     * yet.
     */
    private boolean initMap() {
        GoogleMap map = getMap();
        if (map == null) { // should not be
            return false;
        }
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setAllGesturesEnabled(false);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setRotateGesturesEnabled(true);
        uiSettings.setZoomControlsEnabled(false);

        updateLocationEnabled(map, uiSettings, mode);

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                changeLocationRunnable.run();
            }
        });
        // The location layer shows the points passed to showLocationAndAddress and
        // showLocationOnMap through updatableLocationSource, not the device's own readings.
        map.setLocationSource(updatableLocationSource);

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                changeLocationRunnable.run();
                // Returning true consumes the marker tap, so the Maps default of centring the
                // marker and opening its info window does not run.
                return true;
            }
        });

        map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                mode = HomeModeActions.Mode.NotAtHome;
                resetLocationListener.doClickAction(null);
                // Returning true suppresses the default camera move to the device location.
                return true;
            }
        });

        return true;
    }

    private void updateLocationEnabled(GoogleMap map, UiSettings settings, Mode mode) {
        // The blue location dot and the my-location button appear only in NotAtHome mode.
        boolean locationEnabled = mode == HomeModeActions.Mode.NotAtHome;
        map.setMyLocationEnabled(locationEnabled);
        settings.setMyLocationButtonEnabled(locationEnabled);
    }

    private HomeScreenGroup getHomeScreenGroup() {
        return (HomeScreenGroup) getParent();
    }

    private SupportMapFragment getMapFragment() {
        return (SupportMapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
    }

    @Override
    public GoogleMap getMap() {
        return map;
    }

    private void startLocationListener() {
        // Starts detection, then redraws with whatever the state already holds. A stored location
        // whose address has no street address gets a new lookup (or the backup address, through
        // loadPrimaryAddress).
        LocationState state = getState();
        startLocationUpdateListenerImpl(state);

        AppAddress appAddress = state.getAddress();
        if (state.getLocation() == null) {
            if (Analytics.isFirebaseLogEnabled()) {
                Analytics.logFirebase("HomeActivity.startLocationListener(). state.getLocation() == null");
            }
        } else if (appAddress.hasNoAddress()) {
            if (Analytics.isFirebaseLogEnabled()) {
                Analytics.logFirebase("HomeActivity.startLocationListener(). Calling startLocationListener, because state has location without address + " + appAddress);
            }
            loadPrimaryAddress(state.getAddress(), primaryAddressResultHandler);
        }

        if (Analytics.isFirebaseLogEnabled()) {
            Analytics.logFirebase("HomeActivity.startLocationListener(). Calling updateView()");
        }

        updateView();
    }

    // returns address if current address is suitable to be used
    // returns null otherwise
    private AppAddress resolveAddress(Location location) {
        // Requires a stored address that has both a location and a street address, and that lies
        // less than MAX_ALLOWED_DISTANCE metres from the new fix.
        AppAddress currentAddress = getState().getAddress();
        if (currentAddress != null && currentAddress.hasLocation() && currentAddress.hasAddress() &&
                currentAddress.getLocation().distanceTo(location) < MAX_ALLOWED_DISTANCE) {
            return currentAddress;
        }
        return null;
    }

    private boolean startLocationUpdateListenerImpl(final LocationState state) {
        // With real location detection off, it flags detection as disabled, shows the failure
        // state without reporting it, and returns false without starting anything.
        if (!Utils.isRealLocationDetectionEnabled(this)) {
            locationDetectionDisabled = true;
            failedToLoadLocation(false);

            if (Analytics.isFirebaseLogEnabled()) {
                Analytics.logFirebase("HomeActivity.startLocationUpdateListenerImpl(). Real location not enabled");
            }

            return false;
        }

        if (Analytics.isFirebaseLogEnabled()) {
            Analytics.logFirebase("HomeActivity.startLocationUpdateListenerImpl(). Calling startFollowMyLocationLocationListener()");
        }
        LocationUpdatesManager.instance(this).startHomeScreenLocationListener();

        if (Analytics.isFirebaseLogEnabled()) {
            Analytics.logFirebase("HomeActivity.startLocationUpdateListenerImpl(). Calling pickAndShowBestLocationHelper.schedule(10, 5000)");
        }
        // Arguments passed to pickAndShowBestLocationHelper.schedule as given.
        pickAndShowBestLocationHelper.schedule(10, 5000);

        // The timeout is posted before the in-progress flag is set. Because it runs later on the
        // same handler, the flag is always set before the check runs.
        handler.postDelayed(locationDetectionTimeoutRunnable, 30 * 1000);

        state.setLocationDetectionInProgress(true);
        return true;
    }

    /**
     * If the backup address lies within the areSameLocations distance of the new address, the
     * backup is reused and the view redrawn at once. Otherwise an asynchronous lookup is started.
     */
    private void loadPrimaryAddress(AppAddress appAddress, AddressResultHandler primaryAddressResultHandler) {
        AppAddress backupAddress = getState().getBackupAddress();
        if (areSameLocations(appAddress, backupAddress)) {
            primaryAddressResultHandler.handleAddress(backupAddress);
            updateView();
        } else {
            loadAddress(appAddress, primaryAddressResultHandler);
        }
    }

    @Override
    protected void onResume() {
        // Most screen setup happens in permissionsGranted, which checkPermissions calls when
        // permissions are already approved; otherwise permissionsNotGranted runs.
        super.onResume();

        if (Analytics.isFirebaseLogEnabled()) {
            Analytics.logFirebase("HomeActivity.onResume(): start");
        }

        qrContainer.setVisibility(View.GONE);

        // Cleared on each resume so that a change to the location setting made elsewhere is picked
        // up again by startLocationUpdateListenerImpl.
        locationDetectionDisabled = false;
        if (call911Action != null) {
            call911Action.releaseToasts();
        }

        MainActivity mainActivity = getMainActivity();
        // The screen works only inside the HomeScreenGroup and MainActivity chain; outside that
        // chain the activity closes itself.
        if (getHomeScreenGroup() == null || mainActivity == null) {
            if (Analytics.isFirebaseLogEnabled()) {
                Analytics.logFirebase("HomeActivity.onResume(). Invalid state, finishing");
            }
            finish();
            return;
        }

        permissionsHelper.checkPermissions(true); // will make changes if permissions already approved
    }

    private void initializeCanStillCallTextView() {
        // Fills the emergency number into the can-still-call template string.
        canStillCallTextView.setText(getString(R.string.can_still_call, Utils.getEmergencyNumber(this)));
    }

    private void handleHomeMode() {
        // If the saved home-mode-disabled flag is set, it notifies Datasource with false.
        if (Datasource.isHomeModeDisabled(this)) {
            Datasource.onHomeModeDisabled(this, false);
        }
    }

    /**
     * Skips the work when the mode is unchanged, except for SmartLocation, which always runs again
     * so that a newly resolved smart location can be applied.
     */
    public void initPageMode(Mode newMode, AppAddress smartLocation) {
        if (mode == newMode && mode != Mode.SmartLocation) {
            return;
        }
        initPageModeImpl(newMode, smartLocation);
    }

    private void initPageModeImpl(Mode newMode, AppAddress smartLocation) {
        // A null mode and every non-home mode go to NotAtHome setup.
        if (newMode != null && newMode.isHomeMode()) {
            initAtHomeMode(newMode, smartLocation);
        } else {
            initNotAtHomeMode();
        }
    }

    /**
     * Smart modes resolve their location, either the one passed in or the one from LocationUtils;
     * other home modes load the saved home address. If a smart location keeps the same Wi-Fi
     * identifier as the current one, only the fields are updated and no redraw happens. Without a
     * home address that has a location, NotAtHome is saved as the persisted mode and used instead.
     */
    private void initAtHomeMode(Mode newMode, AppAddress smartLocation) {
        AppAddress homeAddress = null;

        if (newMode.isSmartLocation()) {
            homeAddress = resolveSmartLocation(smartLocation);
        } else {
            homeAddress = Datasource.loadHomeAddress(this);
        }

        if (Analytics.isFirebaseLogEnabled()) {
            Analytics.logFirebase("HomeActivity.initAtHomeMode, mode = " + newMode + ", smartLocation=" + smartLocation + ", homeAddress = " + homeAddress);
        }

        if (newMode.isSmartLocation()) {
            // Example: the current smart location has Wi-Fi identifier A. A newly resolved one
            // with identifier A takes the early return; one with identifier B, or none, goes on to
            // the full setup.
            if (this.smartLocation == null || homeAddress == null || homeAddress.getWifiIdentifier() == null
                            || !homeAddress.getWifiIdentifier().equals(this.smartLocation.getWifiIdentifier())) {
                this.smartLocation = homeAddress;
            } else {
                this.smartLocation = homeAddress;
                this.mode = newMode;
                return;
            }
        }

        if (homeAddress == null || !homeAddress.hasLocation()) {
            Datasource.saveHomeScreenMode(this, Mode.NotAtHome);

            if (Analytics.isFirebaseLogEnabled()) {
                Analytics.logFirebase("HomeActivity.initAtHomeMode, homeAddress == null || !homeAddress.hasLocation(), calling initNotAtHomeMode()");
            }

            initNotAtHomeMode();
        } else {
            if (Analytics.isFirebaseLogEnabled()) {
                Analytics.logFirebase("HomeActivity.initAtHomeMode, else for {homeAddress == null || !homeAddress.hasLocation()}, updating view");
            }

            mode = newMode;
            validateWifiState();
            updateView();
        }
    }

    /**
     * A smart location passed in by the caller takes precedence over the one resolved from the
     * device.
     */
    private AppAddress resolveSmartLocation(AppAddress smartLocation) {
        if (smartLocation != null) {
            return smartLocation;
        } else {
            return LocationUtils.resolveSmartLocation(this);
        }
    }

    private void initNotAtHomeMode() {
        // Location work itself starts from validateWifiState after its delay.
        mode = HomeModeActions.Mode.NotAtHome;

        if (Analytics.isFirebaseLogEnabled()) {
            Analytics.logFirebase("HomeActivity.initNotAtHomeMode()");
        }

        validateWifiState();
    }

    /**
     * After 500 ms it tries to switch Wi-Fi on if it is off, showing a toast if that fails. It
     * then sets up the backup location only if the mode is still NotAtHome at that later time, so
     * a mode switch within the delay skips it.
     */
    private void validateWifiState() {
        final Context context = getApplicationContext();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!NetworkUtils.isWiFiEnabled(context)) {
                    try {
                        NetworkUtils.setWiFiState(context, true);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Failed to enabled wi-fi", e);
                        Utils.showToast(getApplicationContext(), R.string.wifi_disabled_warning);
                    }
                }
                if (mode == HomeModeActions.Mode.NotAtHome) {
                    initializeNotHomeLocation();
                }
            }
        }, 500);
    }

    /**
     * Shows the last known address from LocationUpdateBroadcastReceiver as a backup while no fresh
     * fix exists. Nothing is done if the backup matches the current address. A backup without a
     * street address is geocoded, and the result is stored as the new backup without a redraw.
     */
    private void initializeNotHomeLocation() {
        if (locationDetectionDisabled) {
            if (Analytics.isFirebaseLogEnabled()) {
                Analytics.logFirebase("HomeActivity.initializeNotHomeLocation, locationDetectionDisabled, calling failedToLoadLocation()");
            }

            failedToLoadLocation(false);
            return;
        }
        AppAddress backupAddress = LocationUpdateBroadcastReceiver.getLastKnownAddress();
        if (backupAddress != null) {
            if (areSameLocations(getState().getAddress(), backupAddress)) {
                if (Analytics.isFirebaseLogEnabled()) {
                    Analytics.logFirebase("Same locations (backupAddress and address) " + backupAddress);
                }
                return;
            }
            getState().setBackupAddress(backupAddress);

            showLocationOnMap(backupAddress.getLocation(), false);

            if (backupAddress.hasNoAddress()) {
                if (Analytics.isFirebaseLogEnabled()) {
                    Analytics.logFirebase("HomeActivity.initializeNotHomeLocation, backupAddress.hasNoAddress(), loading address " + backupAddress);
                }
                loadAddress(backupAddress, new AddressResultHandler() {
                    @Override
                    public void handleAddress(AppAddress fullAddress) {
                        backupAddress.updateAddress(fullAddress);
                        getState().setBackupAddress(fullAddress);

                        if (Analytics.isFirebaseLogEnabled()) {
                            Analytics.logFirebase("HomeActivity.initializeNotHomeLocation, setting backup address: " + fullAddress);
                        }
                    }
                });
            } else {
                if (Analytics.isFirebaseLogEnabled()) {
                    Analytics.logFirebase("HomeActivity.initializeNotHomeLocation, backupAddress has address: " + backupAddress);
                }
            }
        } else {
            // With no last known address, any stale backup is cleared, so updateNotAtHomeModeView
            // falls through to the "detecting" placeholder.
            getState().setBackupAddress(null);
            if (Analytics.isFirebaseLogEnabled()) {
                Analytics.logFirebase("HomeActivity.initializeNotHomeLocation, getState().setBackupAddress(null)");
            }
        }
    }

    /**
     * Two nulls count as the same and one null as different. Otherwise it compares
     * Utils.getDistanceBetween against 7, so a distance of 6.9 counts as the same place.
     */
    private boolean areSameLocations(AppAddress appAddress1, AppAddress appAddress2) {
        if (appAddress1 == null && appAddress2 == null) {
            return true;
        }
        return appAddress1 != null && appAddress2 != null && Utils.getDistanceBetween(appAddress1.getLocation(), appAddress2.getLocation()) < 7;
    }

    /**
     * Shorthand for getState with no bundle, which leaves the cached or group state in place.
     */
    private LocationState getState() {
        return getState(null);
    }

    private void updateEmergencyNumberViews() {
        // The header button shows the SMS text number with a bubble icon when the country uses
        // SMS; otherwise it shows the dispatch number with a phone icon. It is hidden when the
        // configuration disables it or the number is blank.
        final CountryEmergencyInfo emergencyInfo = resolveCountryEmergencyInfo();
        initializeEmergencyInfoButton((ViewGroup) ViewUtil.findViewById(R.id.dispatch_header_btn, this), resolveDispatchNumber(emergencyInfo), new EmergencyInitializer() {
            @Override
            public void initialize(View v, String number) {
                TextView tvEmergencyNumber = (TextView) ViewUtil.findViewById(R.id.dispatcher_header_text, v);
                ImageView iv = (ImageView) ViewUtil.findViewById(R.id.dispatcher_header_icon, v);
                if (emergencyInfo.isSms()) {
                    tvEmergencyNumber.setText(getString(R.string.txt_emergency, number));
                    iv.setImageResource(R.drawable.icon_black_bubble);
                } else {
                    tvEmergencyNumber.setText(getString(R.string.dispatch_emergency, number));
                    iv.setImageResource(R.drawable.icon_phone_black);
                }
            }

            @Override
            public OnClickListener createClickListener(String number) {
                return createDispatchListener(emergencyInfo, number);
            }

            @Override
            public boolean shouldDisplayButton() {
                return ConfigurationFactory.get(HomeActivity.this).shouldDisplayHeaderEmergencyButton();
            }
        });

        initializeFooterButtons(emergencyInfo);

        initializeCanStillCallTextView();
    }

    private String resolveDispatchNumber(CountryEmergencyInfo emergencyInfo) {
        // The number shown on the header button follows the same SMS-or-call choice as its click
        // action in createDispatchListener.
        return emergencyInfo.isSms() ? emergencyInfo.getTxt() : emergencyInfo.getDispatch();
    }

    /**
     * Each of the three footer buttons is hidden when its number is blank. Every tagged footer
     * view except the last then gets a 1 dp right margin; with three views, the first two get it.
     * Views are counted by tag, whether or not they are visible.
     */
    private void initializeFooterButtons(CountryEmergencyInfo emergencyInfo) {
        ViewGroup parentLayout = (ViewGroup) ViewUtil.findViewById(R.id.bottom_button_container, this);
        List<View> footerViews = ViewUtil.findViewsByTag(parentLayout, "btn_emergency");
        ViewGroup viewFire = (ViewGroup) ViewUtil.findViewById(R.id.btn_call_fire, parentLayout);
        ViewGroup viewAmbulance = (ViewGroup) ViewUtil.findViewById(R.id.btn_call_ambulance, parentLayout);
        ViewGroup viewPolice = (ViewGroup) ViewUtil.findViewById(R.id.btn_call_police, parentLayout);

        initializeFooterEmergencyInfoButton(viewFire, emergencyInfo.getFire(), EmergencyType.Fire);
        initializeFooterEmergencyInfoButton(viewAmbulance, emergencyInfo.getAmbulance(), EmergencyType.Medical);
        initializeFooterEmergencyInfoButton(viewPolice, emergencyInfo.getPolice(), EmergencyType.Police);

        // Adjust the margin
        int footerSize = footerViews.size();
        if (footerSize > 1) {
            int margin = Math.round(Utils.dipToPixels(1f, this));
            for (int index = 0; index < footerSize - 1; index++) {
                View view = footerViews.get(index);
                // The cast assumes the footer buttons sit directly in a LinearLayout.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                params.rightMargin = margin;
            }
        }
    }

    /**
     * SMS countries get a text-message action; others get a call. The number is fixed when the
     * listener is created.
     */
    private OnClickListener createDispatchListener(final CountryEmergencyInfo emergencyInfo, final String number) {
        if (emergencyInfo.isSms()) {
            return v -> call911Action.makeTextEmergencyAction(number, EmergencyType.Text);
        }
        return v -> call911Action.makeCallEmergencyAction(number, EmergencyType.Dispatch);
    }

    /**
     * Returns whether the button is shown. The listener is attached before initialize fills the
     * view.
     */
    private boolean initializeEmergencyInfoButton(View v, String number, EmergencyInitializer initializer) {
        if (!initializer.shouldDisplayButton() || !Utils.isNotBlank(number)) {
            v.setVisibility(View.GONE);
            return false;
        }

        v.setVisibility(View.VISIBLE);
        v.setOnClickListener(initializer.createClickListener(number));
        initializer.initialize(v, number);
        return true;
    }

    /**
     * Footer buttons are always allowed, so only a blank number hides them. The tap calls the
     * number with the given emergency type.
     */
    private boolean initializeFooterEmergencyInfoButton(View v, final String number, final EmergencyType emergencyType) {
        return initializeEmergencyInfoButton(v, number, new EmergencyInitializer() {
            @Override
            public void initialize(View v, String number) {
                ((TextView) ViewUtil.findViewByTag(v, "number_text")).setText(number);
            }

            @Override
            public OnClickListener createClickListener(String number) {
                return v -> call911Action.makeCallEmergencyAction(number, emergencyType);
            }

            @Override
            public boolean shouldDisplayButton() {
                return true;
            }
        });
    }

    @Override
    public void permissionsGranted() {
        // The dialog from permissionsNotGranted is closed once the user has granted the
        // permissions.
        if (permissionsDialog != null) {
            permissionsDialog.dismiss();
            permissionsDialog = null;
        }

        MainActivity parent = getMainActivity();

        updateEmergencyNumberViews();
        startLocationListener();

        // The parent was checked for null in onResume before checkPermissions ran. A pending scan
        // result takes precedence over the normal mode setup in initializeScreen.
        QrOrTextResult scanResult = parent.consumeScanResult();
        if (scanResult != null) {
            if (Analytics.isFirebaseLogEnabled()) {
                Analytics.logFirebase("HomeActivity.onResume(): processing scanResult");
            }

            processScanResult(scanResult);
        } else {
            initializeScreen();
        }

        // Registered on every grant and unregistered in onPause, so it is active only while the
        // screen is resumed.
        registerHomeModeUpdateReceiver();
    }

    private void initializeScreen() {
        // With real location detection on, homeModeActions is always launched. With it off, it is
        // launched only when no mode is saved or no home address exists. Afterwards the saved mode
        // is applied, except while a scanned location is shown.
        if (!Utils.isRealLocationDetectionEnabled(this)) {
            if (Analytics.isFirebaseLogEnabled()) {
                Analytics.logFirebase("HomeActivity.onResume(): !Utils.isRealLocationDetectionEnabled");
            }

            Mode savedMode = Datasource.loadHomeScreenMode(HomeActivity.this);
            if (savedMode == null || !Datasource.isHomeAddressAvailable(this)) {
                if (Analytics.isFirebaseLogEnabled()) {
                    Analytics.logFirebase("HomeActivity.onResume(): {savedMode == null || !Datasource.isHomeAddressAvailable(this)}, calling {homeModeActions.launch()}");
                }

                homeModeActions.launch();
            } else {
                if (Analytics.isFirebaseLogEnabled()) {
                    Analytics.logFirebase("HomeActivity.onResume(): else {savedMode == null || !Datasource.isHomeAddressAvailable(this)}");
                }
            }
        } else {
            if (Analytics.isFirebaseLogEnabled()) {
                Analytics.logFirebase("HomeActivity.onResume(): Utils.isRealLocationDetectionEnabled, calling {homeModeActions.launch()}");
            }
            homeModeActions.launch();
        }

        if (mode != Mode.ScannedLocation) {
            initPageMode(Datasource.loadHomeScreenMode(this), null);
            handleHomeMode();
        }
    }

    @Override
    public void permissionsNotGranted() {
        // Only one dialog is shown at a time. Continue opens the permissions screen; Cancel or
        // backing out finishes the activity.
        if (permissionsDialog != null) {
            return;
        }
        permissionsDialog = Utils.createAlertDialogBuilder(this)
                .setTitle(R.string.grant_permissions)
                .setMessage(R.string.missing_permission_general_message)
                .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permissionsHelper.openPermissionsScreen();
                        permissionsDialog = null;
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        permissionsDialog = null;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                        permissionsDialog = null;
                    }
                })
                .show();
    }

    private CountryEmergencyInfo resolveCountryEmergencyInfo() {
        return Datasource.getCountryEmergencyInfoOrDefault(this);
    }

    @Override
    protected void onPause() {
        if (Analytics.isFirebaseLogEnabled()) {
            Analytics.logFirebase("HomeActivity.onPause()");
        }

       // Stops detection and the mode receiver, and removes the timeout so it cannot fire while
       // paused.
       stopLocationListener();
       unregisterReceivers();
       handler.removeCallbacks(locationDetectionTimeoutRunnable);

       // A scanned location survives pause. Every other mode is cleared with its state, so the
       // next resume detects the location from scratch.
       if (mode != Mode.ScannedLocation) {
           mode = null;
           smartLocation = null;
           tempState = null;
           getState().clear();
       }

        super.onPause();
    }

    private void failedToLoadLocation(boolean reportError) {
        // Failure text applies only to live detection; home and scanned modes just hide the status
        // box.
        if (mode != null && mode != Mode.NotAtHome) {
            statusContainer.setVisibility(View.GONE);
            return;
        }

        if (reportError) {
            reportLocationDetectionFailure();
        }
        final LocationState finalState = getState();

        updateLocationResetButton(finalState);
        Location location = finalState.getLocation();

        // When no location is known at all, it clears the address and coordinates, hides the map,
        // and shows the failure message with a tappable settings link.
        if (location == null) {
            setAddressViewVisible(true);
            statusContainer.setVisibility(View.VISIBLE);
            coordinatesViews.forEach(HomeActivity::clearText);
            addressViews.forEach(HomeActivity::clearText);
            // The Exception is created only so that the log line includes the caller's stack
            // trace.
            Log.i("ADDRESS", "Showing empty address because of location detection failure", new Exception());
            updateRefineTextVisibility(false);
            setMapVisible(false);

            String failedToLoadLocationText = getString(R.string.failed_to_load_location);
            String gbsButtonString = getString(R.string.gbs_button_text);
            // Example: a message of length 20 and a button text of length 3 give a link span from
            // 20 to 23; the three trailing spaces stay plain text.
            String buttonText = failedToLoadLocationText + gbsButtonString + "   ";
            SpannableStringBuilder spannable = new SpannableStringBuilder(buttonText);
            int failedToLoadLen = failedToLoadLocationText.length();
            addButtonToSpannable(spannable, failedToLoadLen, failedToLoadLen + gbsButtonString.length(), new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Utils.startLocationSettingsActivity(HomeActivity.this);
                }
            });
            textMapViewStatus.setText(spannable);
            // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
            textMapViewStatus.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private static void clearText(TextView v) {
        v.setText("");
    }

    /**
     * Turns the range from startLetter to endLetter into a link that is clickable, underlined and
     * coloured with the validation error colour.
     */
    private void addButtonToSpannable(SpannableStringBuilder spannable, int startLetter, int endLetter, ClickableSpan clickableSpan) {
        spannable.setSpan(clickableSpan, startLetter, endLetter, 0);
        spannable.setSpan(new UnderlineSpan(), startLetter, endLetter, 0);
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.validation_error)), startLetter, endLetter, 0);
    }

    private void updateRefineTextVisibility(boolean visible) {
        // The GPS-only hints appear only in NotAtHome mode with real location detection off.
        // INVISIBLE keeps their space in the layout. In other modes they are removed, except in
        // ScannedLocation, where their visibility is left as it was.
        if (mode == HomeModeActions.Mode.NotAtHome && !Utils.isRealLocationDetectionEnabled(getApplicationContext())) {
            if (visible) {
                tvTapToRefineGpsOnlyModeViews.forEach(HomeActivity::setVisible);
            } else {
                tvTapToRefineGpsOnlyModeViews.forEach(HomeActivity::setInvisible);
            }
        } else {
            if (mode != Mode.ScannedLocation) {
                tvTapToRefineGpsOnlyModeViews.forEach(HomeActivity::setGone);
            }
        }
    }

    private static void setVisible(TextView v) {
        v.setVisibility(View.VISIBLE);
    }

    private static void setInvisible(TextView v) {
        v.setVisibility(View.INVISIBLE);
    }

    private static void setGone(TextView v) {
        v.setVisibility(View.GONE);
    }

    /**
     * Makes the address area visible and shows the failed-to-geocode text in both rows.
     */
    private void failedToResolveAddress() {
        setAddressViewVisible(true);
        addressViews.forEach(HomeActivity::showFailedToGeocodeText);
        Log.i("ADDRESS", "Showing failed-to-geocode address", new Exception());
    }

    private static void showFailedToGeocodeText(TextView tvAddressView) {
        tvAddressView.setVisibility(View.VISIBLE);
        tvAddressView.setText(R.string.failed_to_geocode_address);
    }

    /**
     * cancel(false) does not interrupt a lookup that is already running; the isCancelled check in
     * onPostExecute discards its result.
     */
    private void stopLocationListener() {
        LocationUpdatesManager.instance(this).stopHomeScreenLocationListener();
        pickAndShowBestLocationHelper.stop();

        if (addressDetectionTask != null) {
            if (Analytics.isFirebaseLogEnabled()) {
                Analytics.logFirebase("HomeActivity.stopLocationListener(): calling addressDetectionTask.cancel()");
            }

            addressDetectionTask.cancel(false);
            addressDetectionTask = null;
        }

        if (Analytics.isFirebaseLogEnabled()) {
            Analytics.logFirebase("HomeActivity.stopLocationListener(): getState().setLocationDetectionInProgress(false)");
        }

        getState().setLocationDetectionInProgress(false);
    }

    /**
     * The central redraw. A pending delayed redraw is dropped first. A home mode whose address
     * cannot be resolved falls back to NotAtHome. The mode is copied at entry, and the queued map
     * operation uses that copy even if this.mode changes later.
     */
    private void updateView() {
        qrContainer.setVisibility(View.GONE);

        handler.removeCallbacks(updateViewTask);

        locationStateIcon.setVisibility(View.GONE);
        final Mode mode = this.mode;
        if (mode != null && mode.isHomeMode()) {
            AppAddress homeAddress = resolveHomeAddress(mode);
            if (homeAddress == null) {
                this.mode = HomeModeActions.Mode.NotAtHome;

                if (Analytics.isFirebaseLogEnabled()) {
                    Analytics.logFirebase("HomeActivity.updateView(): mode != null && mode.isHomeMode() >  appAddress == null");
                }

                updateNotAtHomeModeView();
            } else {
                if (Analytics.isFirebaseLogEnabled()) {
                    Analytics.logFirebase("HomeActivity.updateView(): mode != null && mode.isHomeMode() >  appAddress != null");
                }

                updateAtHomeModeView(homeAddress);
            }
        } else if (mode == Mode.ScannedLocation) {
            if (Analytics.isFirebaseLogEnabled()) {
                Analytics.logFirebase("HomeActivity.updateView(): mode == ScannedLocation");
            }
            updateScannedLocationMode();
        } else {
            if (Analytics.isFirebaseLogEnabled()) {
                Analytics.logFirebase("HomeActivity.updateView(): else {");
            }

            updateNotAtHomeModeView();
        }

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                UiSettings uiSettings = map.getUiSettings();
                updateLocationEnabled(map, uiSettings, mode);
            }
        };
        // Runs at once when the map is ready; otherwise it is queued until resolveMap enables the
        // map.
        mapOperationHelper.runOrScheduleOperation(operation, getMap());

        updateNfcViews();
    }

    private void updateAtHomeModeView(AppAddress homeAddress) {
        if (Analytics.isFirebaseLogEnabled()) {
            Analytics.logFirebase("HomeActivity.updateAtHomeModeView(), homeAddress " + homeAddress);
        }

        // Home modes show the stored address and store it as the last address, with no last-known
        // indicator icon.
        updateAddressView(homeAddress);
        showLocationAndAddress(homeAddress, false, false);
        Datasource.saveLastAddress(homeAddress, this);
        locationStateIcon.setVisibility(View.GONE);
    }

    private void updateScannedLocationMode() {
        // The stored scan's address is assumed to be present. The link row and its gap are shown
        // only when the scan carries a link.
        QrCodeScanResult scannedLocation = Datasource.loadScannedLocation(this);
        if (scannedLocation != null) {
            AppAddress address = scannedLocation.getAddress();
            updateAddressView(address);
            showLocationOnMap(address.getLocation(), false);
            qrContainer.setVisibility(View.VISIBLE);

            ScannedLocationData locationData = scannedLocation.getLocationData();

            if(locationData != null && locationData.getMurl() != null) {
                viewLayoutText.setVisibility(View.VISIBLE);
                viewLayoutGap.setVisibility(View.VISIBLE);
            } else {
                viewLayoutText.setVisibility(View.GONE);
                viewLayoutGap.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles three cases in order: a fresh location; only a backup address, shown in dark gray
     * with a last-known icon that tells the backup's age when tapped; and nothing, which shows
     * blank address placeholders with "detecting" status and hides the map.
     */
    private void updateNotAtHomeModeView() {
        if (locationDetectionDisabled) {
            if (Analytics.isFirebaseLogEnabled()) {
                Analytics.logFirebase("HomeActivity.updateNotAtHomeModeView, locationDetectionDisabled");
            }
            return;
        }

        final LocationState state = getState();
        updateLocationResetButton(state);
        final Location location = state.getLocation();
        if (location != null) {
            locationStateIcon.setVisibility(View.GONE);
            AppAddress address = state.getAddress();

            // Lets a nearby backup address stand in while the fresh fix has no street address yet.
            boolean canUseOldAddress = canUseOldAddress(state);
            showLocationAndAddress(address, canUseOldAddress, false);

            if (Analytics.isFirebaseLogEnabled()) {
                Analytics.logFirebase("HomeActivity.updateNotAtHomeModeView(), state.getLocation() != null, address=" + address + ", canUseOldAddress = " + canUseOldAddress);
            }
        } else if (state.getBackupAddress() != null) {
            AppAddress backupAddress = state.getBackupAddress();
            showLocationAndAddress(backupAddress, false, true);
            locationStateIcon.setVisibility(View.VISIBLE);
            locationStateIcon.setImageResource(R.drawable.location_state_last_known);
            locationStateIcon.setOnClickListener(new DoubleClickProtectionOnClickListener() {
                @Override
                public void doClickAction(View v) {
                    Utils.showToast(HomeActivity.this, getAddressQualityIndicator(state.getBackupAddress()));
                }
            });

            if (Analytics.isFirebaseLogEnabled()) {
                Analytics.logFirebase("HomeActivity.updateNotAtHomeModeView(), state.getBackupAddress() != null, address=" + backupAddress);
            }
        } else {
            setAddressViewVisible(false);
            statusContainer.setVisibility(View.VISIBLE);

            addressViews.forEach(v -> v.setText(EMPTY_ADDRESS));
            coordinatesViews.forEach(HomeActivity::clearTextAndShow);

            updateRefineTextVisibility(false);
            updateTextMapViewStatusProgressText();
            setMapVisible(false);

            if (Analytics.isFirebaseLogEnabled()) {
                Analytics.logFirebase("HomeActivity.updateNotAtHomeModeView(), else branch, map not visible");
            }
        }
    }

    private static void clearTextAndShow(TextView v) {
        v.setText("");
        v.setVisibility(View.VISIBLE);
    }

    /**
     * True when both addresses exist and the backup lies within 30 m of the current fix; for
     * example, 25 m qualifies and 31 m does not.
     */
    private boolean canUseOldAddress(LocationState state) {
        return state.getBackupAddress() != null && state.getAddress() != null &&
                state.getBackupAddress().getLocation().distanceTo(state.getAddress().getLocation()) <= 30;
    }

    /**
     * Formats the backup fix's age relative to now, with a minimum resolution of 1000 ms and
     * abbreviated units, and fills it into the backup indicator string.
     */
    private CharSequence getAddressQualityIndicator(AppAddress backupAddress) {
        Location location = backupAddress.getLocation();

        CharSequence date = DateUtils.getRelativeTimeSpanString(location.getTime(), System.currentTimeMillis(), 1000, DateUtils.FORMAT_ABBREV_RELATIVE);
        return getString(R.string.backup_location_indicator, date);
    }

    private void showLocationAndAddress(AppAddress address, boolean useBackup, boolean temporaryAddress) {
        // An address without street text either borrows the backup address, when useBackup is set,
        // or shows blank placeholders. The map still moves to the address's own location either
        // way.
        if (address.hasNoAddress()) {
            if (useBackup) {
                updateAddressView(getState().getBackupAddress());
            } else {
                setAddressViewVisible(false);
                addressViews.forEach(HomeActivity::setEmptyText);
                updateRefineTextVisibility(false);
            }
        } else {
            updateAddressView(address);
        }

        // Dark gray marks an address that comes from the backup rather than from a fresh fix.
        if (temporaryAddress) {
            addressViews.forEach(this::setDarkGrayText);
        } else {
            addressViews.forEach(this::setBlackText);
        }
        showLocationOnMap(address.getLocation(), false);
    }

    private static void setEmptyText(TextView v) {
        v.setVisibility(View.VISIBLE);
        v.setText(EMPTY_ADDRESS);
    }

    private void setDarkGrayText(TextView v) {
        v.setTextColor(getResources().getColor(R.color.dark_gray));
    }

    private void setBlackText(TextView tvAddressView) {
        tvAddressView.setTextColor(getResources().getColor(R.color.black));
    }

    /**
     * Shows latitude and longitude rounded half-up to four decimals, so 40.712776 is shown as
     * 40.7128. When the fix has an altitude, it is added in feet, rounded to the nearest whole
     * foot.
     */
    private void displayCoordinates(Location location) {
        String coordinatesText = "Lat: " + scalePoint(location.getLatitude()) + ", Lon: " + scalePoint(location.getLongitude());
        if (location.hasAltitude()) {
            long altitudeInFt = Math.round(Utils.metersToFeet(location.getAltitude()));
            coordinatesText += ", Z: " + altitudeInFt + "ft";
        }
        
        final String text = coordinatesText;
        coordinatesViews.forEach(new Consumer<TextView>() {
            @Override
            public void accept(TextView view) {
                showCoordinatesText(text, view);
            }
        });
    }

    private static void showCoordinatesText(String coordinatesText, TextView view) {
        view.setText(coordinatesText);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the scanner in NFC mode through the "mthd" extra. It is started from the parent when
     * there is one, so the result is delivered there.
     */
    private void startNfc() {
        Intent scanQR = new IntentCreator.ActivityClassIntentCreator(ScanAndParseLocationCodeActivity.class).createIntent(this).putExtra("mthd", "nfc");
        Activity parent = getParent();
        if (parent != null) {
            parent.startActivityForResult(scanQR, SCAN_QR_CODE_REQUEST_NFC);
        } else {
            this.startActivityForResult(scanQR, SCAN_QR_CODE_REQUEST_NFC);
        }
    }

    private void updateNfcViews() {
        // Exactly one address row is visible: the multiple-buttons row, which carries the NFC
        // button, when NFC is available, and the one-button row otherwise.
        if (NfcUtil.INSTANCE.appSupportsAndHasNfc(this)) {
            multipleButtonsTableRow.setVisibility(View.VISIBLE);
            oneButtonTableRow.setVisibility(View.GONE);
        } else {
            multipleButtonsTableRow.setVisibility(View.GONE);
            oneButtonTableRow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the status box only on request and makes the map visible. The queued operation sets
     * markers by mode: the home marker in NotAtHome, a pin in home modes, a bubble in scanned
     * mode, and no markers when the mode is null. It then feeds the location layer and zooms the
     * camera to level 17 on the point.
     */
    private void showLocationOnMap(final Location location, final boolean showStatusBox) {
        final LatLng geoPoint = Utils.toGeoPoint(location);

        statusContainer.setVisibility(showStatusBox ? View.VISIBLE : View.GONE);
        setMapVisible(true);

        // The mode is copied now because the map operation may run later, after the field has
        // changed.
        final Mode mode = this.mode;

        displayCoordinates(location);

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                GoogleMap map = getMap();
                if (mode != null) {
                    if (mode == Mode.NotAtHome) {
                        MapsHelper.clearMarkers(map);
                        AppAddress homeAddress = Datasource.loadHomeAddress(HomeActivity.this);
                        if (homeAddress != null && homeAddress.hasLocation()) {
                            MapsHelper.addMarker(map, homeAddress.getLatLng(), getHomePinBitmap());
                        }
                    } else if (mode.isHomeMode()) {
                        MapsHelper.setMarker(map, geoPoint, getPinBitmap());
                    } else if (mode == Mode.ScannedLocation) {
                        MapsHelper.addMarker(map, new LatLng(location.getLatitude(), location.getLongitude()), getBubbleBitmap());
                    }
                } else {
                    MapsHelper.clearMarkers(map);
                }
                updatableLocationSource.updateLocation(location);

                map.animateCamera(CameraUpdateFactory.newLatLngZoom(geoPoint, 17));
            }
        };
        mapOperationHelper.runOrScheduleOperation(operation, getMap());
    }

    /**
     * Rounds half-up to four decimals for the coordinates text.
     */
    private String scalePoint(double value) {
        return new BigDecimal(value).setScale(4, BigDecimal.ROUND_HALF_UP).toString();
    }

    /**
     * Records the shown address for the share button, fills both address views, and reveals the
     * coordinates and the address area.
     */
    private void updateAddressView(AppAddress address) {
        displayedAddress = address;
        shareMyLocation.setVisibility(address == null ? View.GONE : View.VISIBLE);
        addressViews.forEach(new Consumer<TextView>() {
            @Override
            public void accept(TextView view) {
                showAddressText(address, view);
            }
        });
        coordinatesViews.forEach(HomeActivity::showTextView);
        setAddressViewVisible(true);
    }

    private static void showAddressText(AppAddress address, TextView view) {
        view.setVisibility(View.VISIBLE);
        view.setText(Utils.getAddressForMainScreen(address));
    }

    private static void showTextView(TextView view) {
        view.setVisibility(View.VISIBLE);
    }

    private void updateLocationResetButton(LocationState state) {
        // The reset action is enabled only while no detection is in progress.
        final boolean resetLocationVisible = !state.isLocationDetectionInProgress();
        setResetButtonVisible(resetLocationVisible);
    }

    private void updateTextMapViewStatusProgressText() {
        textMapViewStatus.setText(R.string.message_detecting_location);
    }

    private void setResetButtonVisible(boolean resetLocationVisible) {
        findViewById(R.id.tv_address_view).setOnClickListener(resetLocationVisible ? resetLocationListener : emptyResetLocationListener);
    }

    /**
     * INVISIBLE rather than GONE keeps the address area's space in the layout. Hiding it also
     * makes the containers ignore taps and hides the share button.
     */
    private void setAddressViewVisible(boolean addressViewVisible) {
        int visibility = addressViewVisible ? View.VISIBLE : View.INVISIBLE;

        addressContainers.forEach(new Consumer<ViewGroup>() {
            @Override
            public void accept(ViewGroup v) {
                applyAddressContainerState(visibility, addressViewVisible, v);
            }
        });
        
        shareMyLocation.setVisibility(addressViewVisible && displayedAddress != null ? View.VISIBLE : View.GONE);

        updateRefineTextVisibility(addressViewVisible);
    }

    private void applyAddressContainerState(int visibility, boolean enabled, ViewGroup addressContainer) {
        addressContainer.setVisibility(visibility);
        addressContainer.setOnClickListener(enabled ? addressClickListener : emptyResetLocationListener);
    }

    /**
     * Hiding the map also hides the report-limit warning; showing it lets the warning manager
     * decide whether the warning appears.
     */
    private void setMapVisible(boolean mapVisible) {
        mapViewContainer.setVisibility(mapVisible ? View.VISIBLE : View.GONE);
        
        SupportMapFragment fragment = getMapFragment();
        if (fragment != null) {
            fragment.setUserVisibleHint(mapVisible);
        }

        if (mapVisible) {
            reportLimitReachedWarningMsgManager.handle(this, (Help911Application) getApplication());
        } else {
            maxLimitReachedWarning.setVisibility(View.GONE);
        }
    }

    /**
     * Only the newest lookup may deliver a result; the previous one is cancelled with interruption
     * allowed before the new one starts.
     */
    private void loadAddress(AppAddress appAddress, AddressResultHandler addressResultHandler) {
        if (addressDetectionTask != null) {
            addressDetectionTask.cancel(true);
        }
        addressDetectionTask = new LoadAddressTask(appAddress, this, addressResultHandler);
        addressDetectionTask.execute();
    }

    /**
     * The parent group's state takes precedence. Without a group, the cached tempState is kept, or
     * else a state is built from the bundle. A state is built from the bundle again if the result
     * is still null.
     */
    private LocationState getState(Bundle savedInstanceState) {
        HomeScreenGroup homeScreenGroup = getHomeScreenGroup();
        if (homeScreenGroup == null) {
            tempState = tempState == null ? LocationState.fromBundle(savedInstanceState) : tempState;
        } else {
            tempState = homeScreenGroup.getState();
        }

        if (tempState == null) {
            tempState = LocationState.fromBundle(savedInstanceState);
        }

        return tempState;
    }

    /**
     * The activity hierarchy is MainActivity, then the group activity, then this activity; without
     * a parent there is no MainActivity to return.
     */
    public MainActivity getMainActivity() {
        Activity activityGroup = getParent();
        if (activityGroup == null) {
            return null;
        }

        return (MainActivity) activityGroup.getParent();
    }

    /**
     * The flag is set before teardown so that pending geocoding results and delayed redraws see it
     * and skip work.
     */
    @Override
    protected void onDestroy() {
        destroyed = true;
        Analytics.flushFirebase();
        super.onDestroy();
    }

    @Override
    protected MapOperationHelper getMapOperationHelper() {
        return mapOperationHelper;
    }

    /**
     * Marker bitmaps are decoded on first use and then reused for the activity's lifetime.
     */
    private Bitmap _pinBitmap;
    private Bitmap _wifiPinBitmap;
    private Bitmap _homePinBitMap;
    private Bitmap _bubbleButMap;
    private View viewLayoutGap;
    private View viewLayoutText;

    /**
     * Volatile because LoadAddressTask and the delayed callbacks read it after onDestroy has
     * written it.
     */
    private volatile boolean destroyed;

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Smart home modes use the Wi-Fi pin; every other mode, including a null mode, uses the
     * general pin.
     */
    private Bitmap getPinBitmap() {
        if (mode == null || !mode.isSmartLocation()) {
            return getGeneralPinBitmap();
        }

        return getWifiPinBitmap();
    }

    private Bitmap getGeneralPinBitmap() {
        if (_pinBitmap == null) {
            _pinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.place_pin);
        }

        return _pinBitmap;
    }

    private Bitmap getWifiPinBitmap() {
        if (_wifiPinBitmap == null) {
            _wifiPinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_map_wifi_72);
        }

        return _wifiPinBitmap;
    }

    private Bitmap getHomePinBitmap() {
        if (_homePinBitMap == null) {
            _homePinBitMap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_map_marker_home);
        }
        return _homePinBitMap;
    }

    private Bitmap getBubbleBitmap() {
        if (_bubbleButMap == null) {
            _bubbleButMap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_map_marker_bubble);
        }
        return _bubbleButMap;
    }

    /**
     * The map's UI settings are set in initMap instead.
     */
    @Override
    protected void configureMapUiSettings(UiSettings uiSettings) {

    }

    /**
     * The last smart location applied by initAtHomeMode. Its Wi-Fi identifier decides whether a
     * new smart location needs a full redraw; onPause clears it outside scanned mode.
     */
    private AppAddress smartLocation;

    /**
     * Registered as not exported, so only broadcasts from inside the app can change the mode.
     */
    private void registerHomeModeUpdateReceiver() {
        IntentFilter filter = new IntentFilter("CHANGE_APP_MODE");
        RegisterReceiverUtil.registerNotExportedReceiver(homeModeUpdateReceiver, filter, this);
    }

    private void unregisterReceivers() {
        Utils.unregisterReceiver(homeModeUpdateReceiver, this);
    }

    /**
     * A QR result switches to scanned mode and stores the scan and its address before the redraw.
     * A plain-text result is only shown in a dialog.
     */
    private void processScanResult(QrOrTextResult scanResult) {
        if (scanResult.getQr() != null) {
            mode = Mode.ScannedLocation;
            Datasource.saveScannedLocation(scanResult.getQr(), getApplicationContext());
            Datasource.saveLastAddress(scanResult.getQr().getAddress(), this);
            updateView();
        } else {
            Utils.createAlertDialogBuilder(this)
                    .setTitle(R.string.plain_text_message).setMessage(scanResult.getText())
                    .setNeutralButton(R.string.btn_ok, null).show();
        }
    }

    @Override
    public void showPermissionsExplanation(List<String> permissionsList, boolean required) {
        // Empty implementation
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so PermissionsHelper can call back permissionsGranted or
        // permissionsNotGranted.
        permissionsHelper.handlePermissionsResult(requestCode, permissions, grantResults);
    }

    private void reportLocationDetectionFailure() {
        // Empty implementation
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only the alerts icon has a context menu.
        if(v == alertsIcon) {
            createSelectLatestAlertsChoiceMenu(menu);
        }
    }

    /**
     * With alert jurisdictions set up, it adds an alerts list entry and an alerts map entry for
     * the first jurisdiction's endpoint. Without them, the header asks the user to set alerts up
     * first. The setup and cancel items are always added.
     */
    private void createSelectLatestAlertsChoiceMenu(ContextMenu menu) {
        PushAlertSettingsStateV2 pushAlertSettingsStateV2 = Datasource.getPushAlertSettingsState(this);
        if(pushAlertSettingsStateV2.hasJurisdictions()) {
            final ApiEndPoint latestApiEndPoint = pushAlertSettingsStateV2.jurisdiction().getApiEndPoint();

            menu.setHeaderTitle(R.string.select);
            MenuItem alerts = menu.add(0, ALERTS_LIST, ALERTS_LIST, R.string.alerts_and_news);
            alerts.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    MainActivity mainActivity = getMainActivity();
                    if(mainActivity != null) {
                        final Bundle params = new Bundle();
                        QrCodeScanResult scannedLocation = Datasource.loadScannedLocation(getApplicationContext());
                        // In scanned mode, the alerts list opens with the scanned address under
                        // the key sc_loc.
                        if (mode == Mode.ScannedLocation && scannedLocation != null && scannedLocation.getAddress() != null) {
                            params.putSerializable("sc_loc", scannedLocation.getAddress());
                        }
                        mainActivity.getCurrentScreenGroup().addScreen(AttachedActivity.Alerts, params);
                    }
                    return true;
                }
            });

            MenuItem alertsMap = menu.add(0, ALERTS_MAP, 1, R.string.alerts_map);
            alertsMap.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    startActivity(new Intent(HomeActivity.this, AlertsMapActivity.class)
                            .putExtra("api_endpoint_list", latestApiEndPoint.toList())
                            .putExtra("api_endpoint_list_preselected", true));
                    return true;
                }
            });
        } else {
            menu.setHeaderTitle(R.string.setup_alerts_first);
        }

        MenuItem setup = menu.add(0, ALERTS_SETUP, 3, R.string.alerts_setup);
        setup.setOnMenuItemClickListener(item -> {
            MainActivity mainActivity = getMainActivity();
            if(mainActivity != null) {
                mainActivity.getCurrentScreenGroup().addScreen(AttachedActivity.AlertSettings);
            }
            return true;
        });

        MenuItem cancel = menu.add(0, CANCEL, 10, R.string.btn_cancel);
        // Returning true consumes the tap, so cancel only closes the menu.
        cancel.setOnMenuItemClickListener(item -> true);
    }
}

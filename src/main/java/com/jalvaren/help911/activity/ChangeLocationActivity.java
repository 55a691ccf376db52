/*
 * Lets the user pick a point by panning a map so that the camera centre marks the location, then
 * acts on that point according to a Mode read from the launching intent or the saved state. Four
 * modes find the starting position through a FollowMeLocationSource and a one-time location
 * listener. AddSmartLocation, LocationSelectionForPush and LocationSelectionForAlertNewArea
 * instead use a PickAndShowBestLocationHelper that filters fixes by age and accuracy. Each time
 * the camera comes to rest, the centre is reverse-geocoded into lastDetectedAddress and shown in
 * addressText. The save or share button reads that address and either sends an SMS, looks up
 * jurisdictions, returns coordinates, stores a retrace location or hands the address to the
 * edit-home-address screen. Every call that needs the GoogleMap goes through mapOperationHelper,
 * because the map arrives asynchronously and is null until onMapReady.
 */
package com.jalvaren.help911.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvaren.help911.Help911Application;
import com.jalvaren.help911.alerts.ApiEndPointList;
import com.jalvaren.help911.alerts.LoadJurisdictionsResult;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.enums.AttachedActivity;
import com.jalvaren.help911.exceptions.AddressLoadException;
import com.jalvaren.help911.exceptions.NoJurisdictionException;
import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.model.WifiIdentifier;
import com.jalvaren.help911.task.AddressDetectionTask;
import com.jalvaren.help911.task.AddressResult;
import com.jalvaren.help911.task.TaskResult;
import com.jalvaren.help911.ui.UiUtils;
import com.jalvaren.help911.util.AddressTextAppender;
import com.jalvaren.help911.util.DoubleClickProtectionOnClickListener;
import com.jalvaren.help911.util.MapOperationHelper;
import com.jalvaren.help911.util.ServicesListLoader;
import com.jalvaren.help911.util.Utils;
import com.jalvaren.help911.util.http.HttpUtil;
import com.jalvaren.help911.util.location.FollowMeLocationSource;
import com.jalvaren.help911.util.location.LocationUpdatesManager;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;

public class ChangeLocationActivity extends BasicMapActivity {

    /**
     * Intent extra key for the location-detection timeout in milliseconds; onCreate falls back to
     * 14000 when the extra is absent.
     */
    public static final String LOCATION_DETECTION_TIMEOUT = "loc_det";
    /**
     * Key for the Mode ordinal, used both in the launching intent and in the saved instance state,
     * so reordering the Mode constants changes the meaning of values already stored.
     */
    public static final String MODE = "mode";
    /**
     * Key for the serializable WifiIdentifier, carried in the intent or the saved state and
     * attached to the address that is handed to the edit-home-address screen.
     */
    public static final String WIFI = "WIFI";

    private TextView btnCancel;
    private TextView btnSave;

    /**
     * Stays null until onMapReady supplies a map, which is why map work is wrapped in
     * mapOperationHelper.runOrScheduleOperation.
     */
    private GoogleMap map = null;
    private MySupportMapFragment mapFrag;
    private TextView addressText;

    /**
     * Holds the reverse-geocode request that is currently running for the camera centre, so that a
     * newer request can cancel it and only the latest centre updates the text.
     */
    private LoadAddressForMarkerTask loadAddressForMarkerTask;
    /**
     * False between the start of a camera move and the next idle event; together with mapTouched
     * it decides whether updateAddressOnMap does any work.
     */
    private boolean cameraIdle = true;
    private long locationDetectionTimeout = 14000;
    /**
     * Used only by the modes that do not take the new location path; it is installed as the map's
     * location source and deactivated after the first accepted fix.
     */
    private FollowMeLocationSource followMeLocationSource;
    private OneTimeLocationChangeListener oneTimeLocationChangeListener;
    /**
     * Created only on the new location path; onResume starts it and onPause stops it.
     */
    private PickAndShowBestLocationHelper pickAndShowBestLocationHelper;
    /**
     * Built invisible and shown as the map's location source on the new path, so the my-location
     * dot follows only the fixes that pass the filter.
     */
    private FollowMyLocationSource smartFollowMyLocationSource;

    /**
     * While a pointer is down, updateAddressOnMap returns at once, so no address lookup starts in
     * the middle of a drag.
     */
    public void pointerDown() {
        mapTouched = true;
    }

    /**
     * Clears the touch flag and tries a lookup straight away; if the camera is still gliding,
     * cameraIdle is false and the lookup waits for cameraIdleListener instead.
     */
    public void pointerUp() {
        mapTouched = false;
        updateAddressOnMap();
    }

    public ScreenGroup getParentActivity() {
        return (ScreenGroup) getParent();
    }

    @Override
    public GoogleMap getMap() {
        return map;
    }

    /**
     * The first argument marks home-address configuration, which drives the hint text, the Next
     * label on the save button and the hand-off in onMapAddressResolved. The second argument is
     * the EditHomeAddressActivity mode passed on at that hand-off and is null for constructors
     * that omit it.
     */
    public enum Mode {
        PickTemporaryAddress(false),
        SaveHomeAddress(true, EditHomeAddressActivity.Mode.HomeAddress),
        SaveHomeAddressAndEnableAlwaysAtHomeMode(true),
        AddSmartLocation(true, EditHomeAddressActivity.Mode.SmartLocation),
        AddRetraceLocation(false, EditHomeAddressActivity.Mode.SmartLocation),
        LocationSelectionForPush(false),
        LocationSelectionForAlertNewArea(false);

        private final boolean homeAddressConfiguration;
        private final EditHomeAddressActivity.Mode editHomeAddressMode;

        Mode(boolean homeAddressConfiguration) {
            this.homeAddressConfiguration = homeAddressConfiguration;
            editHomeAddressMode = null;
        }

        Mode(boolean homeAddressConfiguration, EditHomeAddressActivity.Mode editHomeAddressMode) {
            this.editHomeAddressMode = editHomeAddressMode;
            this.homeAddressConfiguration = homeAddressConfiguration;
        }

        private boolean isHomeAddressConfiguration() {
            return homeAddressConfiguration;
        }
    }

    /**
     * Replaced in onCreate; index 0 of an absent extra also maps to this value.
     */
    private Mode mode = Mode.PickTemporaryAddress;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_tap_loc_screen);

        progressView = findViewById(R.id.progress_container);
        progressTextView = (TextView)progressView.findViewById(R.id.progress_text);
        // Queues externalOnCreate to run once the map becomes available.
        mapOperationHelper.runOrScheduleOperation(this::externalOnCreate, map);

        handler = new Handler();

        // A fresh launch reads the mode and WiFi from the intent, while a re-created instance
        // reads them from the bundle written by onSaveInstanceState.
        if (savedInstanceState == null) {
            mode = Mode.values()[getIntent().getIntExtra(MODE, 0)];
            wifiIdentifier = (WifiIdentifier) getIntent().getSerializableExtra(WIFI);
        } else {
            mode = Mode.values()[savedInstanceState.getInt(MODE, 0)];
            wifiIdentifier = (WifiIdentifier) savedInstanceState.getSerializable(WIFI);
        }

        // The timeout is always taken from the intent, even after a restore, because it is not
        // written to the saved state.
        locationDetectionTimeout = getIntent().getLongExtra(LOCATION_DETECTION_TIMEOUT, 14000);

        // Must run after mode is set, since initVariables branches on mode and on
        // isNewLocationApi.
        initVariables();
        initListeners();

        addressText = (TextView) findViewById(R.id.address_text);
        // Home-configuration modes show a fixed hint in addressText; other modes hide it until the
        // delayed step in centerOnLocation makes it visible.
        if (mode.isHomeAddressConfiguration()) {
            addressText.setText(R.string.locate_home_on_map);
        } else {
            addressText.setVisibility(View.INVISIBLE);
        }
        mapFrag = (MySupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // A null map leads to the map-unavailable dialog; otherwise the map is stored and
        // mapOperationHelper is told the map is enabled.
        mapFrag.getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap googleMap) {
                if (googleMap == null) {
                    showMapNotAvailableDialog();
                } else {
                    map = googleMap;
                    mapOperationHelper.mapEnabled();
                }
            }
        });

        // Only PickTemporaryAddress shows the share button, and every other mode shows the save
        // button instead.
        if (mode == Mode.PickTemporaryAddress) {
            findViewById(R.id.btn_save).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btn_share_location).setVisibility(View.GONE);
        }
        // On the old path, a LOCATION_EXTRA in the intent centres the map there and skips
        // detection entirely; without it, current-location detection starts. On the new path, a
        // progress view stays up until the first accepted fix, and the helper is told not to use
        // an old location.
        if (!isNewLocationApi()) {
            Intent intent = getIntent();
            if (intent != null) {

                Location location = intent.getParcelableExtra("LOCATION_EXTRA");
                if (location != null) {
                    centerOnLocation(location);
                    return;
                }
            }
            startFindingCurrLoc();
        } else {
            showProgressView(getString(R.string.pd_find_curr_position));
            pickAndShowBestLocationHelper = new PickAndShowBestLocationHelper(
                    createSmartLocationListener(), new Handler(), this).useOldLocation(false);
            smartFollowMyLocationSource = new FollowMyLocationSource.Builder(this).visible(false).build();
        }
    }

    /**
     * For new-path modes, this enables zoom, scroll and compass controls and makes the filtered
     * smartFollowMyLocationSource the map's location source.
     */
    @Override
    protected void configureMapUiSettings(UiSettings uiSettings) {
        super.configureMapUiSettings(uiSettings);
        if (isNewLocationApi()) {
            uiSettings.setZoomControlsEnabled(true);
            uiSettings.setScrollGesturesEnabled(true);
            uiSettings.setCompassEnabled(true);
            getMap().setMyLocationEnabled(true);
            getMap().setLocationSource(smartFollowMyLocationSource);
        }
    }

    @Override
    protected MapOperationHelper getMapOperationHelper() {
        return mapOperationHelper;
    }


    /**
     * True for AddSmartLocation, LocationSelectionForPush and LocationSelectionForAlertNewArea;
     * the other four modes use FollowMeLocationSource.
     */
    private boolean isNewLocationApi() {
        return (mode == Mode.AddSmartLocation) || isForPush() || mode == Mode.LocationSelectionForAlertNewArea;
    }

    /**
     * The listener is fed by pickAndShowBestLocationHelper. Accepted fixes always move the
     * location dot, but only the first one hides the progress view, shows the hint popup and
     * centres the camera, so later fixes never pull the map away from where the user panned it.
     */
    private LocationSource.OnLocationChangedListener createSmartLocationListener() {
        return new LocationSource.OnLocationChangedListener() {
            @Override
            public void onLocationChanged(Location location) {
                // a configured test location takes precedence over the detected one
                Location testLocation = Utils.testLocation();
                // Without a test location, a fix that fails isGoodSmartLocation becomes null and
                // is ignored.
                location = testLocation != null ? testLocation : isGoodSmartLocation(location)? location : null;
                if (location != null) {
                    smartFollowMyLocationSource.onLocationChanged(location);
                    afterLocationFound(location);
                }
            }

            private void afterLocationFound(Location location) {
                if (!firstLocationFound) {
                    hidePD();
                    firstLocationFound = true;
                    showInfoPopup();
                    centerOnLocation(location);
                }
            }
        };
    }

    /**
     * A fix passes only if Utils.isTimePassedStrict reports that 20000 ms have not passed since
     * its timestamp, it reports an accuracy, and that accuracy is within the configured yard limit
     * converted to metres. For example, with a limit that converts to 45 m, a fix reporting 30 m
     * passes and one reporting 60 m is dropped.
     */
    private boolean isGoodSmartLocation(Location location) {
        return !Utils.isTimePassedStrict(location.getTime(), 20000) && location.hasAccuracy() && location.getAccuracy() <= Utils.yardsToMeters(getResources().getInteger(R.integer.smart_location_max_accuracy_location_in_yards));
    }

    /**
     * Clearing lastDetectedAddress first means a save pressed before the new result arrives does
     * not reuse the address of the previous centre. Cancelling the running task keeps a slow
     * earlier lookup from overwriting the newer one.
     */
    private void resolveAddress(final LatLng geoPoint) {
        if (!mode.isHomeAddressConfiguration()) {
            addressText.setText(R.string.loading_address);
        }
        lastDetectedAddress = null;
        if (loadAddressForMarkerTask != null) {
            loadAddressForMarkerTask.cancel(true);
        }
        loadAddressForMarkerTask = new LoadAddressForMarkerTask(Utils.toLocation(geoPoint), this);
        loadAddressForMarkerTask.execute();
    }

    /**
     * Writes the mode and WiFi identifier that the restore branch of onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(MODE, mode.ordinal());
        if (wifiIdentifier != null) {
            outState.putSerializable(WIFI, wifiIdentifier);
        }
    }

    /**
     * With no parent, this shows a failure toast, finishes the activity and returns false so that
     * the caller can stop.
     */
    private boolean validateParentActivity(ScreenGroup activity) {
        if (activity == null) {
            Utils.showRegularToast(getApplicationContext(), R.string.failed_to_load_map);
            finish();
            return false;
        }
        return true;
    }

    /**
     * Animates to zoom 18 over 800 ms and then, after a 1000 ms delay, attaches the camera
     * listeners and resolves the address. Attaching the listeners after the animation means the
     * first lookup is made for the final position and not for intermediate camera stops.
     */
    private void centerOnLocation(final Location location) {
        mapOperationHelper.runOrScheduleOperation(new Runnable() {
            @Override
            public void run() {
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 18f);

                map.animateCamera(update, 800, null);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!mode.isHomeAddressConfiguration()) {
                            addressText.setVisibility(View.VISIBLE);
                        }
                        map.setOnCameraIdleListener(cameraIdleListener);
                        map.setOnCameraMoveStartedListener(cameraMoveStartedListener);

                        updateAddressOnMap();
                    }
                }, 1000);
            }
        }, map);
    }

    /**
     * Turns off the my-location layer, or queues that until the map exists. On the new path it
     * also stops the helper, hides the dot and stops the shared follow listener, mirroring
     * onResume.
     */
    @Override
    protected void onPause() {
        mapOperationHelper.runOrScheduleOperation(new Runnable() {
            public void run() {
                map.setMyLocationEnabled(false);
            }
        }, map);
        if (isNewLocationApi()) {
            if (pickAndShowBestLocationHelper != null) pickAndShowBestLocationHelper.stop();
            if (smartFollowMyLocationSource != null) smartFollowMyLocationSource.hide();
            LocationUpdatesManager.instance(this).stopFollowMyLocationLocationListener();
        }
        super.onPause();
    }

    /**
     * Re-enables the my-location layer and moves its button once the map is ready. On the new
     * path, locationPopupShown keeps repeated resumes from stacking the location-disabled dialog,
     * and cancelling that dialog closes the screen. The helper and follow listener are then
     * restarted; the helper is never null here because onCreate builds it for every new-path mode.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapOperationHelper.runOrScheduleOperation(new Runnable() {
            public void run() {
                map.setMyLocationEnabled(true);
                initializeResetButtonLocation();
            }
        }, map);
        if (isNewLocationApi()) {
            if (!Utils.isRealLocationDetectionEnabled(this) && !locationPopupShown) {
                locationPopupShown = true;
                Utils.showLocationDetectionDisabledDialog(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        locationPopupShown = false;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        locationPopupShown = false;
                        destroyActivity();
                    }
                });
            }
            pickAndShowBestLocationHelper.schedule(10, 5000);
            LocationUpdatesManager.instance(this).startFollowMyLocationLocationListener();
        }
    }

    private void initVariables() {
        getResources();

        btnCancel = (TextView) findViewById(R.id.btn_req_loc_cancel);
        btnSave = (TextView) findViewById(R.id.btn_save);


        if (!isNewLocationApi()) {
            // The source is given the timeout plus 800 ms, so with the default 14000 it reports
            // failure at 14800 ms, after the warning toast from startFindingCurrLoc has already
            // fired at 14000. On failure the camera zooms out to a fixed point at zoom 3.
            followMeLocationSource = new FollowMeLocationSource(this, locationDetectionTimeout + 800, () -> mapOperationHelper.runOrScheduleOperation(() -> {
                Utils.showToast(getApplicationContext(),
                        R.string.failed_to_detect_location_simple);
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.828365, -98.579501), 3f));
            }, map));

            oneTimeLocationChangeListener = new OneTimeLocationChangeListener();
        }
        // PickTemporaryAddress shares from its own button; other modes label the save button Save,
        // or Next when the home-address screen follows.
        if (mode == Mode.PickTemporaryAddress) {
            findViewById(R.id.btn_share_location).setOnClickListener(view -> nextScreen());
        } else {
            if (!mode.isHomeAddressConfiguration()) {
                btnSave.setText((R.string.btn_save));
            } else {
                btnSave.setText((R.string.btn_next));
            }
        }
    }

    private ScreenGroup getScreenGroup() {
        return (ScreenGroup) getParent();
    }

    /**
     * Inside a ScreenGroup the parent removes this screen; when run standalone, the activity
     * simply finishes.
     */
    private void finishActivity() {
        ScreenGroup parentActivity = getParentActivity();
        if (parentActivity == null) {
            finish();
        } else {
            parentActivity.destroyActivity();
        }
    }

    /**
     * Cancel closes the screen through destroyActivity, and Save runs the mode-specific flow in
     * nextScreen.
     */
    private void initListeners() {
        btnCancel.setOnClickListener(new DoubleClickProtectionOnClickListener() {
            @Override
            public void doClickAction(View v) {
                destroyActivity();
            }
        });

        btnSave.setOnClickListener(new DoubleClickProtectionOnClickListener() {
            @Override
            public void doClickAction(View v) {
                nextScreen();
            }
        });
    }

    /**
     * For AddSmartLocation, when the resource flag is on, the save is refused unless a filtered
     * fix exists and the map centre lies closer to it than the configured yard limit. For example,
     * with a limit of about 91 m, a centre 120 m away shows the dialog while one 50 m away
     * continues. Since no later branch names AddSmartLocation, it then takes the final else
     * branch.
     */
    private void nextScreen() {
        if (mode == Mode.AddSmartLocation) {
            LatLng centerPoint = getCenterPoint();
            if (centerPoint == null) {
                return;
            }
            Location lastLocation = smartFollowMyLocationSource.getLastLocation();
            int maxDistanceYards = getResources().getInteger(R.integer.smart_location_max_distance_from_current_loc_in_yards);
            if (getResources().getBoolean(R.bool.should_analyze_smart_location_close_condition)) {
                if (lastLocation == null || lastLocation.distanceTo(Utils.toLocation(centerPoint)) >= Utils.yardsToMeters(maxDistanceYards)) {
                    Utils.createAlertDialogBuilder(this).setMessage(R.string.distance_should_be_closer_than)
                            .setPositiveButton(R.string.btn_ok, null)
                            .show();
                    return;
                }
            }
        }
        // Taken as a snapshot; it is null while a lookup is pending or after a failed lookup.
        AppAddress address = this.lastDetectedAddress;
        if (mode == Mode.PickTemporaryAddress) {
            // Sends an SMS with the street line or the full address plus a map link.
            shareMyLocation(address, (builder, address1) -> Utils.appendStreetOrFullAddress(address1, builder, false), this);
        } else if (isForPush()) {
            // Geocodes the centre and loads its jurisdictions in the background; the result is
            // returned to the caller as the "result" extra.
            LatLng centerPoint = getCenterPoint();
            if (centerPoint != null) {
                new LoadJurisdictionsTask(centerPoint, this).execute();
            }
        } else if (mode == Mode.LocationSelectionForAlertNewArea) {
            // Returns only the coordinates, with no geocoding, as an AppAddress whose third
            // constructor argument is null.
            LatLng centerPoint = getCenterPoint();
            if (centerPoint != null) {
                setResult(RESULT_OK, new Intent().putExtra("result", new AppAddress(centerPoint.latitude, centerPoint.longitude, null)));
                finish();

            }
        } else if (isRetraceLocationMode()) {
            // Asks for a reference name, prefilled from the detected address when one is known.
            LatLng centerPoint = getCenterPoint();
            if (centerPoint != null) {
                addRetraceLocation(centerPoint, lastDetectedAddress);
            }
        } else {
            // Home-address and similar modes use the cached address when present; otherwise
            // LoadAddressTask geocodes the centre and then calls onMapAddressResolved itself.
            if (address != null) {
                onMapAddressResolved(address);
            } else {
                LatLng centerPoint = getCenterPoint();
                if (centerPoint != null) {

                    LoadAddressTask loadTask = new LoadAddressTask(Utils.toLocation(centerPoint), this);
                    loadTask.execute();

                }
            }
        }
    }

    private boolean isForPush() {
        return mode == Mode.LocationSelectionForPush;
    }

    /**
     * Static so that other screens can share an address with their own formatting. A null address
     * only shows a toast. Otherwise the message is a fixed header line, the text from the
     * appender, a newline and a map link, and it is handed to Utils.startSms.
     */
    public static void shareMyLocation(AppAddress address, AddressTextAppender addressTextAppender, Context context) {
        if (address == null) {
            Utils.showToast(context, R.string.address_not_detected);
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("Sharing my location\n");
            addressTextAppender.append(sb, address);
            sb.append("\n").append(googleMapLink(address.getLocation()));
            Utils.startSms(sb.toString(), context);
        }
    }

    /**
     * Builds a query parameter q of latitude and longitude, each rounded to 5 decimals, for
     * example 40.7127753 and -74.0059728 become 40.71278,-74.00597.
     */
    private static String googleMapLink(Location location) {
        return HttpUtil.buildRequestUrl("https://www.google.com/maps", ImmutableMap.<String, String>builder()
                .put("q", Utils.round(location.getLatitude(), 5) + "," + Utils.round(location.getLongitude(), 5))
                .build());
    }

    /**
     * On Done, the stored list is copied into a mutable ArrayList, the new named point is appended
     * and the whole list is saved back before the screen closes. The negative button only
     * dismisses the dialog, leaving the map open.
     */
    private void addRetraceLocation(LatLng centerPoint, AppAddress address) {
        View promptsView = LayoutInflater.from(this).inflate(R.layout.edit_text_prompt, null);

        EditText nameInput = (EditText) promptsView
                .findViewById(R.id.editTextDialogUserInput);
        if (address != null) {
            nameInput.setText(address.getAddressLine1());
        }
        Utils.createAlertDialogBuilder(this).setTitle(R.string.reference_name).setView(promptsView)
                .setPositiveButton(R.string.btn_done,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                String name = nameInput.getText().toString();
                                AppAddress newAddress = new AppAddress(Utils.toLocation(centerPoint));
                                newAddress.setName(name);
                                List<AppAddress> addresses = new ArrayList<>(Datasource.loadRetraceLocations(ChangeLocationActivity.this));
                                addresses.add(newAddress);
                                Datasource.saveRetraceLocations(addresses, ChangeLocationActivity.this);
                                destroyActivity();
                            }
                        })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    private boolean isRetraceLocationMode() {
        return mode == Mode.AddRetraceLocation;
    }

    /**
     * Returns null before the map is ready, and every caller treats null as a reason to do
     * nothing.
     */
    private LatLng getCenterPoint() {
        if (map == null) {
            return null;
        }
        CameraPosition cameraPosition = map.getCameraPosition();
        return cameraPosition.target;
    }

    /**
     * Acts only when embedded in a ScreenGroup. Modes without home configuration just close the
     * screen. Home-configuration modes also need a main activity: they close this screen, store
     * the address as the selected map address, attach the WiFi identifier and open the
     * edit-home-address screen in the mode's editHomeAddressMode.
     */
    private void onMapAddressResolved(AppAddress address) {
        ScreenGroup parent = getScreenGroup();
        if (parent != null) {
            if (!mode.isHomeAddressConfiguration()) {
                parent.destroyActivity();
            } else {
                if (parent.getMainActivity() != null) {
                    parent.destroyActivity();
                    Datasource.saveSelectedMapAddress(address, this);
                    address.setWifiIdentifier(wifiIdentifier);
                    parent.addScreen(AttachedActivity.EditHomeAddressScreen, EditHomeAddressActivity.createLaunchAddressBundle(mode.editHomeAddressMode, address));
                }
            }
        }
    }

    /**
     * Used by the old path; both callers pass true, so the follow source stops supplying fixes
     * once the map has been centred.
     */
    private void onFoundLocation(Location location, boolean shouldUnregisterLocationUpdates) {
        centerOnLocation(location);
        if (mode.isHomeAddressConfiguration()) {
            showInfoPopup();

        }
        if (shouldUnregisterLocationUpdates) {
            followMeLocationSource.deactivate();
        }
    }

    /**
     * Keeps at most one hint dialog open; it is reset to null when the dialog is confirmed or
     * cancelled.
     */
    private AlertDialog pinPointPopup = null;
    /**
     * True while the location-disabled dialog is showing, so onResume does not open a second one.
     */
    private boolean locationPopupShown;

    /**
     * Any earlier hint is dismissed first. Push and alert-area selection show no hint, so on the
     * new path only AddSmartLocation gets one, with the smart-location text; home modes get the
     * home-address text.
     */
    private void showInfoPopup() {
        if (pinPointPopup != null) {
            pinPointPopup.dismiss();
        }
        if (!isForPush() && mode != Mode.LocationSelectionForAlertNewArea) {
            int text = mode == Mode.AddSmartLocation? R.string.smart_location_map_hint : R.string.home_address_map_hint;
            pinPointPopup = new AlertDialog.Builder(getParentOrThisActivity())
                    .setMessage(text)
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pinPointPopup = null;
                        }
                    })
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pinPointPopup = null;
                        }
                    }).create();
            pinPointPopup.show();
        }
    }

    /**
     * Set and cleared by pointerDown and pointerUp.
     */
    private boolean mapTouched;
    /**
     * Set on the first accepted new-path fix so that later fixes do not re-centre the camera or
     * re-open the hint.
     */
    private boolean firstLocationFound = false;

    private Handler waitABitHandler = new Handler();

    /**
     * Each fix is stored and a message is posted 300 ms later. The handler reads the field rather
     * than a captured value, so a fix arriving inside that window replaces the one that gets used.
     */
    private class OneTimeLocationChangeListener implements GoogleMap.OnMyLocationChangeListener {
        @Override
        public void onMyLocationChange(Location location) {
            lastDetectedLocation = location;
            waitABitHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finFindLocHandler.sendEmptyMessage(1);
                }
            }, 300);
        }
    }

    /**
     * Setting locationDetected silences the timeout warning; the progress view is hidden and the
     * map is centred on the last stored fix.
     */
    private Handler finFindLocHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            locationDetected = true;
            hidePD();
            onFoundLocation(lastDetectedLocation, true);
        }
    };


    /**
     * In test mode the test location is used at once. Otherwise a progress view is shown and,
     * after the timeout, a warning toast appears only if no fix has arrived and the activity is
     * still alive; detection keeps running after that. The listener and source are wired to the
     * map when it becomes available.
     */
    private void startFindingCurrLoc() {
        if (Utils.isLocationTestMode()) {
            onFoundLocation(Utils.testLocation(), true);
        } else {
            showProgressView(getString(R.string.pd_find_curr_position));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isDestroyed() && !isFinishing()) {
                        if (!locationDetected) {
                            Utils.showToast(getApplicationContext(),
                                    R.string.location_detection_warning);
                        }
                    }
                }
            }, locationDetectionTimeout);
            mapOperationHelper.runOrScheduleOperation(new Runnable() {
                public void run() {
                    map.setOnMyLocationChangeListener(oneTimeLocationChangeListener);
                    map.setLocationSource(followMeLocationSource);
                    map.setMyLocationEnabled(true);
                }
            }, map);
        }
    }

    /**
     * Looks for the map's my-location button by the content description "My Location" and, if it
     * sits in a RelativeLayout, moves it to the bottom-left after the next layout pass. The left
     * margin takes the old right margin and the bottom margin is the old top margin plus the
     * button height; for example, top 30, right 20 and height 40 give left 20 and bottom 70.
     */
    private void initializeResetButtonLocation() {
        View view = UiUtils.findViewByContentDesc(mapFrag.getView(), "My Location");
        if (view != null) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if ((layoutParams != null) && (layoutParams instanceof RelativeLayout.LayoutParams)) {
                final View v = view;
                view.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The listener removes itself, so the button is repositioned once
                                // for each call.
                                v.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                                RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                                RelativeLayout.LayoutParams newLayoutParams = new RelativeLayout.LayoutParams(rlParams.width, rlParams.height);
                                newLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                                newLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                                newLayoutParams.setMargins(rlParams.rightMargin, 0, 0, rlParams.topMargin + v.getHeight());
                                v.setLayoutParams(newLayoutParams);
                            }
                        });
            }
        }
    }

    /**
     * Read by the delayed warning in startFindingCurrLoc and set by finFindLocHandler.
     */
    private boolean locationDetected;
    private Location lastDetectedLocation;


    private void showProgressView(String message) {
        progressTextView.setText(message);
        getProgressView().setVisibility(View.VISIBLE);
    }

    private void hidePD() {
        getProgressView().setVisibility(View.GONE);

    }

    /**
     * In the background, the centre is geocoded and API endpoints are loaded for that address; a
     * null list or one without jurisdictions becomes NoJurisdictionException. Every failure is
     * wrapped in a TaskResult so that onPostExecute can choose its message on the UI thread.
     */
    private class LoadJurisdictionsTask extends AsyncTask<Void, Void, TaskResult<LoadJurisdictionsResult>> {

        private Context context;

        protected LoadJurisdictionsTask(LatLng geoPoint, Context context) {
            this.geoPoint = geoPoint;
            this.context = context;
        }

        private LatLng geoPoint;

        @Override
        protected void onPreExecute() {
            showProgressView(getString(R.string.pd_loading_address));
        }

        @Override
        protected TaskResult<LoadJurisdictionsResult> doInBackground(Void... params) {
            try {
                AppAddress address = resolveAddress();
                // The 12000 is passed through to ServicesListLoader as given.
                ApiEndPointList apiEndPointList = ServicesListLoader.loadApiEndPointForLocation(address, 12000, context);
                if (apiEndPointList == null || !apiEndPointList.hasJurisdictions()) {
                    throw new NoJurisdictionException();
                } else {
                    return new TaskResult<>(new LoadJurisdictionsResult(apiEndPointList, address));
                }
            } catch (Exception e) {
                return new TaskResult<>(e);
            }
        }

        /**
         * Wraps any geocoding failure as AddressLoadException so onPostExecute can tell it apart
         * from endpoint failures.
         */
        private AppAddress resolveAddress() throws AddressLoadException {
            try {
                return Utils.loadAddress(geoPoint, ChangeLocationActivity.this.getApplicationContext());
            } catch (Exception e) {
                throw new AddressLoadException(e);
            }
        }


        @Override
        protected void onPostExecute(TaskResult<LoadJurisdictionsResult> taskResult) {
            // Results arriving after the activity is finishing or destroyed are dropped, since the
            // views and the result intent no longer matter.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            hidePD();
            if (taskResult.isSuccess()) {
                Intent intent = new Intent();
                intent.putExtra("result", taskResult.getResult());
                setResult(RESULT_OK, intent);
                finish();
            } else {
                try {
                    // Rethrowing the stored exception lets the catch clauses map its type to a
                    // toast; the specific types are caught before Throwable.
                    throw taskResult.getException();
                } catch (AddressLoadException e) {
                    Utils.showToast(context, R.string.failed_to_load_address);
                } catch (NoJurisdictionException e) {
                    Utils.showToast(context, R.string.area_not_supported_pothole);
                } catch (Throwable e) {
                    Utils.showToast(context, R.string.failed_to_load_jurisdictions);
                }
            }
        }
    }

    /**
     * Used by the save flow when no cached address exists. It holds the activity in a field, shows
     * a progress view while running and passes a successful address to onMapAddressResolved; a
     * failure or a null address is logged and reported with a toast.
     */
    private static class LoadAddressTask extends AddressDetectionTask {


        private ChangeLocationActivity activity;

        private LoadAddressTask(Location location, ChangeLocationActivity activity) {
            super(location, activity, (Help911Application) activity.getApplication());
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            activity.showProgressView(activity.getString(R.string.pd_loading_address));
        }

        @Override
        protected void onPostExecute(AddressResult addressResult) {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            activity.hidePD();
            if (!isCancelled()) {
                if (addressResult.getException() != null || addressResult.getAppAddress() == null) {
                    Log.e("GEOCODING", "Geocoding failed", addressResult.getException());
                    Utils.showRegularToast(activity, R.string.failed_to_geocode_address);
                } else {
                    activity.onMapAddressResolved(addressResult.getAppAddress());

                }
            }

        }
    }

    /**
     * Runs on every camera rest to refresh the text under the centre. The result is stored even
     * when the activity is finishing, and a failed lookup stores null, which makes nextScreen
     * geocode again instead.
     */
    private class LoadAddressForMarkerTask extends AddressDetectionTask {

        LoadAddressForMarkerTask(Location location, ChangeLocationActivity activity) {
            super(location, activity, (Help911Application) activity.getApplication());
            this.activity = activity;
        }

        private ChangeLocationActivity activity;

        @Override
        protected void onPostExecute(AddressResult addressResult) {
            lastDetectedAddress = addressResult.getAppAddress();
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            if (!isCancelled()) {
                if (addressResult.getException() != null || addressResult.getAppAddress() == null) {
                    // Home-configuration modes keep their fixed hint rather than an error message.
                    if (!mode.isHomeAddressConfiguration()) {
                        addressText.setText(R.string.failed_to_load_address);
                    }
                } else {
                    StringBuilder sb = new StringBuilder();
                    Utils.appendStreetOrFullAddress(addressResult.getAppAddress(), sb, false);
                    activity.addressText.setText(sb);
                }
            }
        }
    }

    /**
     * Marks the camera as moving so that updateAddressOnMap waits for the next idle event.
     */
    private final GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener = new GoogleMap.OnCameraMoveStartedListener() {

        @Override
        public void onCameraMoveStarted(int i) {
            cameraIdle = false;
        }
    };

    /**
     * Marks the camera as settled and tries a lookup; mapTouched can still block it while a finger
     * is down.
     */
    private final GoogleMap.OnCameraIdleListener cameraIdleListener = new GoogleMap.OnCameraIdleListener() {

        @Override
        public void onCameraIdle() {
            cameraIdle = true;
            updateAddressOnMap();
        }
    };

    /**
     * Cleared by resolveAddress and set by LoadAddressForMarkerTask.
     */
    private AppAddress lastDetectedAddress;
    /**
     * Initialised with the field declarations, so it already exists when onCreate uses it before
     * the map arrives.
     */
    private MapOperationHelper mapOperationHelper = new MapOperationHelper(this);

    /**
     * A cached address within 2 m of the new centre is kept, so a 1.5 m nudge needs no new lookup
     * while a 3 m move starts one. Because resolveAddress clears the cache, a rest during a
     * pending lookup starts another request that cancels the pending one.
     */
    private void updateAddressOnMap() {
        if (mapTouched || !cameraIdle) {
            return;
        }
        // calculating address
        mapOperationHelper.runOrScheduleOperation(() -> {
            AppAddress lastAddress = lastDetectedAddress;
            LatLng centerPoint = getCenterPoint();
            if (centerPoint != null) {
                if (lastAddress != null) {
                    Location location = lastAddress.getLocation();
                    if (location != null && location.distanceTo(Utils.toLocation(centerPoint)) < 2) {

                        return;
                    }
                }
                resolveAddress(centerPoint);
            }
        }, map);
    }

    /**
     * Set from the intent or the saved state in onCreate and attached to the address passed to the
     * edit-home-address screen.
     */
    private WifiIdentifier wifiIdentifier;

    /**
     * After authentication succeeds, builds the mode and WiFi bundle and, through the
     * launchEditHomeAddress gate, adds this screen to the caller's parent ScreenGroup. A cleared
     * authentication returns to the main screen, and a cancelled one does nothing.
     */
    public static void startEditHomeAddress(final BaseActivity baseActivity, final Mode mode, final WifiIdentifier wifiIdentifier) {
        Utils.authenticate(new Utils.AuthenticationCallback() {
            @Override
            public void onSuccess() {
                Bundle bundle = new Bundle();
                bundle.putInt(MODE, mode.ordinal());
                if (wifiIdentifier != null) {
                    bundle.putSerializable(WIFI, wifiIdentifier);
                }
                launchEditHomeAddress(() -> {
                    baseActivity.getParentActivity().addScreen(AttachedActivity.ChangeLocation, bundle);
                }, baseActivity, mode);
            }

            @Override
            public void onCleared() {
                baseActivity.goToMainScreen();
            }

            @Override
            public void onCancel() {
                // ignore
            }
        }, baseActivity);
    }

    /**
     * AddSmartLocation proceeds straight away. For other modes, an existing home address is shown
     * in a confirmation dialog, and the runnable runs only on Edit; with no stored home address it
     * runs at once.
     */
    public static void launchEditHomeAddress(final Runnable runnable, Activity context, Mode mode) {
        if (mode == Mode.AddSmartLocation) {
            runnable.run();
            return;
        }
        AppAddress existingHomeAddress = Datasource.loadHomeAddress(context);
        if (existingHomeAddress == null) {
            runnable.run();
        } else {
            Utils.createAlertDialogBuilder(context).setMessage(
                    context.getString(R.string.home_address_available, Utils.getAddressString(existingHomeAddress, false)))
                    .setNegativeButton(R.string.btn_cancel, null)
                    .setPositiveButton(R.string.btn_edit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            runnable.run();
                        }
                    })
                    .show();
        }
    }

    /**
     * Returns the progress container found in onCreate, which showProgressView and hidePD toggle.
     */
    protected View getProgressView() {
        return progressView;
    }
    private View progressView;

    protected TextView getProgressTextView() {
        return progressTextView;
    }

    /**
     * The message label inside the progress container, set by showProgressView.
     */
    private TextView progressTextView;

}

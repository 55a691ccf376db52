/*
 * Shows traffic and alert markers on a map for one or more jurisdictions (API endpoints). onCreate
 * builds a serializable State from the intent or the stored push-alert settings, or restores it
 * from the saved bundle, while the map itself arrives later in onMapReady. Location updates run
 * between onResume and onPause, and only the first fix reaching onLocationChanged drives the
 * screen: it centers the map, then either asks for a jurisdiction or loads the preselected ones.
 * selectJurisdictions fetches alerts missing from State's cache through
 * LoadAlertsForApiEndPointsTask, which fills the cache off the main thread and then calls
 * showMarkersForApiEndPoints or handleAlertLoadError.
 */
package com.jalvaren.help911.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.jalvaren.help911.Help911Application;
import com.jalvaren.help911.alerts.ApiEndPointList;
import com.jalvaren.help911.alerts.PushAlertSettingsStateV2;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.model.ApiEndPoint;
import com.jalvaren.help911.model.CityService;
import com.jalvaren.help911.util.AlertListLoader;
import com.jalvaren.help911.util.CollectionUtilites;
import com.jalvaren.help911.util.CompositeLocationListener;
import com.jalvaren.help911.util.MapOperationHelper;
import com.jalvaren.help911.util.MarkerBuilder;
import com.jalvaren.help911.util.ObjectWrapper;
import com.jalvaren.help911.util.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class AlertsMapActivity extends BasicMapActivity implements LocationSource.OnLocationChangedListener {
    public static final int ZOOM_FACTOR = 12;
    private static final long LOCATION_UPDATE_PERIOD = 1000;
    private static final String BUNDLE_KEY_STATE = "key_state";
    private TextView addressText;
    private MapOperationHelper mapOperationHelper = new MapOperationHelper(this);
    private FollowMyLocationSource followMyLocationSource = new FollowMyLocationSource.Builder(this).build();
    /**
     * Each fix goes to both the map's location source and this activity's onLocationChanged.
     */
    private PickAndShowBestLocationHelper pickAndShowBestLocationHelper =
            new PickAndShowBestLocationHelper(new CompositeLocationListener(Arrays.asList(followMyLocationSource, this)), new Handler(), this).useOldLocation(true, 30000);
    private GoogleMap map;
    private State state;
    /**
     * Set after the first marker display so centerInCurrentLocation runs only once.
     */
    private boolean locationCentered = false;
    /**
     * Guards onLocationChanged so only the first fix centers the map and starts selection or
     * loading.
     */
    private boolean locationFound = false;
    private MarkerBuilder markerBuilder;

    @Override
    protected MapOperationHelper getMapOperationHelper() {
        return mapOperationHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.traffic_screen);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // With no map the dialog is shown and none of the map setup below runs.
                if (googleMap == null) {
                    showMapNotAvailableDialog();
                    return;
                }
                map = googleMap;
                // markerBuilder is built in onCreate from the map field, which only gets its value
                // here, so the map is handed over explicitly.
                markerBuilder.setMap(googleMap);
                mapOperationHelper.mapEnabled();
                map.setTrafficEnabled(true);
                map.setMyLocationEnabled(true);
                map.getUiSettings().setMyLocationButtonEnabled(true);
                // The map's my-location layer is fed by followMyLocationSource, which receives the
                // same fixes as this activity.
                map.setLocationSource(followMyLocationSource);
            }
        });

        // On a fresh start the endpoint list comes from the intent, falling back to the endpoints
        // in the saved push-alert settings when the extra is missing or empty. After recreation
        // the whole State, including cached alerts, comes back from the bundle.
        if (savedInstanceState == null) {
            PushAlertSettingsStateV2 pushAlertSettingsState = Datasource.getPushAlertSettingsState(this);
            ApiEndPointList apiEndPointList = (ApiEndPointList) getIntent().getSerializableExtra("api_endpoint_list");
            // When true, State selects every endpoint up front, so no selection dialog appears.
            boolean preselect = getIntent().getBooleanExtra("api_endpoint_list_preselected", false);
            if (apiEndPointList == null || apiEndPointList.isEmpty()) {
                apiEndPointList = new ApiEndPointList(pushAlertSettingsState.getApiEndPoints(), ApiEndPointList.VERSION_3);
            }
            state = new State(apiEndPointList, preselect);
        } else {
            state = (State) savedInstanceState.getSerializable(BUNDLE_KEY_STATE);
        }
        markerBuilder = new MarkerBuilder(map, this, mapOperationHelper);

        addressText = (TextView) findViewById(R.id.address_text);
        View backBtn = findViewById(R.id.btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showJurisdictionSelectionDialog() {
        // Anonymous listeners can only capture final references, so the chosen index and the OK
        // button (which exists only after show) travel through wrappers.
        final ObjectWrapper<Integer> selectedIndexWrapper = new ObjectWrapper<>();
        final ObjectWrapper<View> positiveButtonView = new ObjectWrapper<>();
        AlertDialog dialog = Utils.createAlertDialogBuilder(this)
                .setTitle(R.string.select_jurisdictions)
                .setSingleChoiceItems(state.apiEndPointTitles, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedIndexWrapper.setObject(which);
                        positiveButtonView.getObject().setEnabled(true);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling before any jurisdiction was ever chosen leaves the screen,
                        // since there is nothing to show.
                        if (state.shouldSelectJurisdiction()) {
                            finish();
                        }
                    }
                })
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The set holds the one picked index; forceLoad false lets
                        // selectJurisdictions skip loading when that index is already selected and
                        // the last load succeeded.
                        Set<Integer> selectedItemIndexes = new HashSet<>();
                        selectedItemIndexes.add(selectedIndexWrapper.getObject());
                        selectJurisdictions(selectedItemIndexes, false);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (state.shouldSelectJurisdiction()) {
                            finish();
                        }
                    }
                })
                .create();
        dialog.show();
        // The OK button stays disabled until a jurisdiction is picked
        View positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButtonView.setObject(positiveButton);
        positiveButtonView.getObject().setEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        pickAndShowBestLocationHelper.schedule(10, LOCATION_UPDATE_PERIOD);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pickAndShowBestLocationHelper.stop();
    }

    /**
     * Shows the chosen titles, then loads or displays alerts. Titles pass through a TreeSet, so
     * they come out sorted and deduplicated: index 2 titled "B" and index 0 titled "A" give "A,
     * B".
     */
    private void selectJurisdictions(Set<Integer> selectedItemIndexes, boolean forceLoad) {
        if (CollectionUtilites.isEmpty(selectedItemIndexes)) {
            addressText.setVisibility(View.GONE);
            return;
        }
        Set<String> jurisdictionTitles = new TreeSet<>();
        for (Integer itemIndex : selectedItemIndexes) {
            jurisdictionTitles.add(state.apiEndPointTitles[itemIndex]);
        }
        addressText.setText(StringUtils.join(jurisdictionTitles, ", "));
        addressText.setVisibility(View.VISIBLE);

        // Stops when nothing changed and the last load succeeded. With forceLoad true, the
        // short-circuit skips state.selectJurisdictions, so State's selection is not updated;
        // onLocationChanged therefore passes State's own index set.
        if (!forceLoad && !state.selectJurisdictions(selectedItemIndexes) && !state.failed) {
            return;
        }
        // Only indexes without cached alerts are fetched; the task then shows markers for the
        // whole current selection, cached ones included.
        Set<Integer> toLoadIndexes = new HashSet<>();
        for (Integer index : selectedItemIndexes) {
            if (!state.jurisdictionToAlertsMap.containsKey(index)) {
                toLoadIndexes.add(index);
            }
        }
        if (toLoadIndexes.isEmpty()) {
            showMarkersForApiEndPoints(selectedItemIndexes);
        } else {
            new LoadAlertsForApiEndPointsTask(toLoadIndexes, this).execute();
        }
    }

    /**
     * failed stays true until a later load succeeds, which lets selectJurisdictions retry even
     * when the selection is unchanged.
     */
    private void handleAlertLoadError(Exception e) {
        boolean handled = Utils.handleGeneralException(this, e, -1);
        if (!handled) {
            Utils.showToastAtCenter(this, R.string.failed_to_load_alert_data);
        }
        state.failed = true;
    }


    private void showMarkersForApiEndPoints(Set<Integer> selectedItemIndexes) {
        List<CityService> serviceList = state.getServices(selectedItemIndexes);
        // The notice is informational; markers are still built from the possibly empty list
        // afterwards.
        if (serviceList == null || serviceList.isEmpty()) {
            Utils.createAlertDialogBuilder(this)
                    .setMessage(R.string.no_alerts_found)
                    .setPositiveButton(R.string.btn_ok, null)
                    .show();
        }
        markerBuilder.buildMarkers(serviceList, state.getCurrentLocation(), null);
        if (!locationCentered) {
            markerBuilder.centerInCurrentLocation();
            locationCentered = true;
        }
    }

    @Override
    public GoogleMap getMap() {
        return map;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State is Serializable, so the selection, failure flag and cached alerts survive
        // recreation and are read back in onCreate.
        outState.putSerializable(BUNDLE_KEY_STATE, state);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix stops the periodic helper; onResume schedules it again.
        pickAndShowBestLocationHelper.stop();
        if (this.locationFound) {
            return;
        }
        this.locationFound = true;
        super.centerOnLocation(location, ZOOM_FACTOR);
        // With nothing selected yet, the dialog is shown and, if the endpoint list carries an app
        // address, the camera moves from the device fix to that address.
        if (state.shouldSelectJurisdiction()) {
            showJurisdictionSelectionDialog();
            if (state.apiEndPointList != null && state.apiEndPointList.getAppAddress() != null) {
                centerOnLocation(Utils.toLocation(state.getCurrentLocation()), ZOOM_FACTOR);
            }
        } else {
            // Preselected jurisdictions load with forceLoad because State already holds them, so
            // its selectJurisdictions would report no change and nothing would load.
            if (state.apiEndPointList != null && state.apiEndPointList.getAppAddress() != null) {
                centerOnLocation(state.apiEndPointList.getAppAddress().toLocation(), ZOOM_FACTOR);
                selectJurisdictions(state.selectedJurisdictionIndexes, true);
            } else if (state.apiEndPointList != null) {
                selectJurisdictions(state.selectedJurisdictionIndexes, true);
            }
        }
        // map is assigned only in onMapReady and may still be null here, so the info-window
        // listener is set through the helper along with the current map value.
        mapOperationHelper.runOrScheduleOperation(new Runnable() {
            @Override
            public void run() {
                map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // Markers map back to the CityService they were built from; markers with
                        // no entry are ignored.
                        CityService marked = (CityService) markerBuilder.getMarkerToRequestMap().get(marker);
                        if (marked != null) {
                            Intent intent = AlertRequestViewActivity.createLaunchIntent(marked, AlertsMapActivity.this);
                            startActivity(intent);
                        }
                    }
                });
            }
        }, this.map);
    }

    /**
     * Screen state kept across recreation. The selection is held both as ApiEndPoint objects and
     * as indexes into apiEndPointTitles and apiEndPointList; jurisdictionToAlertsMap caches loaded
     * alerts by the same index, and failed marks the last load as unsuccessful.
     */
    public static class State implements Serializable {
        public boolean failed;
        private Set<ApiEndPoint> selectedJurisdictions = new HashSet<>();
        private Set<Integer> selectedJurisdictionIndexes = new HashSet<>();
        private HashMap<Integer, List<CityService>> jurisdictionToAlertsMap = new HashMap<>();
        private ApiEndPointList apiEndPointList;
        private String[] apiEndPointTitles;

        public State(ApiEndPointList apiEndPointList, boolean preselect) {
            this.apiEndPointList = apiEndPointList;
            if (apiEndPointList != null) {
                List<ApiEndPoint> apiEndPoints = apiEndPointList.getApiEndPoints();
                // With three endpoints and preselect false, nothing is selected and the dialog
                // will be shown. With a single endpoint it is selected, index 0 is recorded, and
                // loading starts on the first fix.
                if (preselect || apiEndPoints.size() == 1) {
                    selectedJurisdictions.addAll(apiEndPoints);
                }
                int index = 0;
                this.apiEndPointTitles = new String[apiEndPoints.size()];
                for (ApiEndPoint endPoint : apiEndPoints) {
                    // Indexes follow list order, and membership relies on ApiEndPoint's equals and
                    // hashCode.
                    if (selectedJurisdictions.contains(endPoint)) {
                        this.selectedJurisdictionIndexes.add(index);
                    }
                    // Null titles become empty strings, so the dialog list and the joined address
                    // text never hold null.
                    String title = StringUtils.defaultString(endPoint.getTitle());
                    apiEndPointTitles[index] = title;
                    index++;
                }
            }
        }

        /**
         * True only when an endpoint list exists but nothing is selected; a null list never asks.
         */
        public boolean shouldSelectJurisdiction() {
            return apiEndPointList != null && selectedJurisdictions.isEmpty();
        }

        /**
         * One flag per title: selected {1} with three titles gives [false, true, false].
         */
        public boolean[] getCheckedItems() {
            boolean[] checkedItems = new boolean[apiEndPointTitles.length];
            for (int i = 0; i < apiEndPointTitles.length; i++) {
                checkedItems[i] = selectedJurisdictionIndexes.contains(i);
            }
            return checkedItems;
        }

        /**
         * Returns whether the selection changed; containsAll plus equal size means the two sets
         * are equal. The caller's set is kept by reference, and the endpoint set is rebuilt from
         * it.
         */
        public boolean selectJurisdictions(Set<Integer> selectedIndexes) {
            if (selectedIndexes.containsAll(this.selectedJurisdictionIndexes) &&
                    selectedIndexes.size() == this.selectedJurisdictionIndexes.size()) {
                return false;
            }
            this.selectedJurisdictionIndexes = selectedIndexes;
            selectedJurisdictions.clear();
            for (Integer index : selectedIndexes) {
                selectedJurisdictions.add(apiEndPointList.get(index));
            }
            return true;
        }

        /**
         * Called from the task's background thread. writeObject locks the same State, so
         * serialization does not run in the middle of a put.
         */
        public synchronized void saveServices(Integer apiEndPointIndex, List<CityService> cityServices) {
            jurisdictionToAlertsMap.put(apiEndPointIndex, cityServices);
        }

        private synchronized void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
        }

        /**
         * Returns the list's app address as a LatLng, or null when there is none; apiEndPointList
         * must not be null.
         */
        public LatLng getCurrentLocation() {
            if (apiEndPointList.getAppAddress() != null) {
                return Utils.toLatLng(apiEndPointList.getAppAddress().toLocation());
            }
            return null;
        }

        /**
         * Concatenates cached alerts for the given indexes. Every index must already be cached,
         * since addAll(null) throws NullPointerException.
         */
        public List<CityService> getServices(Set<Integer> selectedItemIndexes) {
            ArrayList<CityService> list = new ArrayList<>(50);
            for (Integer index : selectedItemIndexes) {
                list.addAll(jurisdictionToAlertsMap.get(index));
            }
            return list;
        }

        public boolean hasJurisdictions() {
            return apiEndPointList != null && !apiEndPointList.isEmpty();
        }
    }

    /**
     * Fetches alerts for the given endpoint indexes one URL at a time, storing each result in the
     * activity's State as it arrives.
     */
    private static class LoadAlertsForApiEndPointsTask extends AsyncTask<Void, Void, Exception> {
        private Set<Integer> apiEndPointIndexes;
        private AlertsMapActivity activity;
        private ProgressDialog progressDialog;

        public LoadAlertsForApiEndPointsTask(Set<Integer> apiEndPointIndexes, AlertsMapActivity activity) {
            this.apiEndPointIndexes = apiEndPointIndexes;
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.loading_traffic));
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the task; the loop checks isCancelled before
            // each endpoint.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    LoadAlertsForApiEndPointsTask.this.cancel(true);
                    LoadAlertsForApiEndPointsTask.this.progressDialog.dismiss();
                }
            });
            progressDialog.show();
        }

        @Override
        protected Exception doInBackground(Void... params) {
            String baseUrl = Utils.getBaseReady311Url(activity);
            // Only the last failure is reported; other jurisdictions still get loaded
            Exception exception = null;
            for (Integer endPointIndex : apiEndPointIndexes) {
                try {
                    if (isCancelled()) {
                        return null;
                    }
                    // The jurisdiction is URL-encoded, but "&geo=true" is appended after encoding,
                    // so jurisdiction "abc" gives
                    // /open311/alerts.json?jurisdiction_id=abc&geo=true.
                    String uri = MessageFormat.format("/open311/alerts.json?jurisdiction_id={0}",
                            Utils.encodeUrlParam(activity.state.apiEndPointList.get(endPointIndex).getJurisdiction()) + "&geo=true");
                    String url = baseUrl + uri;
                    List<CityService> services = AlertListLoader.loadAlerts(activity, url, (Help911Application) activity.getApplication());
                    // Saved immediately, so endpoints that succeeded stay cached even if a later
                    // one fails, and a retry fetches only the rest.
                    activity.state.saveServices(endPointIndex, services);
                } catch (Exception e) {
                    exception = e;
                }
            }
            return exception;
        }

        @Override
        protected void onPostExecute(Exception exception) {
            // The dialog belongs to the activity, so it is dismissed only while the activity still
            // exists; a destroyed or cancelled run changes nothing else.
            if (!activity.isDestroyed()) {
                progressDialog.dismiss();
            }
            if (activity.isDestroyed() || isCancelled()) {
                return;
            }
            if (exception != null) {
                activity.handleAlertLoadError(exception);
            } else {
                // Clears the failure flag and shows markers for the whole current selection, not
                // just the indexes this task fetched.
                activity.state.failed = false;
                activity.showMarkersForApiEndPoints(activity.state.selectedJurisdictionIndexes);
            }
        }
    }
}

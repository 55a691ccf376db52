/*
 * Lists alerts for the jurisdiction saved in push-alert settings, running as a screen inside a
 * ScreenGroup host. onCreate binds views, gives the nested GroupingController that jurisdiction's
 * single ApiEndPoint and calls refresh. refresh starts a LoaderTask that fetches alerts off the
 * main thread and stores them in the alerts field. The controller reads that field through
 * getServices to build the grouped list. A tap on a row may send an SMS, open an announcement or
 * alert screen, or open a service that can fall back to a 911 report.
 */
package com.jalvaren.help911.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvaren.help911.Call911Action;
import com.jalvaren.help911.Help911Application;
import com.jalvaren.help911.alerts.JurisdictionWithLocations;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.enums.AttachedActivity;
import com.jalvaren.help911.enums.EmergencyType;
import com.jalvaren.help911.exceptions.ErrorMessageException;
import com.jalvaren.help911.model.ApiEndPoint;
import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.model.CityService;
import com.jalvaren.help911.model.ExtendedRequestMetadata;
import com.jalvaren.help911.model.RequestItem;
import com.jalvaren.help911.protocol.ConnectionTimeoutException;
import com.jalvaren.help911.service.CountryEmergencyInfo;
import com.jalvaren.help911.util.AlertListLoader;
import com.jalvaren.help911.util.RequestGroupAdapter;
import com.jalvaren.help911.util.RequestGroupAdapterExtension;
import com.jalvaren.help911.util.RequestGroupingController;
import com.jalvaren.help911.util.ServiceUtility;
import com.jalvaren.help911.util.Utils;
import com.jalvaren.help911.util.location.LocationUpdatesManager;
import com.jalvaren.help911.util.location.LocationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AlertListActivity extends BaseActivity {

    /**
     * Intent extra holding an AppAddress; when present, report911 uses it as the reported address
     * in ScannedLocation mode.
     */
    public static final String KEY_SCANNED_LOCATION = "sc_loc";
    /**
     * Descriptions past this length are shown truncated in list rows, and a truncated announcement
     * opens its own screen on tap.
     */
    private static final int MAX_DESCRIPTION_LENGTH = 379;

    private TextView headerTitle;
    private EditText searchBox;
    private GroupingController groupingController;
    private ListView listView;
    private View progressContainer;
    private TextView progressText;
    private TextView emptyView;
    /**
     * Set in onDestroy; LoaderTask checks it before loading and again before touching any view.
     */
    private boolean destroyed;
    /**
     * True from the start of a load until LoaderTask.onPostExecute; while set, refresh does not
     * start another load.
     */
    private volatile boolean loading;

    /**
     * Null until the first successful load; on a later failure, null versus non-null picks which
     * empty-view text is shown.
     */
    private List<CityService> alerts;
    private ApiEndPoint selectedApiEndPoint;
    /**
     * The last non-alert message handed to a service, kept across recreation under the
     * "bk_message" key.
     */
    private ExtendedRequestMetadata selectedAlert;

    private final Object lock = new Object();
    /**
     * Set only at the end of initVariables; onResume and onPause check it because onCreate can
     * return before the views are bound.
     */
    private boolean initialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            selectedAlert = (ExtendedRequestMetadata) savedInstanceState.getSerializable("bk_message");
        }

        JurisdictionWithLocations jurisdiction = Datasource.getPushAlertSettingsState(this).jurisdiction();

        // With no jurisdiction there is nothing to list, so the screen leaves before any layout is
        // set.
        if (jurisdiction == null) {
            openMainScreen();
            return;
        }
        selectedApiEndPoint = jurisdiction.getApiEndPoint();

        loading = false;
        destroyed = false;
        setContentView(R.layout.alert_list);
        initVariables();

        findViewById(R.id.right_header_controls).setVisibility(View.GONE);

        findViewById(R.id.btn_back).setOnClickListener(v -> {
            groupingController.moveBack();
        });

        listView.setEmptyView(emptyView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row position is resolved through the controller, since the list may show
                // groups as well as single items.
                RequestItem requestItem = groupingController.getItem(i);
                onAdapterItemClick(requestItem);
            }
        });

        // The controller gets this one endpoint both as the selected endpoint and as the whole
        // endpoint list, plus adapterExtension for truncating descriptions.
        groupingController.initialize(searchBox, listView, getParentActivity(), new String[]{"main"}, Collections.EMPTY_LIST, selectedApiEndPoint, null, Collections.singletonList(selectedApiEndPoint), adapterExtension);

        refresh();
    }

    private void initVariables() {
        headerTitle = findViewById(R.id.header_title);
        searchBox = findViewById(R.id.search_box);
        groupingController = new GroupingController();
        listView = findViewById(R.id.list_view);
        emptyView = findViewById(R.id.empty_view);
        progressContainer = findViewById(R.id.progress_container);
        progressText = progressContainer.findViewById(R.id.progress_text);

        headerTitle.setVisibility(View.VISIBLE);

        initialized = true;
    }

    /**
     * Rows use a plain ViewHolder; processItem rewrites the description only when isTextTruncated
     * reports it longer than MAX_DESCRIPTION_LENGTH, and otherwise keeps what the adapter set.
     */
    private final RequestGroupAdapterExtension<RequestGroupAdapter.ViewHolder> adapterExtension = new RequestGroupAdapterExtension<RequestGroupAdapter.ViewHolder>() {
        @Override
        public RequestGroupAdapter.ViewHolder createRequestViewHolder(View convertView) {
            return new RequestGroupAdapter.ViewHolder();
        }

        @Override
        public void processItem(RequestGroupAdapter.ViewHolder viewHolder, RequestItem requestItem) {
            if (requestItem.isTextTruncated(MAX_DESCRIPTION_LENGTH)) {
                viewHolder.tvDescription.setText(requestItem.getTruncatedText(MAX_DESCRIPTION_LENGTH, AlertListActivity.this), TextView.BufferType.SPANNABLE);
            }
        }
    };

    private void onAdapterItemClick(RequestItem item) {
        // Empty rows, such as the "no alerts found" row built in onServicesEmpty, ignore taps;
        // group rows get no action in this method.
        if (item.isEmpty()) {
            return;
        }

        searchBox.setText("");

        if (!item.isGroup()) {
            try {
                // An SMS target wins over everything else: if sendSmsTo returns false a no-SMS
                // dialog appears, and either way no further action runs.
                if (item.getRequest() != null && StringUtils.isNotBlank(item.getRequest().getSms())) {
                    if (!Utils.sendSmsTo(item.getRequest().getSms(), AlertListActivity.this)) {
                        Utils.showNoSmsDialog(AlertListActivity.this);
                    }
                    return;
                }

                if (item.isAnnouncement() && item.isTextTruncated(MAX_DESCRIPTION_LENGTH)) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("request", item.getRequest());
                    getParentActivity().addScreen(AttachedActivity.ViewAnnouncement, bundle);
                } else {
                    handleItemAction(item.getRequest());
                }
            } catch (Exception e) {
                // Failures while acting on a tap are logged only, so the list stays usable.
                Log.e("MessageList", "Failed to load message", e);
            }
        }
    }

    /**
     * Called by AlertListGroup; back is always consumed here by stepping the grouping controller
     * back one level.
     */
    public boolean handleOnKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            groupingController.moveBack();
            return true;
        }
        return false;
    }

    /**
     * Inside a host group it calls destroyActivity twice on that group; with no host it just
     * finishes.
     */
    private void openMainScreen() {
        final ScreenGroup group = getParentActivity();
        if (group != null) {
            group.destroyActivity();
            group.destroyActivity();
        } else {
            finish();
        }
    }

    private void setScreenTitle(String screenTitle) {
        headerTitle.setText(screenTitle);
    }

    /**
     * Posting through a Handler defers the work to a later main-thread turn, after the current
     * click handling. The keyboard is hidden first. Alerts open the AlertView screen. Other
     * messages are offered to ServiceUtility.openService; its callback reports 911 to the
     * message's phone when that phone is not blank.
     */
    private void handleItemAction(final ExtendedRequestMetadata message) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                View focusedView = getCurrentFocus();
                if (focusedView != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                if (message.isAlert()) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("bk_message", message);
                    getParentActivity().addScreen(AttachedActivity.AlertView, bundle);
                } else {
                    selectedAlert = message;

                    if (!ServiceUtility.openService(message.getName(), message.getEmail(), message.getLink(), message.getPhone(), getParentActivity(), null, () -> {
                        if (Utils.isNotBlank(message.getPhone())) {
                            report911(message.getPhone());
                        }
                    }) && message.getCityService() != null) {
                        final Intent intent = AlertRequestViewActivity.createLaunchIntent(message.getCityService(), AlertListActivity.this);
                        startActivity(intent);
                    }

                }
            }
        });
    }

    /**
     * Chooses the address in this order: the scanned-location extra (ScannedLocation), then
     * LocationUtils.resolveSmartLocation (SmartLocation), then the last stored Location
     * (NotAtHome). If all three are missing, no report is sent.
     */
    private void report911(String phone) {
        AppAddress reportedAddress = (AppAddress) getIntent().getSerializableExtra(KEY_SCANNED_LOCATION);
        HomeModeActions.Mode mode;

        if (reportedAddress != null) {
            mode = HomeModeActions.Mode.ScannedLocation;
        } else {
            reportedAddress = LocationUtils.resolveSmartLocation(this);
            if (reportedAddress != null) {
                mode = HomeModeActions.Mode.SmartLocation;
            } else {
                final Location location = Datasource.loadLastLocation(this);
                if (location != null) {
                    reportedAddress = new AppAddress(location);
                    mode = HomeModeActions.Mode.NotAtHome;
                } else {
                    mode = null;
                    reportedAddress = null;
                }
            }
        }

        final AppAddress address = reportedAddress;
        if (address != null) {
            final CountryEmergencyInfo emergencyInfo = Datasource.getCountryEmergencyInfoOrDefault(this);
            // Country info that reports SMS makes this a Text emergency; missing info or any other
            // case means Dispatch.
            final EmergencyType emergencyType = (emergencyInfo != null && emergencyInfo.isSms()) ? EmergencyType.Text : EmergencyType.Dispatch;
            final HomeModeActions.Mode finalMode = mode;

            // The provider passes no fallback address and no notes, only the chosen mode and
            // address.
            new Call911Action(this, new Call911Action.CallEmergencyActionDataProvider() {
                @Override
                public HomeModeActions.Mode getMode() {
                    return finalMode;
                }

                @Override
                public AppAddress getReportedAddress() {
                    return address;
                }

                @Override
                public AppAddress getFallbackAddress() {
                    return null;
                }

                @Override
                public String getNotes() {
                    return null;
                }
            }).sendReport(false, phone, emergencyType, false, true, null, null, true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        final ScreenGroup parentActivity = getParentActivity();
        // Screens opened from here go through the host group, so without one the activity
        // finishes.
        if (parentActivity == null) {
            finish();
            return;
        }

        if (initialized) {
            // The background location listener runs only while resumed and is stopped again in
            // onPause.
            LocationUpdatesManager.instance(this).startAlertListBackgroundLocationLocationListener();
            if (searchBox.getVisibility() == View.VISIBLE) {
                // The nested posts focus the search box first and, on a later message-queue turn,
                // move focus to the list.
                searchBox.post(new Runnable() {
                    @Override
                    public void run() {
                        searchBox.requestFocus();
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                listView.requestFocus();
                            }
                        });
                    }
                });
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (initialized) {
            LocationUpdatesManager.instance(this).stopAlertListBackgroundLocationLocationListener();
        }
    }

    /**
     * A reload, or alerts that were never loaded, hides the search box and starts a LoaderTask for
     * the controller's selected endpoint. Otherwise the search box is shown at once.
     */
    private void updateView(boolean reload) {
        final List<ApiEndPoint> searchResult = Collections.singletonList(this.selectedApiEndPoint);
        groupingController.setApiEndPointList(searchResult);
        if (alerts == null || reload) {
            loading = true;
            searchBox.setVisibility(View.GONE);

            final ApiEndPoint ep = groupingController.getSelectedApiEndPoint();

            new LoaderTask(this, ep).execute();
        } else {
            searchBox.setVisibility(View.VISIBLE);
        }
        groupingController.updateButtons();
    }

    private void refresh() {
        // The check of loading and the reset run under lock, so two refresh calls cannot both pass
        // the check.
        synchronized (lock) {
            if (!loading) {
                groupingController.reset(this);
                updateView(true);
            }
        }
    }

    private void showProgress(String text) {
        progressContainer.setVisibility(View.VISIBLE);
        progressText.setText(text);
    }

    private void hideProgress() {
        progressContainer.setVisibility(View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (selectedAlert != null) {
            outState.putSerializable("bk_message", selectedAlert);
        }
    }

    /**
     * handleMoveBack returning false means there is no level left to go back to, so the screen
     * leaves.
     */
    @Override
    public void onBackPressed() {
        if (!groupingController.handleMoveBack()) {
            openMainScreen();
        }
    }

    @Override
    protected void onDestroy() {
        // Set before super so that a LoaderTask still running sees it and skips all UI work.
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Static task that keeps an explicit reference to the activity and reads and writes its fields
     * directly.
     */
    private static final class LoaderTask extends AsyncTask<Void, Void, LoadResult> {

        private AlertListActivity activity;
        private ApiEndPoint apiEndPoint;

        private LoaderTask(AlertListActivity activity, ApiEndPoint apiEndPoint) {
            this.activity = activity;
            this.apiEndPoint = apiEndPoint;
        }


        @Override
        protected void onPreExecute() {
            activity.showProgress(activity.getString(R.string.loading_alerts));
            activity.emptyView.setText("");
        }

        @Override
        protected LoadResult doInBackground(Void... voids) {
            // A null result only happens when destroyed is already true; onPostExecute then
            // returns before reading the result.
            if (!activity.destroyed) {
                try {
                    // Any exception from the load is wrapped in a LoadResult rather than thrown,
                    // so onPostExecute handles it on the main thread.
                    return new LoadResult(AlertListLoader.loadAlerts(apiEndPoint.getJurisdiction(), activity.getApplicationContext(), (Help911Application) activity.getApplication()));
                } catch (Exception e) {
                    return new LoadResult(e);
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(LoadResult result) {
            // Cleared first, even for a destroyed or cancelled task, so a new refresh is not
            // blocked.
            activity.loading = false;
            if (activity.destroyed || isCancelled()) {
                return;
            }

            activity.hideProgress();

            // A timeout shows a toast; an ErrorMessageException shows its message in the empty
            // view and stops there; any other failure shows a toast. After a toast, the empty text
            // is the load-failed text if nothing was ever loaded, and the no-alerts text
            // otherwise.
            if (result.exception != null) {
                if (result.exception instanceof ConnectionTimeoutException) {
                    Utils.showConnectionTimeoutToast(activity);
                } else if (result.exception instanceof ErrorMessageException) {
                    activity.emptyView.setText(result.exception.getMessage());
                    return;
                } else {
                    Toast.makeText(activity.getApplicationContext(), R.string.failed_to_load_alerts, Toast.LENGTH_LONG).show();
                }

                if (activity.alerts == null) {
                    activity.emptyView.setText(R.string.error_failed_to_load_data);
                } else {
                    activity.emptyView.setText(R.string.no_alerts);
                }
                return;
            }

            // updateList reads this field back through getServices, so it must be stored before
            // the list is rebuilt.
            activity.alerts = result.alerts;
            activity.emptyView.setText(R.string.no_alerts);

            activity.groupingController.setSelectedApiEndPoint(apiEndPoint);
            activity.groupingController.updateList();

            // The search box appears only when at least one alert came back.
            if (result.alerts == null || result.alerts.isEmpty()) {
                activity.searchBox.setVisibility(View.GONE);
            } else {
                activity.searchBox.setVisibility(View.VISIBLE);
            }
            Utils.hideKeyBoardOnEditBox(activity.searchBox, activity);
            activity.listView.requestFocus();
        }
    }

    /**
     * Each constructor sets only one field: alerts for a finished load (the list itself may be
     * null), or exception for a failure.
     */
    private static class LoadResult {
        private List<CityService> alerts;
        private Exception exception;

        private LoadResult(List<CityService> alerts) {
            this.alerts = alerts;
        }

        private LoadResult(Exception exception) {
            this.exception = exception;
        }
    }

    /**
     * Adapts RequestGroupingController to this screen: finishing the activity goes through
     * openMainScreen, and header titles go to headerTitle.
     */
    private class GroupingController extends RequestGroupingController {
        @Override
        protected void finishActivity() {
            openMainScreen();
        }

        @Override
        protected List<CityService> getServices(ApiEndPoint searchResult) {
            // The argument is ignored; every endpoint gets the one alerts list loaded by
            // LoaderTask.
            return alerts;
        }

        @Override
        protected void onServicesEmpty() {
            final List<RequestItem> instructions = new ArrayList<>();
            final ApiEndPoint ep = groupingController.getSelectedApiEndPoint();
            appendServicesInfoList(instructions, true);
            // The row text is the no_alerts_found string and the endpoint name joined by one
            // space. It is flagged empty so that taps on it do nothing.
            RequestItem searchResultNotFound = new RequestItem(StringUtils.join(new String[]{getString(R.string.no_alerts_found), ep.getName()}, " "), null, null);
            searchResultNotFound.setEmpty(true);
            instructions.add(searchResultNotFound);
            setItems(instructions);
        }

        @Override
        protected void updateHeaderText(String screenTitle) {
            setScreenTitle(screenTitle);
        }

        /**
         * Empty override: nothing extra happens after a list update, and no default sub-header is
         * added.
         */
        @Override
        protected void onListUpdated() {
        }

        @Override
        protected void addDefaultSubHeader(List<RequestItem> result) {
        }
    }

}

/*
 * Lets the user add a push-alert area. On a fresh start it opens ChangeLocationActivity in one of
 * two modes, chosen by whether the stored push state already has jurisdictions, and reads the
 * reply in onActivityResult. In the first-jurisdiction flow, the returned LoadJurisdictionsResult
 * is shown as a checkbox list in which only endpoints of one jurisdiction can be checked at a
 * time. In the other flow, the returned address is kept and the title of the current subscribed
 * jurisdiction is shown. Save needs a non-blank name and returns a LoadJurisdictionsResult under
 * the "result" extra, and cancelling the location step cancels this activity as well.
 */
package com.jalvaren.help911.alerts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvaren.help911.activity.BaseActivity;
import com.jalvaren.help911.activity.ChangeLocationActivity;
import com.jalvaren.help911.activity.DestroyAwareContext;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.model.ApiEndPoint;
import com.jalvaren.help911.model.AppAddress;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AddPushAreaActivity extends BaseActivity implements DestroyAwareContext {

    /**
     * Each request code pairs with one location mode in selectLocation and one branch in
     * onActivityResult. That branch decides whether a LoadJurisdictionsResult or an AppAddress
     * comes back.
     */
    public static final int SELECT_LOCATION_AND_GET_LIST_OF_JURISDICTIONS_REQUEST_CODE = 13234;
    public static final int SELECT_LOCATION_REQUEST_CODE = 13235;

    private EditText addressName;
    private ListView jurisdictionsListView;
    private View saveButton;
    /**
     * Set only in the first-jurisdiction flow. The adapter toggles its endpoints' push flags in
     * place, and save then keeps only the checked ones.
     */
    private LoadJurisdictionsResult result;
    /**
     * Reported through isDestroyed() to DestroyAwareContext users; it becomes true once onDestroy
     * runs.
     */
    private boolean destroyed;
    private TextView error;
    private TextView errorSelect;
    /**
     * Set only in the additional-area flow; when it is non-null, save returns a result whose
     * endpoint list is null.
     */
    private AppAddress addressResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_jurisdictions_list_activity);
        initialize();
        // After recreation the location activity is not launched again; a non-null bundle skips
        // it.
        if (savedInstanceState == null) {
            selectLocation();
        }
    }

    private void initialize() {
        findViewById(R.id.header_title).setVisibility(View.GONE);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        addressName = (EditText) findViewById(R.id.address_name);
        error = (TextView) findViewById(R.id.error);
        errorSelect = (TextView) findViewById(R.id.error_select);
        saveButton = findViewById(R.id.btn_next);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both error labels are hidden on every tap so only the current failure shows;
                // INVISIBLE keeps their space in the layout.
                error.setVisibility(View.INVISIBLE);
                errorSelect.setVisibility(View.INVISIBLE);
                String name = addressName.getText().toString();
                // A name that is empty or only whitespace shows the name error, and nothing is
                // returned.
                if (StringUtils.isBlank(name)) {
                    error.setVisibility(View.VISIBLE);
                } else {
                    if (result != null) {
                        // At least one endpoint must be checked. With A unchecked and B checked
                        // the check passes, and only B survives the filter below.
                        if (result.getApiEndPointList() == null ||
                                !Iterables.any(result.getApiEndPointList().getApiEndPoints(), apiEndPoint -> apiEndPoint.isPushEnabled())) {
                            errorSelect.setVisibility(View.VISIBLE);
                            return;
                        } else {
                            // The name is stored trimmed, so "  Home " becomes "Home".
                            result.getAppAddress().setName(name.trim());
                            List<ApiEndPoint> filtered = new ArrayList<>(1);
                            for (ApiEndPoint endPoint : result.getApiEndPointList().getApiEndPoints()) {
                                if (endPoint.isPushEnabled()) {
                                    filtered.add(endPoint);
                                }
                            }
                            // The list is replaced with the checked subset, so the caller receives
                            // only the endpoints to subscribe.
                            result.getApiEndPointList().setApiEndpoints(filtered);

                            Intent data = new Intent().putExtra("result", result);
                            setResult(Activity.RESULT_OK, data);
                            finish();
                        }
                    }
                    if (addressResult != null) {
                        // This result carries only the address, with no endpoint list, and is
                        // flagged as a newly added address.
                        LoadJurisdictionsResult result = new LoadJurisdictionsResult(null, addressResult);
                        result.setNewAddressAdded(true);
                        addressResult.setName(name.trim());
                        Intent data = new Intent().putExtra("result", result);
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }
                }
            }
        });

        jurisdictionsListView = (ListView) this.findViewById(R.id.jurisdictions_list);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For both request codes, any non-OK reply makes this activity return RESULT_CANCELED and
        // close, so no empty selection screen is left behind; data is read only on RESULT_OK.
        if (requestCode == SELECT_LOCATION_AND_GET_LIST_OF_JURISDICTIONS_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                result = (LoadJurisdictionsResult) data.getSerializableExtra("result");
                showJurisdictions(result);
            } else {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
        if (requestCode == SELECT_LOCATION_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                addressResult = (AppAddress) data.getSerializableExtra("result");

                showAvailableAlerts();
            } else {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * Shows the selection container and clears every endpoint's push flag first, so the list
     * starts fully unchecked and each endpoint must be chosen explicitly.
     */
    private void showJurisdictions(LoadJurisdictionsResult result) {
        findViewById(R.id.select_alerts_container).setVisibility(View.VISIBLE);
        findViewById(R.id.display_available_alerts_container).setVisibility(View.GONE);
        List<ApiEndPoint> apiEndpoints = result.getApiEndPointList().getApiEndPoints();
        for (ApiEndPoint apiEndPoint : apiEndpoints) {
            apiEndPoint.setPushEnabled(false);
        }

        ApiEndpointSelectionAdapter adapter = new ApiEndpointSelectionAdapter(this, R.layout.select_jurisdictions_list_item,
                apiEndpoints);
        jurisdictionsListView.setAdapter(adapter);
    }

    /**
     * Shows the read-only container. The title comes from the first subscribed location and is set
     * only when the stored state has jurisdictions.
     */
    private void showAvailableAlerts() {
        findViewById(R.id.select_alerts_container).setVisibility(View.GONE);
        findViewById(R.id.display_available_alerts_container).setVisibility(View.VISIBLE);
        TextView jurisdictionNameView = (TextView) findViewById(R.id.current_jurisdiction_name);

        PushAlertSettingsStateV2 state = Datasource.getPushAlertSettingsState(this);
        if(state.hasJurisdictions()) {
            jurisdictionNameView.setText(state.getSubscribedLocations().get(0).getApiEndPoint().getTitle());
        }

    }

    private void selectLocation() {

        // The mode ordinal sent here and the request code must stay paired, because
        // onActivityResult casts the "result" extra according to the code.
        PushAlertSettingsStateV2 state = Datasource.getPushAlertSettingsState(this);
        Intent intent = new Intent(this, ChangeLocationActivity.class);
        if(!state.hasJurisdictions()) {
            //if this is first jurisdiction, we select its location and load the list of jurisdictions
            intent.putExtra("mode", ChangeLocationActivity.Mode.LocationSelectionForPush.ordinal());
            startActivityForResult(intent, AddPushAreaActivity.SELECT_LOCATION_AND_GET_LIST_OF_JURISDICTIONS_REQUEST_CODE);
        } else {
            //if this is additional push, we select its location
            intent.putExtra("mode", ChangeLocationActivity.Mode.LocationSelectionForAlertNewArea.ordinal());
            startActivityForResult(intent, AddPushAreaActivity.SELECT_LOCATION_REQUEST_CODE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Shows one checkbox per endpoint. Checking one clears the checked endpoints of every other
     * jurisdiction, which keeps the selection within a single jurisdiction.
     */
    private class ApiEndpointSelectionAdapter extends ArrayAdapter<ApiEndPoint> {

        private List<ApiEndPoint> apiEndPoints;

        public ApiEndpointSelectionAdapter(Context context, int textViewResourceId, List<ApiEndPoint> apiEndPoints) {
            super(context, textViewResourceId, apiEndPoints);
            // The copy holds the same ApiEndPoint objects as the list passed in, so flag changes
            // made here are seen through result when save runs.
            this.apiEndPoints = new ArrayList<ApiEndPoint>(apiEndPoints);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // The click listener is attached once per inflated row. It reads its endpoint from the
            // checkbox tag, which is reset on every bind, so a recycled row acts on the endpoint
            // it currently shows.
            if (view == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.select_jurisdictions_list_item, null);
                holder = new ViewHolder();
                holder.item = (CheckBox) view.findViewById(R.id.itemCheckbox);
                view.setTag(holder);
                holder.item.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        ApiEndPoint apiEndPoint = (ApiEndPoint) cb.getTag();
                        apiEndPoint.setPushEnabled(cb.isChecked());
                        if (cb.isChecked()) {
                            boolean needToNotify = false;
                            for (ApiEndPoint endPoint : apiEndPoints) {
                                // Example: a1 and a2 belong to jurisdiction A and b1 to B, with b1
                                // checked. Checking a1 clears b1 and refreshes the list, while a2
                                // keeps its state.
                                if (!apiEndPoint.getJurisdiction().equals(endPoint.getJurisdiction())
                                        && endPoint.isPushEnabled()) { // disable endpoints of other jurisdictions
                                    endPoint.setPushEnabled(false);
                                    needToNotify = true;
                                }
                            }
                            if (needToNotify) { // forcing update to ui to change state of those checkboxes
                                notifyDataSetChanged();
                            }
                        }
                    }
                });
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Text, check state and tag are rebound from the model on every call, so a recycled
            // row never keeps another endpoint's check state.
            ApiEndPoint apiEndPoint = apiEndPoints.get(position);
            holder.item.setText(apiEndPoint.getName());
            holder.item.setChecked(apiEndPoint.isPushEnabled());
            holder.item.setTag(apiEndPoint);
            return view;
        }

        private class ViewHolder {
            private CheckBox item;
        }
    }
}

/*
 * Connects push registration to the app server. registerForPush builds a PushAlertSettingsStateV2
 * for the given jurisdictions. With no stored registration token, it schedules
 * RegistrationIntentWorker; with a token, it broadcasts an intent carrying the token and the
 * state, then hands the same intent to DeliverGcmRegistrationIntentToWorker.
 * registerJurisdictionSubscriber posts the categories, jurisdictions and locations to the server's
 * push device URL, marks the state registered when the reply says "success", and saves it.
 * unregister posts the same kind of request with an empty jurisdiction list. The nested classes
 * form the JSON request body written by Utils.objectMapper().toJson.
 */
package com.jalvaren.help911.alerts;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.model.ContactSettings;
import com.jalvaren.help911.model.PhoneNumber;
import com.jalvaren.help911.protocol.NoNetworkConnectionException;
import com.jalvaren.help911.util.Analytics;
import com.jalvaren.help911.util.IOUtils;
import com.jalvaren.help911.util.Logger;
import com.jalvaren.help911.util.Utils;
import com.jalvaren.help911.util.http.HttpException;
import com.jalvaren.help911.util.http.HttpResponse;
import com.jalvaren.help911.util.http.HttpUtil;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntegrationUtility {

    /**
     * Sent as the topic in every subscribe and unregister request.
     */
    private static final String topic = "fix311";

    /**
     * Overload without a start id; it passes null, so no start-id extra is added.
     */
    public static PushAlertSettingsStateV2 registerForPush(List<JurisdictionWithLocations> endpoints, List<PushCategory>
            alertCategories, Context context, Long requestId) {
        return registerForPush(endpoints, alertCategories, context, requestId, null);
    }
    public static PushAlertSettingsStateV2 registerForPush(List<JurisdictionWithLocations> endpoints, List<PushCategory>
            alertCategories, Context context, Long requestId, Integer startId) {

        String token = Datasource.getPushRegistrationId(context);
        // With a blank token, the returned state has no token, and its categories come from
        // Datasource rather than from the alertCategories argument.
        if (Utils.isBlank(token)) {
            PushAlertSettingsStateV2 state = new PushAlertSettingsStateV2(endpoints, Datasource.getPushAlertsCategories(context));
            RegistrationIntentWorker.schedule(requestId, false, context);
            return state;
        }

        Logger.i("Already registered. GCM-reg-id = ", token);
        // The category and setPackage restrict the broadcast to this app's own package.
        Intent intent = new Intent("com.shake.gcm_registration");
        intent.addCategory(context.getPackageName());
        intent.setPackage(context.getPackageName());
        intent.putExtra("fcm_registration_id", token);
        PushAlertSettingsStateV2 state = new PushAlertSettingsStateV2(endpoints, token, alertCategories);
        intent.putExtra("bk_key_state", state);

        // The request id and start id are optional and become extras only when non-null.
        if (requestId != null) {
            intent.putExtra("flag", requestId);
        }

        if(startId!=null) {
            intent.putExtra("sbc_stid", startId);
        }

        context.sendBroadcast(intent);
        DeliverGcmRegistrationIntentToWorker.deliver(intent, context);
        return state;
    }

    public static DeviceRegistrationResult registerJurisdictionSubscriber(PushAlertSettingsStateV2 pushState, Context context)
            throws HttpException, NoNetworkConnectionException, IOException, JSONException {
        Analytics.logFirebase("GCMIntegrationUtility.registerJurisdictionSubscriber()");
        // Subscribe and unregister share this URL; the request body decides the effect.
        String url = Utils.getBaseReady311Url(context) + "/api/v2/push/device";

        SubscribeAlertsRequest r = new SubscribeAlertsRequest();
        r.setTopic(topic);
        r.setPhoneId(pushState.getRegistrationId());
        r.setAction(SubscribeAlertsAction.replace);
        r.setCategories(pushState.getCategories());
        r.setService(context.getString(R.string.push_alerts_subscribe_service));

        populateJurisdiction(r, pushState);

        // Contact settings may be absent; the phone is sent only when it is set and non-empty.
        PhoneNumber phoneNumber = null;
        ContactSettings contactSettings = Datasource.getContactSettings(context);
        if (contactSettings == null) {
            phoneNumber = null;
        } else {
            phoneNumber = contactSettings.getPhone();
        }

        if (phoneNumber != null && phoneNumber.isNotEmpty()) {
            r.setPhone(phoneNumber.getSubmittedValue());
        }
        HttpResponse response = HttpUtil.doPost(url, Utils.objectMapper().toJson(r), "application/json", context);
        // Only 200 and 201 are accepted; any other status throws before anything is recorded
        // locally.
        if (response.getStatusCode() != 200 && response.getStatusCode() != 201) {
            throw new HttpException("Status code is " + response.getStatusCode());
        }
        // pushSubscribed runs as soon as the status is accepted and before the body is read, so it
        // runs even when the body's status is not success.
        Datasource.pushSubscribed(context);
        DeviceRegistrationResult result = parseRegisterDeviceResponse(response.getResponseStream());

        // On success, each subscribed location's endpoint is flagged push-enabled, and the
        // registration time is stored in epoch milliseconds.
        if (result.isSuccess()) {
            if (pushState.getSubscribedLocations() != null) {
                for (JurisdictionWithLocations jurisdictionWithLocations : pushState.getSubscribedLocations()) {
                    jurisdictionWithLocations.getApiEndPoint().setPushEnabled(true);
                }
            }

            pushState.setRegisteredOnAppServer(true);
            pushState.setLastServerRegistrationDate(System.currentTimeMillis());
        }
        // The state is saved whether or not the reply said success; on failure,
        // registeredOnAppServer keeps its previous value.
        Datasource.savePushAlertSettingsState(pushState, context);
        return result;
    }

    /**
     * Adds one JurisdictionRequest per subscribed location with a non-blank jurisdiction, turning
     * each address into its latitude, longitude and name. With a null location list, the request's
     * jurisdictions stay null, whereas unregister sends an empty list.
     */
    private static void populateJurisdiction(SubscribeAlertsRequest request, PushAlertSettingsStateV2 pushState) {
        if(pushState.getSubscribedLocations() == null) {
            return;
        }
        List<JurisdictionRequest> jurisdictions = new ArrayList<>();
        for (JurisdictionWithLocations jwl : pushState.getSubscribedLocations()) {
            if(!Utils.isBlank(jwl.getApiEndPoint().getJurisdiction())) {
                jurisdictions.add(new JurisdictionRequest(jwl.getApiEndPoint().getJurisdiction(), Lists.newArrayList(Iterables.transform(jwl.getLocations(), appAddress -> new JurisdictionLocation(appAddress.getLocation().getLatitude(), appAddress.getLocation().getLongitude(), appAddress.getName())))));
            }
        }
        request.setJurisdictions(jurisdictions);
    }

    /**
     * Reads the whole body as JSON. A missing status counts as "failed", and only "success" (in
     * any case) yields true. A body that is not JSON throws JSONException, and the stream is
     * closed in finally either way.
     */
    private static DeviceRegistrationResult parseRegisterDeviceResponse(InputStream stream) throws IOException, JSONException {
        try {
            String data = IOUtils.toString(stream);
            Log.d("PotholeAlert",
                    "device.php Got following response from server on registration request:\n" + data);
            DeviceRegistrationResult result = new DeviceRegistrationResult();
            JSONObject obj = new JSONObject(data);
            String status = obj.optString("status", "failed");
            result.setSuccess(status.equalsIgnoreCase("success"));
            return result;
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }

    public static void unregister(PushAlertSettingsStateV2 pushState, Context context) throws NoNetworkConnectionException, HttpException, IOException {
        // With a blank registration id, no request is sent and nothing is saved.
        if (Utils.isNotBlank(pushState.getRegistrationId())) {
            String url = Utils.getBaseReady311Url(context) + "/api/v2/push/device";
            SubscribeAlertsRequest r = new SubscribeAlertsRequest();
            r.setPhoneId(pushState.getRegistrationId());
            r.setAction(SubscribeAlertsAction.replace);
            // An empty jurisdiction list, with no categories or phone, is what distinguishes this
            // body from the subscribe request.
            r.setJurisdictions(new ArrayList<JurisdictionRequest>());
            r.setTopic(topic);
            r.setService(context.getString(R.string.push_alerts_subscribe_service));
            HttpResponse response = HttpUtil.doPost(url, Utils.objectMapper().toJson(r), "application/json", context);
            if (response.getStatusCode() != 200 && response.getStatusCode() != 201) {
                throw new HttpException("Status code is " + response.getStatusCode());
            }
            // The state is saved unchanged once the server accepts the status.
            Datasource.savePushAlertSettingsState(pushState, context);
            // The body is read only when debug logging is on, and any failure there is swallowed,
            // so logging cannot turn an accepted unregister into an error.
            if (Log.isLoggable("PotholeAlert", Log.DEBUG)) {
                InputStream stream = null;
                try {
                    stream = response.getResponseStream();
                    Log.d("PotholeAlert", "Response from unregister notification" + IOUtils.toString(stream));
                } catch (Exception e) {
                    //response logging is best effort
                } finally {
                    try {
                        IOUtils.closeQuietly(stream);
                    } catch (Exception e) {
                        //swallow
                    }
                }
            }
        }
    }

    /**
     * Written into the JSON body as the action; only replace is used in this class.
     */
    enum SubscribeAlertsAction {
        replace,
        remove,
        add
    }

    public static class SubscribeAlertsRequest {
        private List<PushCategory> categories;
        private SubscribeAlertsAction action;
        /**
         * Serialized under the JSON key phone_id.
         */
        @SerializedName("phone_id")
        private String phoneId;
        private String service;
        private String topic;
        private String phone;
        private List<JurisdictionRequest> jurisdictions;

        public List<PushCategory> getCategories() {
            return categories;
        }

        public void setCategories(List<PushCategory> categories) {
            this.categories = categories;
        }

        public SubscribeAlertsAction getAction() {
            return action;
        }

        public void setAction(SubscribeAlertsAction action) {
            this.action = action;
        }

        public String getPhoneId() {
            return phoneId;
        }

        public void setPhoneId(String phoneId) {
            this.phoneId = phoneId;
        }

        public String getService() {
            return service;
        }

        public void setService(String service) {
            this.service = service;
        }

        public String getTopic() {
            return topic;
        }

        public void setTopic(String topic) {
            this.topic = topic;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public List<JurisdictionRequest> getJurisdictions() {
            return jurisdictions;
        }

        public void setJurisdictions(List<JurisdictionRequest> jurisdictions) {
            this.jurisdictions = jurisdictions;
        }
    }

    /**
     * One entry per jurisdiction: id holds the jurisdiction string and locations holds its
     * addresses.
     */
    public static class JurisdictionRequest {
        private String id;
        private List<JurisdictionLocation> locations;

        public JurisdictionRequest(String id) {
            this.id = id;
        }

        public JurisdictionRequest(String id, List<JurisdictionLocation> locations) {
            this.id = id;
            this.locations = locations;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public List<JurisdictionLocation> getLocations() {
            return locations;
        }

        public void setLocations(List<JurisdictionLocation> locations) {
            this.locations = locations;
        }
    }

    /**
     * Holds latitude and longitude from an AppAddress location, plus that address's name.
     */
    public static class JurisdictionLocation {
        private double lat;
        private double lon;
        private String name;

        public JurisdictionLocation(double lat, double lon, String name) {
            this.lat = lat;
            this.lon = lon;
            this.name = name;
        }

        public double getLat() {
            return lat;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public double getLon() {
            return lon;
        }

        public void setLon(double lon) {
            this.lon = lon;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}

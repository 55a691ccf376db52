/*
 * Holds the settings of one service endpoint and converts them between JSON and an object.
 * fromJson reads a feed shape keyed by "open311_base" and "code", while decode reads the shape
 * that encode writes, so a decode of encode's output restores the fields encode wrote. The private
 * helpers optString, optDouble and getBoolean treat a missing key and a JSON null alike, and
 * resolveAddress builds on optDouble and optString. Equality and hashing use only apiEndpoint,
 * jurisdiction and url. getKey falls back to url when no explicit key was stored.
 */
package com.jalvaren.help911.model;

import com.jalvaren.help911.alerts.ApiEndPointList;
import com.jalvaren.help911.util.Utils;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiEndPoint implements Serializable {

    private static final long serialVersionUID = 1671822050047863967L;
    //child json keys
    private static final String API_ENDPOINT_KEY = "apiEndPoint";
    private static final String JURISDICTION_KEY = "jurisdiction";
    private static final String URL_KEY = "url";
    private static final String TITLE_KEY = "title";
    private static final String CALL_TITLE_KEY = "call_title";
    private static final String KEY_KEY = "key";
    private static final String DESCRIPTION_KEY = "description";
    private static final String REGION_KEY = "region";
    private static final String POTHOLE_SERVICE_CODE_KEY = "pothole_service_code";
    private static final String ACCESS_CODE_KEY = "access_code";
    private static final String CHAT_ENABLED_KEY = "is_chat_open";
    private static final String ADDRESS_KEY = "address";
    private static final String ADDRESS_LAT_KEY = "address_lat";
    private static final String ADDRESS_LON_KEY = "address_lon";
    private static final String PHONE_KEY = "phone";
    private static final String HEADER_TEXT_COLOR_KEY = "color_toolbar_text";
    private static final String HEADER_BACKGROUND_COLOR_KEY = "color_toolbar";
    private static final String HEADER_LOGO_URL_KEY = "logo_url";
    private static final String REGION_TYPE_KEY = "region_type";
    private static final String PUSH_ENABLED = "push_enabled";
    private static final String FACEBOOK_KEY = "facebook_url";
    private static final String TWITTER_KEY = "twitter_url";

    private String apiEndpoint;
    private String jurisdiction;
    private String url;
    private String title;
    private String callTitle;
    private String description;
    private String region;
    private String potholeServiceCode;
    private boolean hasAccessCode;
    private boolean chatEnabled;
    private String phone;
    private AppAddress address;
    private String headerTextColor;
    private String headerBackgroundColor;
    private String logoUrl;
    private String key;
    private String regionType;
    /**
     * Starts true, so an object built without decode counts as push-enabled until
     * setPushEnabled(false) is called.
     */
    private boolean pushEnabled = true;
    private String facebookUrl;
    private String twitterUrl;


    public ApiEndPoint() {
    }

    public ApiEndPoint(String apiEndPoint, String jurisdiction) {
        super();
        this.apiEndpoint = apiEndPoint;
        this.jurisdiction = jurisdiction;
        setKey(apiEndPoint + jurisdiction);
    }

    /**
     * Null titles become "" so the array keeps the list's length and order. An empty list gives an
     * empty array.
     */
    public static String[] toStringArray(List<ApiEndPoint> apiEndPoints) {

        String[] retval = new String[apiEndPoints.size()];

        int i = 0;
        for (ApiEndPoint ep : apiEndPoints) {
            String title = ep.getTitle();
            if (title == null) {
                title = "";
            }
            retval[i++] = title;
        }

        return retval;
    }

    /**
     * url, description and push_enabled are not read here, so they keep their defaults of null,
     * null and true.
     */
    public static ApiEndPoint fromJson(JSONObject obj) {
        ApiEndPoint point = new ApiEndPoint();
        point.setApiEndpoint(
                optString(obj, "open311_base"));
        point.setJurisdiction(
                optString(obj, "code"));
        // A missing key gives false; otherwise optBoolean's reading of the value decides.
        point.setChatEnabled(
                obj.has(CHAT_ENABLED_KEY) && obj.optBoolean(CHAT_ENABLED_KEY));

        point.setTitle(optString(obj, TITLE_KEY));
        point.setCallTitle(optString(obj, CALL_TITLE_KEY));
        point.setKey(point.getApiEndpoint() + point.getJurisdiction());
        // region is filled from the same "region_type" key as regionType below, not from "region".
        point.setRegion(optString(obj, REGION_TYPE_KEY));
        point.setPotholeServiceCode(
                optString(obj, POTHOLE_SERVICE_CODE_KEY));
        point.setPhone(
                optString(obj, PHONE_KEY));
        point.setHeaderBackgroundColor(optString(obj, HEADER_BACKGROUND_COLOR_KEY));
        point.setHeaderTextColor(optString(obj, HEADER_TEXT_COLOR_KEY));
        point.setLogoUrl(optString(obj, HEADER_LOGO_URL_KEY));
        point.setRegionType(optString(obj, REGION_TYPE_KEY));
        // Defaults to false when the key is missing or holds JSON null.
        point.setHasAccessCode(getBoolean(obj, ACCESS_CODE_KEY, false));
        point.setFacebookUrl(optString(obj, FACEBOOK_KEY));
        point.setTwitterUrl(optString(obj, TWITTER_KEY));

        AppAddress address = resolveAddress(obj);

        point.setAddress(address);
        return point;
    }

    /**
     * The has() checks only skip absent keys. A present value goes through getString or
     * getBoolean, and any JSONException they raise propagates to the caller.
     */
    public static ApiEndPoint decode(JSONObject json) throws JSONException {
        ApiEndPoint point = new ApiEndPoint();

        if (json.has(API_ENDPOINT_KEY)) {
            point.setApiEndpoint(json.getString(API_ENDPOINT_KEY));
        }

        if (json.has(JURISDICTION_KEY)) {
            point.setJurisdiction(json.getString(JURISDICTION_KEY));
        }

        if (json.has(URL_KEY)) {
            point.setUrl(json.getString(URL_KEY));
        }
        if (json.has(TITLE_KEY)) {
            point.setTitle(json.getString(TITLE_KEY));
        }

        if (json.has(KEY_KEY)) {
            point.setKey(json.getString(KEY_KEY));
        }

        if (json.has(DESCRIPTION_KEY)) {
            point.setDescription(json.getString(DESCRIPTION_KEY));
        }

        if (json.has(REGION_KEY)) {
            point.setRegion(json.getString(REGION_KEY));
        }

        if (json.has(REGION_TYPE_KEY)) {
            point.setRegionType(json.getString(REGION_TYPE_KEY));
        }

        if (json.has(POTHOLE_SERVICE_CODE_KEY)) {
            point.setPotholeServiceCode(json.getString(POTHOLE_SERVICE_CODE_KEY));
        }

        if (json.has(PHONE_KEY)) {
            point.setPhone(json.getString(PHONE_KEY));
        }

        if (json.has(ACCESS_CODE_KEY))
            point.setHasAccessCode(json.getBoolean(ACCESS_CODE_KEY));

        // Without the key, chat is forced off regardless of what the object held before.
        if (json.has(CHAT_ENABLED_KEY))
            point.setChatEnabled(json.getBoolean(CHAT_ENABLED_KEY));
        else
            point.setChatEnabled(false);

        if (json.has(HEADER_TEXT_COLOR_KEY)) {
            point.setHeaderTextColor(json.getString(HEADER_TEXT_COLOR_KEY));
        }

        if (json.has(HEADER_BACKGROUND_COLOR_KEY)) {
            point.setHeaderBackgroundColor(json.getString(HEADER_BACKGROUND_COLOR_KEY));
        }

        if (json.has(HEADER_LOGO_URL_KEY)) {
            point.setLogoUrl(json.getString(HEADER_LOGO_URL_KEY));
        }

        if (json.has(CALL_TITLE_KEY)) {
            point.setCallTitle(json.getString(CALL_TITLE_KEY));
        }

        // The address is null unless both latitude and longitude are present; see resolveAddress.
        AppAddress address = resolveAddress(json);

        point.setAddress(address);

        // An absent key yields true, matching the field's initial value.
        point.setPushEnabled(json.optBoolean(PUSH_ENABLED, true));

        if (json.has(FACEBOOK_KEY)) {
            point.setFacebookUrl(json.getString(FACEBOOK_KEY));
        }
        if (json.has(TWITTER_KEY)) {
            point.setTwitterUrl(json.getString(TWITTER_KEY));
        }

        return point;
    }

    /**
     * Returns null unless both "address_lat" and "address_lon" are present and non-null. For
     * {"address_lat":1.5,"address_lon":2.0}, the result is an AppAddress(1.5, 2.0, null) whose
     * full address is null. Altitude comes from "alt", which encode never writes, so encoded
     * objects decode with a null altitude.
     */
    private static AppAddress resolveAddress(JSONObject json) {
        Double addrLat = optDouble(json, ADDRESS_LAT_KEY);
        Double addrLon = optDouble(json, ADDRESS_LON_KEY);
        String address = optString(json, ADDRESS_KEY);

        AppAddress retval = null;

        if (addrLat != null && addrLon != null) {

            retval = new AppAddress(addrLat, addrLon, optDouble(json, "alt"));

            retval.setFullAddress(address);

        }

        return retval;
    }

    /**
     * A missing or null key gives null. A present but non-numeric value gives org.json's optDouble
     * result of NaN, not null.
     */
    private static Double optDouble(JSONObject json, String key) {
        Double retVal;

        if (json.has(key) && !json.isNull(key)) {
            retVal = json.optDouble(key);
        } else {
            retVal = null;
        }

        return retVal;
    }

    public String getRegionType() {
        return regionType;
    }

    public void setRegionType(String regionType) {
        this.regionType = regionType;
    }

    /**
     * Returning null rather than "" lets callers tell an absent key from an empty one. Non-string
     * values come back in optString's string form.
     */
    private static String optString(JSONObject json, String key) {
        String retVal;

        if (json.has(key) && !json.isNull(key)) {
            retVal = json.optString(key);
        } else {
            retVal = null;
        }

        return retVal;
    }

    /**
     * Falls back to defaultVal for a missing key, for JSON null, or for a value optBoolean cannot
     * read as a boolean.
     */
    private static boolean getBoolean(JSONObject json, String key, boolean defaultVal) {

        boolean retVal;

        if (json.has(key) && !json.isNull(key)) {
            retVal = json.optBoolean(key, defaultVal);
        } else {
            retVal = defaultVal;
        }

        return retVal;

    }

    public String getApiEndpoint() {
        return apiEndpoint;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String p) {
        phone = p;
    }

    public void setApiEndpoint(String apiEndPoint) {
        this.apiEndpoint = addTrailingSlash(apiEndPoint);
    }

    /**
     * Null, empty and whitespace-only strings are returned unchanged, and a value that already
     * ends in "/" is not given a second one.
     */
    private String addTrailingSlash(String s) {
        String retval = s;

        if (s != null &&
                s.trim().length() > 0 &&
                !s.endsWith("/")) {
            retval = s + "/";
        }

        return retval;
    }

    public String getJurisdiction() {
        return jurisdiction;
    }

    public void setJurisdiction(String jurisdiction) {
        this.jurisdiction = jurisdiction;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCallTitle() {
        return callTitle;
    }

    public void setCallTitle(String title) {
        this.callTitle = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getPotholeServiceCode() {
        return potholeServiceCode;
    }

    public void setPotholeServiceCode(String potholeServiceCode) {
        this.potholeServiceCode = potholeServiceCode;
    }

    public boolean hasAccessCode() {
        return hasAccessCode;
    }

    public void setHasAccessCode(boolean hasAccessCode) {
        this.hasAccessCode = hasAccessCode;
    }

    public String toString() {
        return "ApiEndPoint [apiEndpoint=" + apiEndpoint + ", jurisdiction="
                + jurisdiction + ", url=" + url + "]";
    }

    /**
     * chatEnabled, hasAccessCode and pushEnabled are always written. Other strings are written
     * only when non-null, and the Facebook and Twitter links only when non-blank. The key is taken
     * from getKey, so with no stored key the url is written under "key" and decode later stores it
     * as an explicit key.
     */
    public JSONObject encode() throws JSONException {
        JSONObject res = new JSONObject();
        if (apiEndpoint != null) {
            res.put(API_ENDPOINT_KEY, apiEndpoint);
        }
        if (jurisdiction != null) {
            res.put(JURISDICTION_KEY, jurisdiction);
        }
        if (url != null) {
            res.put(URL_KEY, url);
        }
        if (getKey() != null) {
            res.put(KEY_KEY, getKey());
        }

        if (title != null) {
            res.put(TITLE_KEY, title);
        }

        if (description != null) {
            res.put(DESCRIPTION_KEY, description);
        }

        if (region != null) {
            res.put(REGION_KEY, region);
        }

        if (potholeServiceCode != null) {
            res.put(POTHOLE_SERVICE_CODE_KEY, potholeServiceCode);
        }

        if (phone != null) {
            res.put(PHONE_KEY, phone);
        }

        if (headerBackgroundColor != null) {
            res.put(HEADER_BACKGROUND_COLOR_KEY, headerBackgroundColor);
        }
        if (headerTextColor != null) {
            res.put(HEADER_TEXT_COLOR_KEY, headerTextColor);
        }

        if (logoUrl != null) {
            res.put(HEADER_LOGO_URL_KEY, logoUrl);
        }

        res.put(CHAT_ENABLED_KEY, chatEnabled);

        res.put(ACCESS_CODE_KEY, hasAccessCode);

        if (regionType != null) {
            res.put(REGION_TYPE_KEY, regionType);
        }

        // Only latitude, longitude and the full address are written; the altitude is dropped.
        if (getAddress() != null) {
            res.put(ADDRESS_LAT_KEY, getAddress().getLattitude());
            res.put(ADDRESS_LON_KEY, getAddress().getLongitude());

            if (getAddress().getFullAddress() != null) {
                res.put(ADDRESS_KEY, getAddress().getFullAddress());
            }
        }

        if (callTitle != null) {
            res.put(CALL_TITLE_KEY, callTitle);
        }

        res.put(PUSH_ENABLED, pushEnabled);

        if (Utils.isNotBlank(facebookUrl)) {
            res.put(FACEBOOK_KEY, facebookUrl);
        }
        if (Utils.isNotBlank(twitterUrl)) {
            res.put(TWITTER_KEY, twitterUrl);
        }
        return res;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setChatEnabled(boolean enabled) {
        this.chatEnabled = enabled;
    }

    /**
     * Only apiEndpoint, jurisdiction and url are compared; key, title and every other field are
     * ignored. hashCode uses the same three fields, so equal objects hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ApiEndPoint)) return false;

        ApiEndPoint that = (ApiEndPoint) o;

        if (apiEndpoint != null ? !apiEndpoint.equals(that.apiEndpoint) : that.apiEndpoint != null)
            return false;
        if (jurisdiction != null ? !jurisdiction.equals(that.jurisdiction) : that.jurisdiction != null)
            return false;
        return !(url != null ? !url.equals(that.url) : that.url != null);

    }

    /**
     * With no explicit key, the url acts as the key, and either may be null.
     */
    public String getKey() {
        return key == null ? url : key;
    }

    /**
     * Combines the three fields compared in equals with the usual 31 multiplier, counting null as
     * 0.
     */
    @Override
    public int hashCode() {
        int result = apiEndpoint != null ? apiEndpoint.hashCode() : 0;
        result = 31 * result + (jurisdiction != null ? jurisdiction.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }

    /**
     * Returns the title, or the jurisdiction or region when the title is blank.
     *
     * @return the human-readable name of this service definition.
     */
    public String getName() {
        // When title, jurisdiction and region are all blank, the title is returned as it stands,
        // which may be null or blank.
        String retval = title;

        if (Utils.isBlank(retval)) {
            if (!Utils.isBlank(jurisdiction)) {
                retval = jurisdiction;
            } else if (!Utils.isBlank(region)) {
                retval = region;
            }
        }
        return retval;
    }

    public boolean hasSameApiEndPoint(ApiEndPoint other) {

        if (other == null) {
            return false;
        }

        String thisEndPoint =
                addTrailingSlash(getApiEndpoint());
        String otherEndPoint =
                addTrailingSlash(other.getApiEndpoint());

        // A null endpoint on the other side never matches, even when this endpoint is also null.
        if (otherEndPoint == null) {
            return false;
        } else if (otherEndPoint.equals(thisEndPoint)) {
            return true;
        }

        try {
            URL thisEndpointURL = new URL(thisEndPoint);
            URL otherEndpointURL = new URL(otherEndPoint);

            return thisEndpointURL.getHost().equals(otherEndpointURL.getHost()) &&
                    thisEndpointURL.getPath()
                            .equals(otherEndpointURL.getPath()) &&
                    thisEndpointURL.getPort() == otherEndpointURL.getPort();

        } catch (MalformedURLException e) {
            // ignore
        }

        return false;
    }

    public AppAddress getAddress() {
        return address;
    }

    public void setAddress(AppAddress address) {
        this.address = address;
    }

    public String getHeaderBackgroundColor() {
        return headerBackgroundColor;
    }

    public void setHeaderBackgroundColor(String headerBackgroundColor) {
        this.headerBackgroundColor = headerBackgroundColor;
    }

    public String getHeaderTextColor() {
        return headerTextColor;
    }

    public void setHeaderTextColor(String headerTextColor) {
        this.headerTextColor = headerTextColor;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public void setFacebookUrl(String facebookUrl) {
        this.facebookUrl = facebookUrl;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public void setTwitterUrl(String twitterUrl) {
        this.twitterUrl = twitterUrl;
    }

    /**
     * The single-element list from Collections.singletonList is immutable and is tagged with
     * VERSION_3.
     */
    public ApiEndPointList toList() {
        return new ApiEndPointList(
                Collections.singletonList(this),
                ApiEndPointList.VERSION_3);
    }

    /**
     * Always false for this class.
     */
    public boolean isDefault() {
        return false;
    }
}

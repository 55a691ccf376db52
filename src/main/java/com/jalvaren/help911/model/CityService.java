/*
 * Describes one city service entry, which can also be shown as a map marker through the MarkerInfo
 * getters. It has two independent JSON formats. One uses the Gson names on the fields, such as
 * service_name and service_code. The other is the hand-written encode and decode pair, which uses
 * the public key constants, and those names differ. Date, announcement and the coordinates take no
 * part in encode and decode.
 */
package com.jalvaren.help911.model;

import com.jalvaren.help911.util.MarkerInfo;
import com.jalvaren.help911.util.Utils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CityService implements Serializable, MarkerInfo {


    public static final String SERVICE_CODE = "id";
    public static final String SERVICE_NAME = "name";
    public static final String TYPE = "background";
    public static final String DESCRIPTION = "name_user";
    public static final String KEYWORDS = "keywords";
    public static final String PRIVATE = "private";
    public static final String MEDIA_URL = "mediaUrl";
    public static final String GROUP = "group";

    /**
     * Gson names for the fields, used only by Gson-based parsing.
     */
    @SerializedName("service_name")
    private String serviceName;
    private String type;

    @SerializedName("service_code")
    private String serviceCode311;

    private String description;

    @SerializedName("description_html")
    private String descriptionHtml;
    private String group;
    private boolean metadata;
    @SerializedName("latitude")
    private Double lat;
    @SerializedName("longitude")
    private Double lng;
    private Date date;
    private String email;
    private String phone;
    public static final String EMAIL = "email";
    public static final String PHONE = "phone";
    public static final String METADATA = "metadata";
    private boolean announcement;
    private String link;
    public static final String LINK = "link";
    @SerializedName("is_private")
    private boolean privateService;
    @SerializedName("media_url")
    private String mediaUrl;
    private String keywords;

    private String sms;
    private static final String SMS = "sms";
    static final String DESCRIPTION_HTML = "description_html";

    /**
     * Leaves every field null or false; decode fills them afterwards.
     */
    public CityService() {
    }

    public CityService(String serviceName, String serviceCode311) {
        this.serviceName = serviceName;
        this.serviceCode311 = serviceCode311;
    }

    public String getServiceCode311() {
        return serviceCode311;
    }

    public void setServiceCode311(String serviceCode311) {
        this.serviceCode311 = serviceCode311;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    /**
     * MarkerInfo accessors. getLon returns the same lng field as getLng.
     */
    @Override
    public Double getLat() {
        return this.lat;
    }

    @Override
    public Double getLon() {
        return this.lng;
    }

    @Override
    public String getTitle() {
        return serviceName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public boolean isMetadata() {
        return metadata;
    }

    public void setMetadata(boolean metadata) {
        this.metadata = metadata;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getDescriptionHtml() {
        return descriptionHtml;
    }

    public void setDescriptionHtml(String descriptionHtml) {
        this.descriptionHtml = descriptionHtml;
    }


    public String getSms() {
        return sms;
    }

    public void setSms(String sms) {
        this.sms = sms;
    }

    /**
     * Nine keys go through put every time, so the two booleans always appear, and a null string
     * value leaves its key out under org.json's put. The HTML description, media URL, keywords and
     * SMS are added only when non-null.
     */
    public JSONObject encode() throws JSONException {
        JSONObject result = new JSONObject();
        result.put(SERVICE_CODE, serviceCode311);

        result.put(SERVICE_NAME, serviceName);
        result.put(DESCRIPTION, description);
        result.put(TYPE, type);
        result.put(GROUP, group);
        result.put(METADATA, metadata);
        result.put(PHONE, phone);
        result.put(EMAIL, email);
        result.put(LINK, link);
        result.put(PRIVATE, privateService);
        if (descriptionHtml != null) {
            result.put(DESCRIPTION_HTML, descriptionHtml);
        }
        if (mediaUrl != null) {
            result.put(MEDIA_URL, mediaUrl);
        }
        if (keywords != null) {
            result.put(KEYWORDS, keywords);
        }
        if (sms != null) {
            result.put(SMS, sms);
        }
        return result;
    }

    /**
     * Only the service name and the metadata flag are required; getString and getBoolean throw
     * JSONException when they are missing. Because the service code, email, phone and link are
     * assigned first, a failed decode leaves the object partly updated. Private defaults to false
     * when absent, and coordinates, date and announcement keep their current values.
     */
    public void decode(JSONObject json) throws JSONException {
        serviceCode311 = Utils.getOptionalString(json, SERVICE_CODE);
        email = Utils.getOptionalString(json, EMAIL);
        phone = Utils.getOptionalString(json, PHONE);
        link = Utils.getOptionalString(json, LINK);

        serviceName = json.getString(SERVICE_NAME);
        metadata = json.getBoolean(METADATA);
        description = Utils.getOptionalString(json, DESCRIPTION);
        type = Utils.getOptionalString(json, TYPE);
        group = Utils.getOptionalString(json, GROUP);
        keywords = Utils.getOptionalString(json, KEYWORDS);
        privateService = Utils.getOptionalBoolean(json, PRIVATE, false);
        mediaUrl = Utils.getOptionalString(json, MEDIA_URL);
        descriptionHtml = Utils.getOptionalString(json, DESCRIPTION_HTML);
        sms = Utils.getOptionalString(json, SMS);


    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isAnnouncement() {
        return announcement;
    }

    public void setAnnouncement(boolean announcement) {
        this.announcement = announcement;
    }

    public boolean isPrivateService() {
        return privateService;
    }

    public void setPrivateService(boolean privateService) {
        this.privateService = privateService;
    }


}

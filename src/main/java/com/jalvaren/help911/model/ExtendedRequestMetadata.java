/*
 * Describes one service a request can be filed under: a display name, two service codes, contact
 * channels, comma-separated search keywords and flags, optionally copied from a CityService
 * together with a formatted notification date. Instances travel between components as Parcels,
 * where writeToParcel and readFromParcel must handle the same fields in the same order, and they
 * are also Java-serializable. The lowercased name and the split keywords are computed lazily and
 * cached in fields. matches uses both to filter by typed text, and compareTo orders instances by
 * name.
 */
package com.jalvaren.help911.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvaren.help911.util.Utils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExtendedRequestMetadata implements Parcelable, Serializable, Comparable<ExtendedRequestMetadata> {

    /**
     * Service code given to instances made with the no-argument constructor.
     */
    public static final String EMPTY_CODE = "-1";

    /**
     * Fixed so that serialized instances stay readable across compatible changes to the class.
     */
    private static final long serialVersionUID = -4437774448375104604L;

    /**
     * Shared empty result for getKeywordElements when no keywords are set, so no new array is
     * built on each call.
     */
    private static final String[] ZERO_ARRAY = new String[0];

    /**
     * Month unpadded, day two digits, hour on the 12 hour clock followed by an AM/PM marker.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("M/dd/yy 'at' h:mm a");

    private String name;

    private String description;

    private String serviceCode;

    private String serviceCode311;

    private String email;

    private String link;

    private String phone;

    private String keywords;

    private boolean metadata;

    private String sms;

    /**
     * Set only by the CityService constructor, as "Notification issued " followed by
     * shortDateAsString; isAlert checks it.
     */
    private String dateAsString;

    private String shortDateAsString;

    private Date date;
    
    /**
     * Starts true for every constructor, including the Parcel one, since the parcel does not carry
     * this field.
     */
    private boolean saveResultToDb=true;

    /**
     * Cache for getKeywordElements; null until the first call.
     */
    private String[] _keywordElements;

    /**
     * Cache for getLowercaseName, filled from name on first use and not refreshed afterwards.
     */
    private String lowercaseName;

    private boolean announcement;

    private boolean privateService;

    private CityService cityService;

    private String mediaUrl;

    private String potholeStatus;

    private String emptyResultsServiceCode311;

    private String privateOverride;

    public ExtendedRequestMetadata(){
        name = "";
        serviceCode = EMPTY_CODE;
    }

    public ExtendedRequestMetadata(Parcel source) {
        readFromParcel(source);
    }

    public ExtendedRequestMetadata(String name, String serviceCode, String serviceCode311) {
        this.name = name;
        this.serviceCode = serviceCode;
        this.serviceCode311 = serviceCode311;
    }

    public ExtendedRequestMetadata(String name, String serviceCode311) {
        this(name, (String) null, serviceCode311);
    }

    /**
     * serviceCode is left null here. The date fields are derived once from the service date and
     * stay null when it has none.
     */
    public ExtendedRequestMetadata(CityService cityService) {
        this(cityService.getServiceName(), null, cityService.getServiceCode311());

        this.description = cityService.getDescription();
        this.email = cityService.getEmail();
        this.link = cityService.getLink();
        this.phone = cityService.getPhone();
        this.metadata = cityService.isMetadata();
        this.keywords = cityService.getKeywords();
        this.date = cityService.getDate();
        this.shortDateAsString = date == null ? null : DATE_FORMAT.format(date);
        this.dateAsString = date == null ? null : "Notification issued " + shortDateAsString;
        this.announcement = cityService.isAnnouncement();
        this.privateService = cityService.isPrivateService();
        this.cityService = cityService;

        this.mediaUrl = cityService.getMediaUrl();
        this.sms = cityService.getSms();

    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public CityService getCityService() {
        return cityService;
    }

    public void setCityService(CityService cityService) {
        this.cityService = cityService;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public String getServiceCode311() {
        return serviceCode311;
    }

    public void setServiceCode311(String serviceCode311) {
        this.serviceCode311 = serviceCode311;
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

    public String getSms() {
        return sms;
    }

    public void setSms(String sms) {
        this.sms = sms;
    }

    public String getLowercaseName() {
        // Needs a non-null name on the first call; the result is computed once and then reused.
        if (lowercaseName == null)
            lowercaseName = name.toLowerCase();
        return lowercaseName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.serviceCode);
        dest.writeString(this.serviceCode311);
        dest.writeString(this.email);
        dest.writeString(this.link);
        dest.writeString(this.phone);
        dest.writeString(this.keywords);
        dest.writeString(this.mediaUrl);
        dest.writeString(this.sms);
        dest.writeByte(metadata ? (byte) 1 : (byte) 0);
        dest.writeByte(announcement ? (byte) 1 : (byte) 0);
        dest.writeByte(privateService ? (byte) 1 : (byte) 0);
    }

    private void readFromParcel(Parcel source) {
        this.name = source.readString();
        this.serviceCode = source.readString();
        this.serviceCode311 = source.readString();
        this.email = source.readString();
        this.link = source.readString();
        this.phone = source.readString();
        this.keywords = source.readString();
        this.mediaUrl = source.readString();
        this.sms = source.readString();
        // Any non-zero byte is read as true.
        this.metadata = source.readByte() != 0;
        this.announcement = source.readByte() != 0;
        this.privateService = source.readByte() != 0;
    }

    public static final Parcelable.Creator<ExtendedRequestMetadata> CREATOR = new Parcelable.Creator<ExtendedRequestMetadata>() {

        @Override
        public ExtendedRequestMetadata createFromParcel(Parcel source) {
            return new ExtendedRequestMetadata(source);
        }

        @Override
        public ExtendedRequestMetadata[] newArray(int size) {
            return new ExtendedRequestMetadata[size];
        }
    };

    public boolean isMetadata() {
        return metadata;
    }

    public void setMetadata(boolean metadata) {
        this.metadata = metadata;
    }

    @Override
    public int compareTo(ExtendedRequestMetadata another) {
        // Ordinary String ordering, which is case-sensitive: "Zebra" sorts before "apple" because
        // uppercase letters have lower code points.
        return name.compareTo(another.getName());
    }

    /**
     * Splits keywords on commas, then lowercases and trims each piece and caches the array. For
     * example "Pothole, Street Light " gives ["pothole", "street light"]. Trailing empty pieces
     * are dropped by split, so "a,b," yields two elements.
     */
    public String[] getKeywordElements() {
        if (_keywordElements == null) {
            if (keywords != null) {
                String[] elements = keywords.split(",");
                _keywordElements = new String[elements.length];
                for (int i = 0; i < elements.length; i++) {
                    String e = elements[i];
                    e = e.toLowerCase();
                    e = e.trim();
                    _keywordElements[i] = e;
                }
            } else
                _keywordElements = ZERO_ARRAY;
        }
        return _keywordElements;
    }

    public boolean isAlert() {
        // True only when the instance was built from a CityService that had a date.
        return !Utils.isBlank(dateAsString);
    }

    public Date getDate() {
        return date;
    }

    public String getDateAsString() {
        return dateAsString;
    }

    public String getShortDateAsString() {
        return shortDateAsString;
    }

	public boolean isSaveResultToDb() {
		return saveResultToDb;
	}

	public void setSaveResultToDb(boolean saveResultToDb) {
		this.saveResultToDb = saveResultToDb;
	}

    /**
     * The constraint is compared against lowercase text, so it must already be lowercase to match:
     * "pot" matches the keyword "pothole" but "Pot" does not. The method returns on the first hit,
     * checking the name before the keywords.
     */
    public boolean matches(CharSequence constraint) {

        /**
         * First match on name, it is nice to be lucky
         */
        if (getLowercaseName().contains(constraint)) {
            return true;
        }

        /**
         * Now try matching on the individual keywords
         */
        String[] keywordElements = getKeywordElements();
        for (String element : keywordElements) {
            if (element.contains(constraint)) {
                return true;
            }
        }

        return false;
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

    public String getPotholeStatus() {
        return potholeStatus;
    }

    public void setPotholeStatus(String potholeStatus) {
        this.potholeStatus = potholeStatus;
    }

    public String getPrivateOverride() {
        return privateOverride;
    }

    public void setPrivateOverride(String privateOverride) {
        this.privateOverride = privateOverride;
    }

    public String getEmptyResultsServiceCode311() {
        return emptyResultsServiceCode311;
    }

    public void setEmptyResultsServiceCode311(String emptyResultsServiceCode311) {
        this.emptyResultsServiceCode311 = emptyResultsServiceCode311;
    }
}

/*
 * Mutable holder for one report being built: the chosen metadata, the description and photo path,
 * addresses, emergency type, flags, the time, the GPS state and free-form attribute values. The
 * metadata is fixed at construction and everything else is set through setters. The boxed sms,
 * test and time fields stay null until set, so readers must handle null. Origination ties the
 * report's source to a ReportTask mode.
 */
package com.jalvaren.help911.model;

import android.location.Location;

import com.jalvaren.help911.enums.EmergencyType;
import com.jalvaren.help911.task.ReportTask;

import java.util.HashMap;

public class Request {

    private static final long serialVersionUID = -5381430508498434606L;
	private String description;

	private String photoFile;

	private RequestMetadata requestMetadata;

	/**
	 * These two address fields are package-private, so other classes in this package can read and
	 * write them directly without the accessors.
	 */
	AppAddress homeAddress;

	AppAddress mainAddress;

	private EmergencyType emergencyType;

	private Boolean sms;

	private Boolean test;

	private Long time;

	private String emergencyNumber;

	/**
	 * Defaults to true, so GPS counts as enabled unless a caller turns it off.
	 */
	private boolean gpsEnabled = true;

	private Location gpsLocation;

	private Origination origination = Origination.app;

	private String macAddress;

	/**
	 * Starts empty. The getter returns this same map, so callers' changes to it land in the
	 * request.
	 */
	private HashMap<String, Object> attributeValueMap = new HashMap<String, Object>(0);

	public Request(RequestMetadata requestMetadata) {
        this.requestMetadata = requestMetadata;

	}

    public RequestMetadata getRequestMetadata() {
        return requestMetadata;
    }

    public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}



	public String getPhotoFile() {
		return photoFile;
	}

	public void setPhotoFile(String photoFile) {
		this.photoFile = photoFile;
	}


	public HashMap<String, Object> getAttributeValueMap() {
		return attributeValueMap;
	}

	public void setAttributeValueMap(HashMap<String, Object> attributeValueMap) {
		this.attributeValueMap = attributeValueMap;
	}

	public AppAddress getHomeAddress() {
		return homeAddress;
	}

	public void setHomeAddress(AppAddress homeAddress) {
		this.homeAddress = homeAddress;
	}

	public AppAddress getMainAddress() {
		return mainAddress;
	}

	public void setMainAddress(AppAddress mainAddress) {
		this.mainAddress = mainAddress;
	}


	public EmergencyType getEmergencyType() {
		return emergencyType;
	}

	public void setEmergencyType(EmergencyType emergencyType) {
		this.emergencyType = emergencyType;
	}

	public Boolean getSms() {
		return sms;
	}

	public void setSms(Boolean sms) {
		this.sms = sms;
	}

	public void setTest(Boolean test) {
		this.test = test;
	}

	public Boolean getTest() {
		return test;
	}


	public void setTime(Long time) {
		this.time = time;
	}

	public Long getTime() {
		return time;
	}

	public void setEmergencyNumber(String emergencyNumber) {
		this.emergencyNumber = emergencyNumber;
	}

	public String getEmergencyNumber() {
		return emergencyNumber;
	}

	public boolean isGpsEnabled() {
		return gpsEnabled;
	}

	public void setGpsEnabled(boolean gpsEnabled) {
		this.gpsEnabled = gpsEnabled;
	}

	public void setGpsLocation(Location gpsLocation) {
		this.gpsLocation = gpsLocation;
	}

	public Location getGpsLocation() {
		return gpsLocation;
	}

	/**
	 * Requires both an address object and a location on it. A mainAddress with no location counts
	 * as absent.
	 */
	public boolean hasMainAddress() {
		return mainAddress != null && mainAddress.hasLocation();
	}


	public Origination getOrigination() {
		return origination;
	}

	public void setOrigination(Origination origination) {
		this.origination = origination;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	/**
	 * Each source maps to a ReportTask mode. app maps to null, meaning it has no special mode, and
	 * pebble maps to PebbleWatch.
	 */
	public enum Origination {
		app(null),
		pebble(ReportTask.Mode.PebbleWatch);

		private final ReportTask.Mode mode;

		Origination(ReportTask.Mode mode) {
			this.mode = mode;
		}

		public ReportTask.Mode getMode() {
			return mode;
		}
	}
}

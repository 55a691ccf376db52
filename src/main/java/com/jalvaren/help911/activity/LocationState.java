/*
 * Holds the address the app currently uses, whether the user changed it and a change time. These
 * three round-trip through a Bundle as JSON plus primitives. The backup address and the
 * detection-in-progress flag live only in memory.
 */
package com.jalvaren.help911.activity;

import android.location.Location;
import android.os.Bundle;

import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.util.Utils;

import org.json.JSONException;

public class LocationState {   
    /**
     * Keys are prefixed with the class name so they stay distinct from other entries in a shared
     * Bundle.
     */
    private static final String ADDRESS = LocationState.class.getName() + ".ADDRESS";
    private static final String CHANGED_BY_USER = LocationState.class.getName() + ".CHANGED_BY_USER";
    private static final String CHANGE_TIME = LocationState.class.getName() + ".CHANGE_TIME";

	private AppAddress address;
	private boolean changedByUser = false;
    private long changeTime;
    /**
     * Not written by writeToBundle, so this field and the next are lost when the state is rebuilt
     * from a bundle.
     */
    private AppAddress backupAddress;
    private boolean locationDetectionInProgress;

    private LocationState() {
    }

    public LocationState(AppAddress address, boolean changedByUser, long changeTime) {
        this.address = address;
        this.changedByUser = changedByUser;
        this.changeTime = changeTime;
    }

    /**
     * A null address writes no ADDRESS key, which fromBundle reads back as a null address.
     */
    public void writeToBundle(Bundle bundle) {
        if (address != null) {
            bundle.putString(ADDRESS, address.toJSON().toString());
        }
        bundle.putBoolean(CHANGED_BY_USER, changedByUser);
        bundle.putLong(CHANGE_TIME, changeTime);
    }

    /**
     * A null bundle gives a null address, changedByUser false and changeTime 0. A missing
     * CHANGE_TIME defaults to the current time, and a blank or unparsable address becomes null.
     */
    public static LocationState fromBundle(Bundle bundle) {
        if (bundle == null) {
            return new LocationState();
        } else {
            String addressJSON = bundle.getString(ADDRESS);
            AppAddress address = null;

            if (Utils.isNotBlank(addressJSON)) {
                try {
                    address = AppAddress.fromJSONString(addressJSON);
                } catch (JSONException e) {
                    // unparsable address is treated as missing
                }
            }

            boolean changedByUser = bundle.getBoolean(CHANGED_BY_USER);
            long changeTime = bundle.getLong(CHANGE_TIME, System.currentTimeMillis());

            return new LocationState(address, changedByUser, changeTime);
        }
    }

    /**
     * Marks the state as changed by the user, but leaves changeTime as it was.
     */
    public void update(AppAddress address) {
        this.address = address;
        this.changedByUser = true;
    }

	public Location getLocation() {
        if (this.address != null) {
            return this.address.getLocation();
        } else {
            return null;
        }
    }

	public AppAddress getAddress() {
		return address;
	}

    public long getChangeTime() {
        return changeTime;
    }

    /**
     * Only the address is cleared; changedByUser and changeTime are kept.
     */
    public void clear() {
        this.address = null;
    }

    public void setAddress(AppAddress address) {
        this.address = address;
    }

    public boolean isChangedByUser() {
        return changedByUser;
    }

    public void setChangedByUser(boolean changedByUser) {
        this.changedByUser = changedByUser;
    }

    public boolean isLocationDetectionInProgress() {
        return locationDetectionInProgress;
    }

    public void setLocationDetectionInProgress(boolean locationDetectionInProgress) {
        this.locationDetectionInProgress = locationDetectionInProgress;
    }

    public AppAddress getBackupAddress() {
        return backupAddress;
    }

    public void setBackupAddress(AppAddress backupAddress) {
        this.backupAddress = backupAddress;
    }
}

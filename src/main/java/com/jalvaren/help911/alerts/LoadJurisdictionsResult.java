/*
 * Carries the outcome of a jurisdiction lookup: the endpoint list found for an address and the
 * address itself. It also holds a newAddressAdded flag that starts false and changes only through
 * its setter.
 */
package com.jalvaren.help911.alerts;

import com.jalvaren.help911.model.AppAddress;

import java.io.Serializable;

public class LoadJurisdictionsResult implements Serializable {

    private ApiEndPointList apiEndPointList;

    private AppAddress appAddress;

    private boolean newAddressAdded = false;

    public LoadJurisdictionsResult(ApiEndPointList apiEndPointList, AppAddress appAddress) {
        this.apiEndPointList = apiEndPointList;
        this.appAddress = appAddress;
    }

    public boolean isJurisdictionIdDefined() {
        // Returns false both when no list came back and when the list reports no jurisdictions.
        return apiEndPointList != null && apiEndPointList.hasJurisdictions();
    }

    public ApiEndPointList getApiEndPointList() {
        return apiEndPointList;
    }

    public AppAddress getAppAddress() {
        return appAddress;
    }

    public boolean isNewAddressAdded() {
        return newAddressAdded;
    }

    public void setNewAddressAdded(boolean newAddressAdded) {
        this.newAddressAdded = newAddressAdded;
    }
}

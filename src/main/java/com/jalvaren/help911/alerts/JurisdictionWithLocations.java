/*
 * Pairs one jurisdiction endpoint with the addresses subscribed under it. Instances are the
 * entries of the subscription list in PushAlertSettingsStateV2, and being Serializable lets them
 * travel inside that state.
 */
package com.jalvaren.help911.alerts;

import androidx.core.util.ObjectsCompat;

import com.jalvaren.help911.model.ApiEndPoint;
import com.jalvaren.help911.model.AppAddress;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JurisdictionWithLocations implements Serializable {
    private ApiEndPoint apiEndPoint;

    private List<AppAddress> locations;

    public JurisdictionWithLocations() {
    }

    public JurisdictionWithLocations(ApiEndPoint apiEndPoint, List<AppAddress> locations) {
        this.apiEndPoint = apiEndPoint;
        this.locations = locations;
    }

    public ApiEndPoint getApiEndPoint() {
        return apiEndPoint;
    }

    public void setApiEndPoint(ApiEndPoint apiEndPoint) {
        this.apiEndPoint = apiEndPoint;
    }

    public List<AppAddress> getLocations() {
        // A null list reads as an empty list, but that list is immutable. Callers that add
        // addresses should use addAddress, which creates a real list first.
        return locations == null ? Collections.emptyList() : locations;
    }

    public void setLocations(List<AppAddress> locations) {
        this.locations = locations;
    }

    @Override
    public String toString() {
        return "JurisdictionWithLocations{" +
            "apiEndPoint=" + apiEndPoint +
            ", locations=" + locations +
            '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JurisdictionWithLocations that = (JurisdictionWithLocations) o;
        // Identity depends on the endpoint alone, so two entries with different address lists are
        // equal. addOrUpdateJurisdiction relies on this to find an existing entry and swap in new
        // locations.
        return ObjectsCompat.equals(apiEndPoint, that.apiEndPoint);
    }

    @Override
    public int hashCode() {
        return ObjectsCompat.hash(apiEndPoint);
    }

    public void addAddress(AppAddress appAddress) {
        if (this.locations == null) {
            this.locations = new ArrayList<>();
        }
        this.locations.add(appAddress);
    }
}

/*
 * Serializable holder for a list of ApiEndPoint items, plus a version number and an optional
 * AppAddress. The list may be null: isEmpty treats null and empty alike, and get, find,
 * hasJurisdictions and getApiEndPointsWithJurisdiction check it first, returning null, false or an
 * empty list. Lists passed to the constructor or setApiEndpoints are copied into a new ArrayList.
 * reOrder sorts the list by region type.
 */
package com.jalvaren.help911.alerts;

import com.jalvaren.help911.model.ApiEndPoint;
import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ApiEndPointList implements Serializable {

    /**
     * Candidate values for the stored version; nothing here branches on it.
     */
    public static final int VERSION_1 = 1;
    public static final int VERSION_2 = 2;
    public static final int VERSION_3 = 3;

    private static final String VERSION = "version";
    private static final String ITEMS_KEY = "items";
    private ArrayList<ApiEndPoint> apiEndPoints;
    private int version;

    private AppAddress appAddress;

    public ApiEndPointList(List<ApiEndPoint> apiEndPoints, int version) {
        // A null list stays null; otherwise the references are copied, so later changes to the
        // caller's list do not alter this one.
        this.apiEndPoints = apiEndPoints == null ? null : new ArrayList<ApiEndPoint>(apiEndPoints);
        this.version = version;
    }

    public List<ApiEndPoint> getApiEndPoints() {
        return apiEndPoints;
    }

    public boolean isEmpty() {
        return apiEndPoints == null || apiEndPoints.isEmpty();
    }

    @Override
    public String toString() {
        return "ApiEndPointList{" +
                "apiEndPoints=" + apiEndPoints +
                '}';
    }

    /**
     * An index past the end, or a null list, yields null.
     */
    public ApiEndPoint get(int index) {
        if(!isEmpty() && index < apiEndPoints.size()) {
            return apiEndPoints.get(index);
        }
        return null;
    }

    /**
     * Returns the first element whose key equals searchResult's key, using equals on the stored
     * element's key; returns null when the list is empty or nothing matches.
     */
    public ApiEndPoint find(ApiEndPoint searchResult) {
        if(isEmpty()) {
            return null;
        }
        for (ApiEndPoint endPoint : apiEndPoints) {
            if (endPoint.getKey().equals(searchResult.getKey())) {
                return endPoint;
            }
        }
        return null;
    }

    /**
     * True as soon as one endpoint has a non-blank jurisdiction; false for a null or empty list.
     */
    public boolean hasJurisdictions() {
        if (isEmpty()) {
            return false;
        }

        for (ApiEndPoint endpoint : apiEndPoints) {
            if (!Utils.isBlank(endpoint.getJurisdiction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always returns a new list, never null, holding the endpoints with non-blank jurisdictions in
     * their stored order.
     */
    public List<ApiEndPoint> getApiEndPointsWithJurisdiction() {
        List<ApiEndPoint> result = new ArrayList<ApiEndPoint>();
        if (isEmpty()) {
            return result;
        }
        for (ApiEndPoint endpoint : getApiEndPoints()) {
            if (!Utils.isBlank(endpoint.getJurisdiction())) {
                result.add(endpoint);
            }
        }
        return result;
    }

    public AppAddress getAppAddress() {
        return appAddress;
    }

    public void setAppAddress(AppAddress appAddress) {
        this.appAddress = appAddress;
    }

    /**
     * Ranks region types case-insensitively: city 0, county 1, state 2, anything else (including
     * null) 3. For example, [state, City, other, county] sorts to [City, county, state, other].
     */
    private static final Comparator<ApiEndPoint> REGION_TYPE_COMPARATOR = new Comparator<ApiEndPoint>() {

        @Override
        public int compare(ApiEndPoint entry0, ApiEndPoint entry1) {
            final int index0 = getRegionTypeValue(entry0.getRegionType());
            final int index1 = getRegionTypeValue(entry1.getRegionType());
            return index0 < index1 ? -1 : (index0 == index1 ? 0 : +1);
        }

        private int getRegionTypeValue(String regionType) {
            if ("city".equalsIgnoreCase(regionType)) {
                return  0;
            } else if ("county".equalsIgnoreCase(regionType)) {
                return  1;
            } else if ("state".equalsIgnoreCase(regionType)) {
            return  2;
        }
        return 3;
    }
};

    /**
     * Collections.sort is stable, so endpoints of the same rank keep their relative order; the
     * list must not be null here.
     */
    public void reOrder(){
        Collections.sort(apiEndPoints, REGION_TYPE_COMPARATOR);
    }

    public void setApiEndpoints(List<ApiEndPoint> apiEndpoints) {
        // Copies the argument; unlike the constructor, a null argument is not accepted.
        apiEndPoints = new ArrayList<ApiEndPoint>(apiEndpoints);
    }

    public void add(ApiEndPoint jurisdiction) {
        // Creates the list on first add when it was null.
        if(apiEndPoints == null) {
            apiEndPoints = new ArrayList<ApiEndPoint>();
        }
        apiEndPoints.add(jurisdiction);
    }
}

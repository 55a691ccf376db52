/*
 * Holds the push alert settings: the subscribed jurisdictions with their addresses, the
 * registration id, whether the app server accepted the registration, the chosen categories and the
 * time of the last server registration. The subscription list may be null; query methods treat
 * null as empty, and the mutators create a list on first use. Entries are matched in two ways.
 * findEndPoint, hasJurisdiction and remove compare jurisdiction strings, while
 * addOrUpdateJurisdiction and addAddressesToJurisdiction rely on equals.
 */
package com.jalvaren.help911.alerts;

import androidx.core.util.ObjectsCompat;

import com.jalvaren.help911.model.ApiEndPoint;
import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.util.Exclude;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PushAlertSettingsStateV2 implements Serializable {
    /**
     * Order matters here: jurisdiction() takes the first entry, and remove returns a position that
     * addOrUpdateJurisdiction can insert back into.
     */
    private List<JurisdictionWithLocations> subscribedLocations;

    private String registrationId;

    private boolean registeredOnAppServer;

    // excluded from saving; only carried along with the state
    @Exclude
    private List<PushCategory> categories;

    // date of last registration on the app server
    private Long lastServerRegistrationDate;

    public PushAlertSettingsStateV2() {
    }

    public PushAlertSettingsStateV2(List<JurisdictionWithLocations> subscribedLocations, List<PushCategory> categories) {
        this(subscribedLocations, null, categories);
    }

    public PushAlertSettingsStateV2(String registrationId, List<PushCategory> categories) {
        this(null, registrationId, categories);
    }

    public PushAlertSettingsStateV2(List<JurisdictionWithLocations> subscribedLocations, String registrationId,
                                    List<PushCategory> categories) {
        this.subscribedLocations = subscribedLocations;
        this.registrationId = registrationId;
        this.categories = categories;
    }

    public List<JurisdictionWithLocations> getSubscribedLocations() {
        return subscribedLocations;
    }

    public void setSubscribedLocations(List<JurisdictionWithLocations> subscribedLocations) {
        this.subscribedLocations = subscribedLocations;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public boolean isRegisteredOnAppServer() {
        return registeredOnAppServer;
    }

    public void setRegisteredOnAppServer(boolean registeredOnAppServer) {
        this.registeredOnAppServer = registeredOnAppServer;
    }

    public List<PushCategory> getCategories() {
        return categories;
    }

    public void setCategories(List<PushCategory> categories) {
        this.categories = categories;
    }

    public Long getLastServerRegistrationDate() {
        return lastServerRegistrationDate;
    }

    public void setLastServerRegistrationDate(Long lastServerRegistrationDate) {
        this.lastServerRegistrationDate = lastServerRegistrationDate;
    }

    /**
     * Linear scan that returns the first entry whose endpoint jurisdiction equals the id. Returns
     * null when nothing is subscribed or nothing matches.
     */
    public JurisdictionWithLocations findEndPoint(String jurisdictionId) {
        if (subscribedLocations == null) {
            return null;
        }
        for (JurisdictionWithLocations next : subscribedLocations) {
            if (next.getApiEndPoint().getJurisdiction().equals(jurisdictionId)) {
                return next;
            }
        }
        return null;
    }

    public JurisdictionWithLocations jurisdiction() {
        // The first subscribed entry serves as the primary jurisdiction; the result is null for a
        // null or empty list.
        return subscribedLocations != null && !subscribedLocations.isEmpty() ? subscribedLocations.get(0) : null;
    }

    public boolean hasSelectedCategories() {
        return getCategories() != null && !getCategories().isEmpty();
    }

    public boolean hasEnabledJurisdictions() {
        if (subscribedLocations == null) {
            return false;
        }

        for (JurisdictionWithLocations next : subscribedLocations) {
            // Returns true as soon as one endpoint has push enabled. addAddressesToJurisdiction
            // turns this flag off on the endpoint it touches.
            if (next.getApiEndPoint().isPushEnabled()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasJurisdictions() {
        if (subscribedLocations == null) {
            return false;
        }
        // Entries with a blank jurisdiction do not count, so a list that holds only such entries
        // gives false.
        return Iterables.any(subscribedLocations, input -> StringUtils.isNotBlank(input.getApiEndPoint().getJurisdiction()));
    }

    public boolean hasJurisdiction(ApiEndPoint endPoint) {
        return findEndPoint(endPoint.getJurisdiction()) != null;
    }

    public void addOrUpdateJurisdiction(JurisdictionWithLocations endPoint) {
        addOrUpdateJurisdiction(endPoint, -1);
    }

    /**
     * An index of -1 appends. Any other index inserts at that position and shifts later entries,
     * so it must lie between 0 and the current size.
     */
    public void addOrUpdateJurisdiction(JurisdictionWithLocations newEndpoint, int index) {
        if (subscribedLocations == null) {
            subscribedLocations = new ArrayList<>();
        }

        // The match uses JurisdictionWithLocations.equals, which compares only the endpoint, so an
        // entry for the same endpoint is found even when its addresses differ.
        Optional<JurisdictionWithLocations> existingEndPoint = Iterables.tryFind(subscribedLocations, input ->
            ObjectsCompat.equals(newEndpoint, input)
        );
        if (!existingEndPoint.isPresent()) {
            if (index == -1) {
                subscribedLocations.add(newEndpoint);
            } else {
                subscribedLocations.add(index, newEndpoint);
            }
        } else {
            // For an existing entry only its locations are replaced. Its endpoint object and
            // position stay the same, and the index argument is ignored.
            JurisdictionWithLocations oldEndPoint = existingEndPoint.get();
            oldEndPoint.setLocations(newEndpoint.getLocations());
        }

    }

    @Override
    public String toString() {
        return "PushAlertSettingsStateV2{" +
            "subscribedLocations=" + subscribedLocations +
            ", registrationId='" + registrationId + '\'' +
            ", registeredOnAppServer=" + registeredOnAppServer +
            ", categories=" + categories +
            ", lastServerRegistrationDate=" + lastServerRegistrationDate +
            '}';
    }

    // will return an index of removed jurisdiction
    public int remove(JurisdictionWithLocations jurisdiction) {
        if (subscribedLocations == null) {
            return -1;
        }
        // Builds a fresh list without every entry whose jurisdiction matches, then swaps it in, so
        // lists obtained earlier from getSubscribedLocations keep their old contents. Example: for
        // [A, B, C], removing B leaves [A, C] and returns 1. If several entries match, the index
        // of the last one is returned; -1 means no match.
        List<JurisdictionWithLocations> retval = new ArrayList<>();
        int index = 0;
        int result = -1;
        for (ApiEndPoint next : Iterables.transform(subscribedLocations, JurisdictionWithLocations::getApiEndPoint)) {
            if (!next.getJurisdiction().equals(jurisdiction.getApiEndPoint().getJurisdiction())) {
                retval.add(subscribedLocations.get(index));
            } else {
                result = index;
            }
            index++;
        }
        subscribedLocations = retval;
        return result;
    }

    public List<ApiEndPoint> getApiEndPoints() {
        if (subscribedLocations == null) {
            return null;
        }
        // Returns a new list copied from the entries, so adding or removing items in it leaves the
        // subscriptions unchanged. The result is null, not empty, when the list was never set.
        return Lists.newArrayList(Iterables.transform(subscribedLocations, JurisdictionWithLocations::getApiEndPoint));
    }

    // returns false if the address is auto-subscribed and the jurisdiction already has an
    // auto-subscribed address, true otherwise
    public boolean addAddressesToJurisdiction(ApiEndPoint selectedEndPoint, AppAddress appAddress) {
        if (subscribedLocations == null) {
            subscribedLocations = new ArrayList<>();
        }
        // The entry is located with ApiEndPoint.equals rather than by jurisdiction string.
        Optional<JurisdictionWithLocations> locationsWithEndPoint = Iterables.tryFind(subscribedLocations, input ->
            ObjectsCompat.equals(selectedEndPoint, input.getApiEndPoint()));
        if (!locationsWithEndPoint.isPresent()) {
            subscribedLocations.add(new JurisdictionWithLocations(selectedEndPoint, Lists.newArrayList(appAddress)));
            // Each successful add switches push off on the affected endpoint: here the passed one,
            // and further below the stored one. After that, hasEnabledJurisdictions no longer
            // counts it.
            selectedEndPoint.setPushEnabled(false);
            return true;
        }

        // Example: adding an auto-subscribed address where one already exists returns false and
        // changes nothing, while a second manual address is simply appended.
        if (appAddress.isAutoSubscribed() && Iterables.any(locationsWithEndPoint.get().getLocations(), input -> input.isAutoSubscribed())) {
            return false;
        }
        locationsWithEndPoint.get().addAddress(appAddress);
        locationsWithEndPoint.get().getApiEndPoint().setPushEnabled(false);
        return true;
    }
}

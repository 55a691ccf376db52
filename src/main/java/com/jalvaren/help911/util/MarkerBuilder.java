/*
 * Draws a list of MarkerInfo items as Google Map markers and keeps a marker-to-item map for info
 * windows and later lookups. buildMarkers and centerInCurrentLocation both hand their work to
 * MapOperationHelper, so when there is no map yet the work waits until the helper's mapEnabled
 * runs it. The queued runnables read the map and location fields when they run, not when they are
 * queued, so setMap has to come before the queue drains. Icons are decoded once per drawable
 * resource id and cached. The info-window adapter installed after each build reads the shared
 * marker map to decide whether to show an arrow.
 */
package com.jalvaren.help911.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.jalvaren.help911.ServiceRequest;
import com.jalvaren.help911.activity.BasicMapActivity;
import com.jalvaren.help911.core.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MarkerBuilder {
    /**
     * Default icon for items whose markerDrawable() returns null.
     */
    private int markerDrawableRes = R.drawable.place_marker;
    /**
     * Zoom level used by centerInCurrentLocation; it can be changed through setZoomFactor.
     */
    private int zoomFactor = 14;

    private BasicMapActivity activity;
    private GoogleMap map;
    /**
     * Decoded marker icons keyed by drawable resource id, kept for as long as the builder lives.
     */
    private SparseArray<BitmapDescriptor> markerDrawables = new SparseArray<>();

    private HashMap<Marker, MarkerInfo> markerToRequestMap = new HashMap<>();
    private MapOperationHelper mapOperationHelper;
    private LatLng location;

    public MarkerBuilder(GoogleMap map, BasicMapActivity activity, MapOperationHelper helper) {
        this.map = map;
        this.activity = activity;
        this.mapOperationHelper = helper;
    }

    public MarkerBuilder withMarkerDrawable(int markerDrawable) {
        this.markerDrawableRes = markerDrawable;
        return this;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    public void buildMarkers(final List<? extends MarkerInfo> markers, LatLng location, MarkerInfoOverride markerInfoOverride) {
        // The map is replaced before the work runs, so while the map isn't ready,
        // getMarkerToRequestMap returns an empty map until the queued build completes.
        markerToRequestMap = new HashMap<>();
        this.location = location;
        mapOperationHelper.runOrScheduleOperation(new Runnable() {
            @Override
            public void run() {
                Analytics.logFirebase("MarkerBuilder.buildMarkers()/runOrScheduleOperation, clearing map");
                // Clearing removes the markers of any earlier build, so each call shows only the
                // given list.
                map.clear();
                int added = 0;
                for (MarkerInfo markerInfo : markers) {
                    // TextUtils.equals handles null, so a ServiceRequest with a null status is
                    // still drawn; only an exact "closed" status is skipped.
                    if (markerInfo instanceof ServiceRequest &&
                            TextUtils.equals(((ServiceRequest) markerInfo).getStatus(), "closed")) {
                        continue;
                    }
                    LatLng latLng = new LatLng(markerInfo.getLat(), markerInfo.getLon());
                    Integer drawable = markerInfo.markerDrawable();
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(latLng)
                            .anchor(0.5f, 1)
                            .icon(resolveMarkerBitmap(drawable == null ? markerDrawableRes : drawable));
                    // When an override is given, it supplies both the title and the description in
                    // place of the item's own text.
                    String title = markerInfoOverride == null ? markerInfo.getTitle() : markerInfoOverride.overrideTitle(markerInfo);
                    String description = markerInfoOverride == null ? markerInfo.getDescription()
                            : markerInfoOverride.overrideDescription(markerInfo);

                    if (StringUtils.isNotBlank(title)) {
                        markerOptions.title(title);
                    }
                    if (StringUtils.isNotBlank(description)) {
                        // The snippet is capped at 200 characters including the ellipsis: a
                        // 250-character description becomes its first 197 characters plus "...".
                        markerOptions.snippet(StringUtils.abbreviate(description, 200));
                    }

                    Marker marker = map.addMarker(markerOptions);
                    // Keyed by the Marker the map returned, which is what the info-window adapter
                    // receives later.
                    markerToRequestMap.put(marker, markerInfo);
                    added++;
                }
                // The adapter is reinstalled after every build and reads markerToRequestMap when a
                // window opens, not when it is created.
                map.setInfoWindowAdapter(new CustomInfoWindow());
                Analytics.logFirebase("MarkerBuilder.buildMarkers()/runOrScheduleOperation completed, added: " + added);
            }
        }, map);
    }

    private BitmapDescriptor resolveMarkerBitmap(int drawable) {
        // Two items with the same drawable id decode the bitmap only once; the second item gets
        // the cached descriptor.
        BitmapDescriptor result = markerDrawables.get(drawable);
        if (result == null) {
            Bitmap bitmapRes = BitmapFactory.decodeResource(activity.getResources(), drawable);
            result = BitmapDescriptorFactory.fromBitmap(bitmapRes);
            markerDrawables.put(drawable, result);
        }
        return result;
    }

    public HashMap<Marker, MarkerInfo> getMarkerToRequestMap() {
        return markerToRequestMap;
    }

    public void centerInCurrentLocation() {
        // With no location, nothing is scheduled; the event is only logged and flushed.
        if (location != null) {
            mapOperationHelper.runOrScheduleOperation(new Runnable() {
                @Override
                public void run() {
                    if(Analytics.isFirebaseLogEnabled()) {
                        Analytics.logFirebase("MarkerBuilder.centerInCurrentLocation()/runOrScheduleOperation, calling activity.centerOnLocation(location, 14)" +
                                ", location is: " + location);
                    }
                    // Reads zoomFactor when the runnable runs, so a setZoomFactor call made before
                    // the map is ready still applies.
                    activity.centerOnLocation(location, zoomFactor);
                }
            }, map);
        } else {
            Analytics.logFirebase("MarkerBuilder.centerInCurrentLocation(): location is null!!!");
            Analytics.flushFirebase();
        }
    }

    public void setZoomFactor(int zoomFactor) {
        this.zoomFactor = zoomFactor;
    }

    private class CustomInfoWindow implements InfoWindowAdapter {

        /**
         * A fresh view is inflated for each window shown, so changes made here don't carry over to
         * other markers.
         */
        @Override
        public View getInfoContents(Marker marker) {
            View infoWindow = activity.getLayoutInflater().inflate(R.layout.request_info_window, null);
            Utils.setOrHideTextAttribute(R.id.title, infoWindow, marker.getTitle());
            Utils.setOrHideTextAttribute(R.id.description, infoWindow, marker.getSnippet());
            MarkerInfo markerInfo = markerToRequestMap.get(marker);
            View titlePanel = infoWindow.findViewById(R.id.text_panel);
            // Only items that report themselves as not clickable lose the arrow; markers with no
            // entry in the map keep it visible.
            if (markerInfo != null && !markerInfo.clickable()) {
                // non-clickable markers get no arrow
                infoWindow.findViewById(R.id.arrow).setVisibility(View.GONE);
                // setup NO-arrow layout
                ViewGroup.LayoutParams layoutParams = titlePanel.getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                infoWindow.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
            }

            return infoWindow;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null makes the Maps SDK use its default window frame and call
            // getInfoContents for the content.
            return null;
        }

    }

    public void setMap(GoogleMap map) {
        this.map = map;
    }

    /**
     * Both methods are called only when an override is passed to buildMarkers, and they replace
     * the item's title and description for display.
     */
    public interface MarkerInfoOverride {
        public String overrideTitle(MarkerInfo request);

        public String overrideDescription(MarkerInfo serviceRequest);
    }
}

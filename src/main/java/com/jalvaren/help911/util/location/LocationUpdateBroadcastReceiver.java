/*
 * Receives fused location results delivered through a PendingIntent broadcast. Each fix is stored
 * in a process-wide map keyed by the source id carried in the intent type, saved through
 * Datasource, and rebroadcast inside the app. The static getters read that map to return the
 * newest fix, or the most accurate recent one, across all sources. The map lives only in memory,
 * so it is empty until the first broadcast after the process starts.
 */
package com.jalvaren.help911.util.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.util.Analytics;
import com.jalvaren.help911.util.Utils;
import com.google.android.gms.location.LocationResult;

import java.util.HashMap;
import java.util.Set;

public class LocationUpdateBroadcastReceiver extends BroadcastReceiver {
    /**
     * Categories with this prefix carry the request name after the prefix.
     */
    private static final String REQUEST_PREFIX = "REQUEST_";
    private static final int REQUEST_PREFIX_LENGTH = REQUEST_PREFIX.length();

    public static final String LOCATION_UPDATE_ACTION = "com.fix311.LOCATION_UPDATE";
    public static final String LOCATION = "location";

    /**
     * Latest address per source id; a new fix replaces the earlier entry for the same id.
     */
    private static HashMap<Integer, AppAddress> lastLocationMap = new HashMap<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        LocationResult locationResult = LocationResult.extractResult(intent);
        // Intents without a LocationResult are only logged.
        if (locationResult != null) {
            String requestName = resolveRequestName(intent.getCategories());
            Location newLocation = locationResult.getLastLocation();
            if (Analytics.isFirebaseLogEnabled()) {
                Analytics.logFirebase("LocationUpdateBroadcastReceiver.onReceive: Received location " + Utils.describeLocation(newLocation, context) +
                        ", requestName = " + requestName);
            }

            // The intent type must be a decimal integer; otherwise parseInt throws and the fix is
            // not stored.
            int locationSourceId = Integer.parseInt(intent.getType());
            AppAddress lastAddress = new AppAddress(newLocation);
            lastLocationMap.put(locationSourceId, lastAddress);
            Log.i("LOCATION", "Received new location update: " + newLocation.toString() +" location-source:"+ locationSourceId +
                    ", requestName = " + requestName);

            // The same fix is written to all three saved slots.
            Datasource.saveLastAccurateLocation(newLocation, context);
            Datasource.saveLastGpsAccurateLocation(newLocation, context);
            Datasource.saveLastLocation(newLocation, context);
            notifyAboutLocationUpdate(context, newLocation);
        }else if (Analytics.isFirebaseLogEnabled()) {
            Analytics.logFirebase("!!!LocationUpdateBroadcastReceiver.onReceive, Received location null!!!");
        }
    }

    /**
     * Returns the text after the prefix for the first matching category, or null when none
     * matches.
     */
    private String resolveRequestName(Set<String> categories) {
        for (String category:categories){
            if(category.startsWith(REQUEST_PREFIX)){
                return category.substring(REQUEST_PREFIX_LENGTH);
            }
        }
        return null;
    }

    private void notifyAboutLocationUpdate(Context context, Location newLocation) {
        Intent intent = new Intent(LOCATION_UPDATE_ACTION);
        // Restricting the package keeps the rebroadcast inside this app; a failure to send is only
        // logged.
        intent.setPackage(context.getPackageName());
        intent.putExtra(LOCATION, newLocation);
        try {
            context.sendBroadcast(intent);
        }catch (Exception e){
            if (Analytics.isFirebaseLogEnabled()) {
                Analytics.logFirebase("!!!LocationUpdateBroadcastReceiver.notifyAboutLocationUpdate failed!!! " + Utils.exceptionStackTrace(e));
            }
        }

    }

    /**
     * Returns the newest address across sources, or null when the map is empty; on equal times the
     * entry seen first is kept.
     */
    public static AppAddress getLastKnownAddress(){
        AppAddress result = null;
        for (AppAddress value : lastLocationMap.values()) {
            if(result == null || result.getLocation().getTime() < value.getLocation().getTime()){
                result = value;
            }
        }
        return result;
    }

    public static Location getLastKnownLocation(){
        AppAddress lastKnownAddress = getLastKnownAddress();
        if(lastKnownAddress != null){
            return lastKnownAddress.getLocation();
        }
        return null;
    }

    /**
     * Keeps fixes strictly newer than now minus the period and returns the one with the smallest
     * accuracy radius. With a 60000 ms period at time 1000000, the threshold is 940000, so a fix
     * stamped exactly 940000 is excluded. Returns null if none qualifies.
     */
    public static Location getBestLastKnownLocationWithinTimePeriod(long timePeriodInMs){
        Location result = null;
        long timeThreshold = System.currentTimeMillis() - timePeriodInMs;
        for (AppAddress value : lastLocationMap.values()) {
            Location location = value.getLocation();
            if(location.getTime() > timeThreshold && (result == null || result.getAccuracy() > location.getAccuracy())){
                result = location;
            }
        }
        return result;
    }
}

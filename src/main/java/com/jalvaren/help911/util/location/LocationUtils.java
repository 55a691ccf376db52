/*
 * Provides location helpers: a Wi-Fi based lookup of saved addresses with a half-second result
 * cache, a GPS check that offers to open location settings, and a factory that builds Location
 * objects from raw coordinates.
 */
package com.jalvaren.help911.util.location;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;

import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.model.WifiIdentifier;
import com.jalvaren.help911.util.NetworkUtils;
import com.jalvaren.help911.util.Utils;

import java.util.List;

public class LocationUtils {

    /**
     * Zero means nothing has been resolved yet, so the first call always runs the lookup.
     */
    private static long lastSmartLocationTime;
    private static final long MAX_SMART_LOCATION_TTL = 500;
    private static AppAddress lastSmartLocation;

    public static AppAddress resolveSmartLocation(final Context context) {
        // Example: a lookup at t=1000 ms and a call at 1400 ms gives 400 < 500, so the cached
        // value is returned; at 1500 ms the lookup runs again. Null results are cached too.
        if (lastSmartLocationTime > 0) {
            final long thisTime = System.currentTimeMillis();
            if (thisTime - lastSmartLocationTime < MAX_SMART_LOCATION_TTL) {
                return lastSmartLocation;
            }
        }

        final AppAddress smartLocation = resolveSmartLocationImpl(context);
        lastSmartLocationTime = System.currentTimeMillis();
        lastSmartLocation = smartLocation;
        return smartLocation;
    }


    private static AppAddress resolveSmartLocationImpl(final Context context) {
        final List<WifiIdentifier> availableWifiIdentifiers = NetworkUtils.getAvailableWifiIdentifiers(context);
        // With no visible Wi-Fi, returns null without loading saved locations.
        if (availableWifiIdentifiers.isEmpty()) {
            return null;
        }

        final List<AppAddress> smartLocations = Datasource.loadSmartLocations(context);
        // Visible-network order wins: the first visible identifier that matches any saved address
        // decides the result, and among saved addresses with that identifier, the first one loaded
        // is returned.
        for (WifiIdentifier wifiIdentifier : availableWifiIdentifiers) {
            for (AppAddress smartLocation : smartLocations) {
                if (wifiIdentifier.equals(smartLocation.getWifiIdentifier())) {
                    return smartLocation;
                }
            }
        }

        return null;
    }

    public static boolean checkGps(final Activity activity) {
        // Shows the dialog and returns false right away, without waiting for the user's choice.
        if (!Utils.checkGPS(activity)) {
            Utils.createAlertDialogBuilder(activity)
                    .setMessage(R.string.please_enable_gps)
                    .setNegativeButton(R.string.btn_cancel, null)
                    .setPositiveButton(R.string.enable_gps, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Utils.startLocationSettingsActivity(Utils.getHostActivity(activity));
                        }
                    })
                    .show();
            return false;
        }

        return true;
    }

    public static Location toLocation(final double latitude, final double longitude, final long time) {
        // Only coordinates and time are set; the provider name "custom" marks the object as built
        // here.
        final Location location = new Location("custom");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        return location;
    }
}

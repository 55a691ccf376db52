/*
 * Reads Wi-Fi and connectivity state from system services and turns it into WifiIdentifier values
 * of SSID and BSSID. The current connection counts only when Wi-Fi is enabled, the SSID and BSSID
 * are non-blank, and the supplicant state maps to connected or obtaining an IP address; otherwise
 * these lookups return null. getAvailableWifiIdentifiers lists the current network first and then
 * the scan results, strongest signal first. The other helpers report whether any network is up and
 * read or set the Wi-Fi radio state.
 */
package com.jalvaren.help911.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.jalvaren.help911.model.WifiIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.CompareToBuilder;

public class NetworkUtils {

    private static Comparator<ScanResult> MAX_LEVEL_COMPARATOR = new Comparator<ScanResult>() {

        @Override
        public int compare(ScanResult lhs, ScanResult rhs) {
            // Putting rhs before lhs sorts in descending order, so a level of -40 comes before
            // -70; ties are broken by SSID, also descending. Results with the same level and SSID
            // compare as equal.
            return new CompareToBuilder().append(rhs.level, lhs.level).append(rhs.SSID, lhs.SSID).toComparison();
        }
    };

    public static WifiIdentifier getCurrentWifIdentifier(Context context) {
        WifiInfo wifiInfo = getCurrentWiFiInfo(context);
        return wifiInfo != null ? new WifiIdentifier(wifiInfo.getSSID(), wifiInfo.getBSSID()) : null;
    }

    public static String getCurrentWifiRouterId(Context context) {
        WifiInfo wifiInfo = getCurrentWiFiInfo(context);
        return wifiInfo != null ? wifiInfo.getBSSID() : null;
    }

    private static WifiInfo getCurrentWiFiInfo(Context context) {
        WifiInfo wifiInfo = null;
        WifiManager mng = getWifiManager(context);
        if (mng.isWifiEnabled()) {

            wifiInfo = mng.getConnectionInfo();
            if (wifiInfo != null && StringUtils.isNotBlank(wifiInfo.getBSSID()) && StringUtils.isNotBlank(wifiInfo.getSSID())) {
                SupplicantState supState = wifiInfo.getSupplicantState();
                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(supState);

                // OBTAINING_IPADDR is accepted too, so a network that is still getting its address
                // already counts as the current one.
                if (! NetworkInfo.DetailedState.CONNECTED.equals(state) && ! NetworkInfo.DetailedState.OBTAINING_IPADDR.equals(state)) {
                    wifiInfo = null;
                }
            } else {
                wifiInfo = null;
            }

        }
        return wifiInfo;
    }

    public static boolean isOnline(Context context) {
        boolean result = false;
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // isConnectedOrConnecting counts a network that is still connecting as online.
            result = (networkInfo != null && networkInfo.isConnectedOrConnecting());
        } catch (Exception e) {
            // Any failure while querying the service leaves the result false.
            Logger.e("network", "could not not get online status", e);
        }
        return result;
    }

    public static List<WifiIdentifier> getAvailableWifiIdentifiers(Context context) {
        WifiManager mng = getWifiManager(context);
        if (mng.isWifiEnabled()) {
            WifiIdentifier currentWifiIdentifier = NetworkUtils.getCurrentWifIdentifier(context);
            List<ScanResult> scanResults = mng.getScanResults();
            // Sized for the current network plus every scan result.
            List<WifiIdentifier> availableRouters = new ArrayList<WifiIdentifier>(scanResults != null ? 1 + scanResults.size() : 1);
            if (currentWifiIdentifier != null) {
                availableRouters.add(currentWifiIdentifier);
            }
            if (scanResults != null && ! scanResults.isEmpty()) {
                // sorted by signal level, strongest first
                Set<ScanResult> sortedResults = new TreeSet<ScanResult>(MAX_LEVEL_COMPARATOR);
                sortedResults.addAll(scanResults);
                for (ScanResult sr : sortedResults) {
                    // Scan results are not filtered against the current network, so it can appear
                    // a second time here.
                    availableRouters.add(new WifiIdentifier(sr.SSID, sr.BSSID));
                }
            }
            return availableRouters;
        }

        // With Wi-Fi off, the result is an empty immutable list, not null.
        return Collections.emptyList();
    }

    public static boolean isWiFiEnabled(Context context) {
        return getWifiManager(context).isWifiEnabled();
    }

    public static void setWiFiState(Context context, boolean enabled) throws Exception {
        getWifiManager(context).setWifiEnabled(enabled);
    }

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}

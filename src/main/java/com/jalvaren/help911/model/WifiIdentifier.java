package com.jalvaren.help911.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A Wi-Fi network: SSID and router BSSID. WifiInfo reports the SSID in double quotes while scan
 * results do not, so the quotes are dropped to let both sources compare equal.
 */
public class WifiIdentifier implements Serializable {

    private final String ssid;
    private final String bssid;

    public WifiIdentifier(String ssid, String bssid) {
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        this.ssid = ssid;
        this.bssid = bssid;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WifiIdentifier)) {
            return false;
        }
        WifiIdentifier other = (WifiIdentifier) o;
        return Objects.equals(ssid, other.ssid) && Objects.equals(bssid, other.bssid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ssid, bssid);
    }
}

/*
 * Caches resolved addresses by location, so that nearby repeat lookups skip the geocoders. A
 * single shared instance holds an LRUCache constructed with 1000. Callers read with getAppAddress
 * and write with putAppAddress, and both derive the same rounded string key.
 */
package com.jalvaren.help911.util.geocoding;

import android.location.Location;

import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.util.LRUCache;

import java.util.Locale;

public class GeoCoderCache {
    private static final GeoCoderCache INSTANCE = new GeoCoderCache();
    /**
     * The key type is Object, but every key stored through this class is a String from
     * locationKey.
     */
    private LRUCache<Object, AppAddress> cache = new LRUCache<Object, AppAddress>(1000);

    private GeoCoderCache() {}

    public static GeoCoderCache instance() {
        return INSTANCE;
    }

    public AppAddress getAppAddress(Location location) {
        return cache.get(locationKey(location));
    }

    public AppAddress putAppAddress(Location location, AppAddress address) {
        return cache.put(locationKey(location), address);
    }

    public int size() {
        return cache.size();
    }

    private static String locationKey(Location location) {
        // Both coordinates are rounded to four decimals, so 40.712776, -74.005974 becomes
        // "lat/40.7128/lon/-74.0060". Locale.ENGLISH keeps the decimal point a dot in every device
        // locale.
        return String.format(Locale.ENGLISH, "lat/%.4f/lon/%.4f", location.getLatitude(), location.getLongitude());
    }
}

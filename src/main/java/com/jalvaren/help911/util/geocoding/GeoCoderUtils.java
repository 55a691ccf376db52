/*
 * Turns a Location into an AppAddress. It checks the shared GeoCoderCache first. On a miss it asks
 * the platform Geocoder, and if that gives nothing or fails, it asks the Maps web API through
 * GeocoderMapsAPI. resolveAddress then merges the candidate Addresses field by field through the
 * accessor table and stores the result in the cache. The cache read and the cache write use the
 * same rounded key, so later lookups within about four decimal places reuse the result. distance
 * is a separate helper that gives the straight-line distance in meters between two coordinates.
 */
package com.jalvaren.help911.util.geocoding;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvaren.help911.Help911Application;
import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.util.AddressParser;
import com.jalvaren.help911.util.Analytics;
import com.jalvaren.help911.util.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class GeoCoderUtils {

    private static final String LOG_TAG = "GeoCoderUtils";

    /**
     * The same cap goes to both geocoders, so resolveAddress sees at most 5 candidates.
     */
    private static final int MAX_RESULTS = 5;

    /**
     * Order matters. CountryCodeAccessor runs before StateAccessor because StateAccessor reads the
     * country code already set on the AppAddress when it abbreviates the state.
     */
    private static final AddressFieldAccessor[] ACCESSORS = new AddressFieldAccessor[]{
            new CityAccessor(),
            new CountryCodeAccessor(),
            new StateAccessor(),
            new CountyAccessor(),
            new CountryAccessor(),
            new Address1Accessor(),
            new Address2Accessor(),
            new ZipAccessor(),
            new ThoroughfareAccessor(),
            new SubThoroughfareAccessor(),
            new BuildingNumberAccessor(),
    };

    /**
     *
     * @param context not null
     * @param location entry location
     * @return null is returned if can't geo-code address
     */
    @Nullable
    public static AppAddress getLocationAddress(@NonNull Context context,
                                                final Help911Application application,
                                                @NonNull Location location) throws IOException, GeoCodeException {

        final GeoCoderCache cache = GeoCoderCache.instance();

        { // first check in cache
            // A hit returns at once, with no network or geocoder call.
            final AppAddress cachedAppAddress = cache.getAppAddress(location);
            if (cachedAppAddress != null) {
                Log.i("PotholeAlert", "Cached GeoCoded address returned: " + Utils.getAddressString(cachedAppAddress, false, false));
                return cachedAppAddress;
            }
        }

        double lat = location.getLatitude();
        double lon = location.getLongitude();

        List<Address> addresses = null;
        // IOException from the platform geocoder is caught here and only reported when activity
        // tracking is on. Control then falls through to the web API.
        try {
            addresses = geocodeWithGoogleGeocoder(context, lat, lon);
            if (addresses == null || addresses.isEmpty()) {
                if (Analytics.isGoogleAnalyticsActivityTrackingEnabled(context)) {
                    Analytics.logMessage("Did not get any geo-coded address from location: " + location);
                }
            }
        } catch (IOException e) {
            if (Analytics.isGoogleAnalyticsActivityTrackingEnabled(context)) {
                Analytics.reportHandledException(e, "Failed to geocode location: " + location);
            }
        }

        // fall back to the Maps web API when the platform geocoder gave nothing
        if (addresses == null || addresses.isEmpty()) {
            // Exceptions from the web API are not caught. IOException and LimitExceededException,
            // which extends GeoCodeException, reach the caller through the throws clause.
            addresses = geocodeWithGoogleMapsApiGeocoder(context, application, lat, lon);
        }

        if (addresses != null && addresses.size() > 0) {
            final AppAddress appAddress = resolveAddress(location, addresses, context);
            // Only non-empty results are cached. A location that resolves to nothing is tried
            // again on every call.
            cache.putAppAddress(location, appAddress);

            Log.i("PotholeAlert", "GeoCoded address cached: Cache size is:" + cache.size() + "\n" +
                    "address: " + Utils.getAddressString(appAddress, false, false));
            return appAddress;
        } else {
            // Reached when both sources gave null or an empty list.
            return null;
        }
    }

    @NonNull
    private static AppAddress resolveAddress(@NonNull Location location, @NonNull List<Address> addresses, @NonNull Context context) {
        Log.d("PotholeAlert", "Address found: " + Collections.singletonList(addresses));

        // The AppAddress keeps the caller's location, not the coordinates of any candidate.
        final AppAddress appAddress = new AppAddress(location);

        final Locale currentLocale = context.getResources().getConfiguration().locale;
        final String language = currentLocale.getLanguage();
        // each field is taken from the first address that provides it
        for (AddressFieldAccessor accessor : ACCESSORS) {
            // The first candidate with a non-null value wins for each field. If candidate 0 has no
            // locality and candidate 1 has "Springfield", the city becomes Springfield, while
            // other fields can still come from candidate 0.
            for (Address address : addresses) {
                final String field = accessor.resolveField(address);
                if (field != null) {
                    accessor.setField(appAddress, field, language);
                    break;
                }
            }
        }
        return appAddress;
    }

    @Nullable
    private static List<Address> geocodeWithGoogleGeocoder(@NonNull Context context, double lat, double lon) throws IOException {
        // Results are requested in English whatever the device locale is.
        final Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);

        try {
            // This call can return null. The log counts null as 0, and the caller treats null like
            // an empty list.
            final List<Address> addresses = geocoder.getFromLocation(lat, lon, MAX_RESULTS);
            Log.i(LOG_TAG, "Found #" + (addresses == null ? 0 : addresses.size()) + " addresses with standard google-geocoder");
            return addresses;
        } catch (IOException e) {
            Log.w(LOG_TAG, "Failed to geocode location with standard google-geocoder", e);
            // The exception is rethrown after logging, so that getLocationAddress can report it
            // and fall back.
            throw e;
        }
    }

    @NonNull
    private static List<Address> geocodeWithGoogleMapsApiGeocoder(@NonNull Context context,
                                                                  final Help911Application help911App,
                                                                  double lat,
                                                                  double lon) throws IOException, LimitExceededException {
        // A new client is built on each call, and it also uses English.
        final GeocoderMapsAPI geocoderMapsAPI = new GeocoderMapsAPI(context, help911App, Locale.ENGLISH);

        try {
            final List<Address> addresses = geocoderMapsAPI.getFromLocation(lat, lon, MAX_RESULTS);
            Log.i(LOG_TAG, "Found #" + addresses.size() + " addresses with GeocoderMapsAPI");
            return addresses;
        } catch (IOException e) {
            Log.w(LOG_TAG, "Failed to geocode location with GeocoderMapsAPI");
            throw e;
        } catch (LimitExceededException e) {
            Log.w(LOG_TAG, "Failed to geocode location with GeocoderMapsAPI - LimitExceededException");
            throw e;
        }
    }

    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        final Location pointA = new Location( "point A" );
        pointA.setLatitude(lat1);
        pointA.setLongitude(lon1);

        final Location pointB = new Location( "point B" );
        pointB.setLatitude(lat2);
        pointB.setLongitude(lon2);

        // distanceTo gives meters as a float, widened here to double. The provider strings are
        // only labels.
        return pointA.distanceTo( pointB );
    }

    /**
     * resolveField returns null when the Address lacks the field. setField is only called from
     * resolveAddress with a non-null value.
     */
    interface AddressFieldAccessor {
        @Nullable
        String resolveField(Address address);

        void setField(AppAddress address, String value, String language);
    }

    static class CityAccessor implements AddressFieldAccessor {

        @Override
        @Nullable
        public String resolveField(Address address) {
            return address.getLocality();
        }

        @Override
        public void setField(AppAddress address, String value, String language) {
            address.setCity(value);
        }
    }

    static class CountryCodeAccessor implements AddressFieldAccessor {

        @Override
        @Nullable
        public String resolveField(Address address) {
            return address.getCountryCode();
        }

        @Override
        public void setField(AppAddress address, String value, String language) {
            address.setCountryCode(value);
        }
    }

    static class StateAccessor implements AddressFieldAccessor {

        @Override
        @Nullable
        public String resolveField(Address address) {
            return address.getAdminArea();
        }

        @Override
        public void setField(AppAddress address, String value, String language) {
            // resolveAddress always passes a non-null value here.
            if (value != null) {
                // If no abbreviation is found for this country code and name, the full admin area
                // name is kept.
                final String shortAdminArea = Utils.getStateAbbreviation(address.getCountryCode(), value);

                if (shortAdminArea != null) {
                    address.setState(shortAdminArea);
                } else {
                    address.setState(value);
                }
            }
        }
    }

    static class CountyAccessor implements AddressFieldAccessor {

        @Override
        @Nullable
        public String resolveField(Address address) {
            return address.getSubAdminArea();
        }

        @Override
        public void setField(AppAddress address, String value, String language) {
            address.setCounty(value);
        }
    }

    static class CountryAccessor implements AddressFieldAccessor {

        @Override
        @Nullable
        public String resolveField(Address address) {
            return address.getCountryName();
        }

        @Override
        public void setField(AppAddress address, String value, String language) {
            address.setCountry(value);
        }
    }

    static class Address1Accessor implements AddressFieldAccessor {

        @Override
        @Nullable
        public String resolveField(Address address) {
            // Address.getAddressLine returns null when the index is past the last line, so
            // addresses without that line are skipped.
            return address.getAddressLine(0);
        }

        @Override
        public void setField(AppAddress address, String value, String language) {
            address.setAddressLine1(value);
        }
    }

    static class Address2Accessor implements AddressFieldAccessor {

        @Override
        @Nullable
        public String resolveField(Address address) {
            // Index 1 is the second line. It is often absent, and then the next candidate is
            // tried.
            return address.getAddressLine(1);
        }

        @Override
        public void setField(AppAddress address, String value, String language) {
            address.setAddressLine2(value);
        }
    }

    static class ZipAccessor implements AddressFieldAccessor {

        @Override
        @Nullable
        public String resolveField(Address address) {
            return address.getPostalCode();
        }

        @Override
        public void setField(AppAddress address, String value, String language) {
            address.setZip(value);
        }
    }

    static class ThoroughfareAccessor implements AddressFieldAccessor {

        @Override
        @Nullable
        public String resolveField(Address address) {
            return address.getThoroughfare();
        }

        @Override
        public void setField(AppAddress address, String value, String language) {
            address.setThoroughfare(value);
        }
    }

    static class SubThoroughfareAccessor implements AddressFieldAccessor {

        @Override
        @Nullable
        public String resolveField(Address address) {
            return address.getSubThoroughfare();
        }

        @Override
        public void setField(AppAddress address, String value, String language) {
            address.setSubThoroughfare(value);
        }
    }

    static class BuildingNumberAccessor implements AddressFieldAccessor {

        @Override
        @Nullable
        public String resolveField(Address address) {
            // Building-number extraction is delegated to AddressParser. A null result moves on to
            // the next candidate.
            return AddressParser.resolveBuildingNumber(address);
        }

        @Override
        public void setField(AppAddress address, String value, String language) {
            address.setBuildingNumber(value);
        }
    }
}

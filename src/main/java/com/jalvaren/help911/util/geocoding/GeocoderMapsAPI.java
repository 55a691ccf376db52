/*
 * Reverse and forward geocoding against the Maps geocoding web API, returning platform Address
 * objects. Each public query builds a URL from a resource-configured base, the locale language and
 * an optional API key. fetchAddresses performs the GET and hands the body to parseJson. parseJson
 * turns each result into an Address through extractAddress, which offers each address component to
 * the processor table in order until one claims it. A quota status raises LimitExceededException,
 * while other non-OK statuses and parse errors leave the list empty or partly filled.
 */
package com.jalvaren.help911.util.geocoding;

import android.content.Context;
import android.location.Address;

import androidx.annotation.NonNull;

import com.jalvaren.help911.Help911Application;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.protocol.NoNetworkConnectionException;
import com.jalvaren.help911.util.IOUtils;
import com.jalvaren.help911.util.Logger;
import com.jalvaren.help911.util.Utils;
import com.jalvaren.help911.util.http.HttpResponse;
import com.jalvaren.help911.util.http.HttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a geocoder implementation on top of the Google Maps geocoding web API.
 */
public final class GeocoderMapsAPI {

	private static final String STATUS_OK = "OK";
	/**
	 * When the service reports this status, LimitExceededException is thrown instead of an empty
	 * list being returned.
	 */
	private static final String STATUS_OVER_QUERY_LIMIT = "OVER_QUERY_LIMIT";

	private final Context context;
	private Locale locale;
    private final Help911Application application;

	/**
	 * For each component, processors are tried in this order and the first that returns true
	 * claims it. A component whose types match none of them is ignored.
	 */
	static AddressFieldAccessor[] ADDRESS_FIELD_ACCESSORS = new AddressFieldAccessor[] {
			new StreetNumberProcessor(), // street_number
			new StreetProcessor(), // route

			new CountryProcessor(),
			new PostalCodeProcessor(),
			new LocalityProcessor(),
			new AdminAreaProcessor(),
			new SubAdminAreaProcessor(),
	};

	/**
	 * Constructor using the default locale.
	 */
	public GeocoderMapsAPI(@NonNull Context context, final Help911Application application) {
		// Uses the device default locale for both the request language and the created Address
		// objects.
		this(context, application,Locale.getDefault());
	}

	/**
	 * Constructor.
	 * 
	 * @param context used to read the geocoder api key
	 * @param locale language of the returned addresses
	 */
	public GeocoderMapsAPI(@NonNull Context context,final Help911Application application, Locale locale) {
		this.context = context;
		this.locale = locale;
        this.application= application;
	}

    @NonNull
    public List<Address> getFromLocation(double latitude, double longitude, int maxResults)
            throws IOException, LimitExceededException {

		// Bounds are inclusive. Values outside them throw the unchecked IllegalArgumentException
		// before any network call.
		if (latitude < -90 || latitude > 90) {
			throw new IllegalArgumentException("latitude == " + latitude);
		}
		if (longitude < -180 || longitude > 180) {
			throw new IllegalArgumentException("longitude == " + longitude);
		}

		// With latitude 40.5, longitude -73.25 and English, the request is the base URL, then
		// "/maps/api/geocode/json?latlng=40.5,-73.25&language=en", then the optional key
		// parameter.
		final StringBuilder sb = new StringBuilder();
		sb.append(geocodeUrl());
		sb.append("latlng=").append(latitude);
		sb.append(',').append(longitude);
		// Uses the constructor locale, as getFromLocationName does.
		sb.append("&language=").append(this.locale.getLanguage());

		appendApiKey(sb);

		return fetchAddresses(sb.toString(), maxResults);
	}

	@NonNull
    private List<Address> fetchAddresses(@NonNull String request, int maxResults)
            throws IOException, LimitExceededException {

		final List<Address> result = new ArrayList<Address>();

		try {
            // NoNetworkConnectionException is turned into IOException below, so callers deal with
            // only IOException and LimitExceededException.
            final HttpResponse response = HttpUtil.doGet(request,null,this.context);

            final int statusCode = response.getStatusCode();

			// Any other HTTP status yields an empty list and no exception.
			if (statusCode == HttpURLConnection.HTTP_OK) {

				InputStream responseStream = null;
				try {
					responseStream = response.getResponseStream();
					final String responseString = IOUtils.toString(responseStream);
					parseJson(result, maxResults, responseString);
				} finally {
					// The stream is closed even when reading or parsing throws.
					IOUtils.closeQuietly(responseStream);
				}
			}
		} catch (NoNetworkConnectionException e) {
			throw new IOException(e.getMessage());
		}

		return result;
	}

    @NonNull
    public List<Address> getFromLocationName(String locationName, int maxResults)
            throws IOException, LimitExceededException {

		if (locationName == null) {
			throw new IllegalArgumentException("locationName == null");
		}

		StringBuilder sb = new StringBuilder();
		sb.append(geocodeUrl());
		// This request starts with the sensor parameter, so the key and address parameters that
		// follow need their leading "&".
		sb.append("sensor=true");
		sb.append("&language=").append(Utils.encodeUrlParam(this.locale.getLanguage()));
		// The free-text name is URL-encoded, because it can contain spaces, commas and other
		// reserved characters.
		sb.append('&').append("address=").append(Utils.encodeUrlParam(locationName));

		appendApiKey(sb);

		return fetchAddresses(sb.toString(), maxResults);
	}

	/** The geocoding service's address is a setting: string geocoder_base_url. */
	private String geocodeUrl() {
		// The base address is looked up by name at run time. If no such string resource exists,
		// getIdentifier yields 0 and getString throws Resources.NotFoundException.
		final int id = this.context.getResources().getIdentifier("geocoder_base_url", "string", this.context.getPackageName());
		return this.context.getString(id) + "/maps/api/geocode/json?";
	}

	private void appendApiKey(@NonNull StringBuilder sb) {
		final String apiKey = this.context.getString(R.string.geocoder_api_key);
		// A blank key sends the request without a key parameter.
		if (Utils.isNotBlank(apiKey)) {
			sb.append("&key=").append(Utils.encodeUrlParam(apiKey));
		}
	}

	private void parseJson(@NonNull List<Address> out, int maxResults, @NonNull String responseString)
            throws LimitExceededException {
		try {
			final JSONObject json = new JSONObject(responseString);
			final String status = json.getString("status");
			if (status.equals(STATUS_OK)) {
				final JSONArray array = json.getJSONArray("results");
				// At most maxResults entries are taken, fewer if the array is shorter. Statuses
				// other than OK and OVER_QUERY_LIMIT add nothing.
				for (int i = 0; i < maxResults; i++) {
					if (i < array.length()) {
						final JSONObject addressJson = array.getJSONObject(i);
						final Address address = extractAddress(addressJson);
						out.add(address);
					} else {
						break;
					}
				}
			} else if (status.equals(STATUS_OVER_QUERY_LIMIT)) {
				throw new LimitExceededException();
			}
		} catch (LimitExceededException e) {
			// This rethrow keeps the quota exception from being swallowed by the generic catch
			// below.
			throw e;
		} catch (Exception e) {
			// Any JSON or extraction error is only logged. Addresses already added for earlier
			// results stay in the list.
			Logger.e(e, "Failed to parse address from JSON:\n" + responseString);
		}
	}

    @NonNull
    private Address extractAddress(@NonNull JSONObject addressJson) throws JSONException {
		// Each Address is tagged with the constructor locale.
		final Address address = new Address(this.locale);

		address.setFeatureName(addressJson.getString("formatted_address"));

		// get geometry

        final JSONObject geometry = addressJson.getJSONObject("geometry");

        final JSONObject location = geometry.getJSONObject("location");

        final double lat = location.getDouble("lat");
		address.setLatitude(lat);

        final double lng = location.getDouble("lng");
		address.setLongitude(lng);

		// get address components

        final JSONArray addressComponents = addressJson.getJSONArray("address_components");
		for (int i = 0; i < addressComponents.length(); i++) {
            final JSONObject addressComponent = addressComponents.getJSONObject(i);

			// The name and type values are read again for each processor tried. A missing
			// "long_name", "short_name" or "types" key throws JSONException, which fails the whole
			// parse.
			for (AddressFieldAccessor accessor : ADDRESS_FIELD_ACCESSORS) {
                final boolean process = accessor.process(addressComponent.getString("long_name"), addressComponent.getString("short_name"),
                        new HashSet<String>(Arrays.asList(toStringArray(addressComponent.getJSONArray("types")))), address);
				if (process) {
					break;
				}
			}
		}

		return address;
	}

	@NonNull
	static String[] toStringArray(@NonNull JSONArray array) throws JSONException {
		// Converts the component's "types" array so that the processors can test membership in a
		// set.
		final String[] result = new String[array.length()];
		for (int i = 0; i < result.length; i++) {
			result[i] = array.getString(i);
		}
		return result;
	}

	interface AddressFieldAccessor {

		boolean process(@NonNull String longName,
						@NonNull String shortName,
						@NonNull Set<String> types,
						@NonNull Address address);
	}

	/*
	 * AddressField accessors
	 */

	static class StreetNumberProcessor implements AddressFieldAccessor {

		@Override
		public boolean process(@NonNull String longName,
							   @NonNull String shortName,
                               @NonNull Set<String> types,
                               @NonNull Address address) {
			if (types.contains("street_number")) {
				// If both names are blank the component is not claimed, so later processors still
				// get to try it.
				if (Utils.isBlank(longName) && Utils.isBlank(shortName)) {
					return false;
				}
				if (Utils.isBlank(longName)) {
					longName = shortName;
				}
				String addressLine = address.getAddressLine(0);
				if (Utils.isBlank(addressLine)) {
					address.setAddressLine(0, longName);
				} else {
					address.setAddressLine(0, longName + " " + addressLine.trim());
				}
				return true;
			}
			return false;
		}
	}

	static class StreetProcessor implements AddressFieldAccessor {

		@Override
		public boolean process(@NonNull String longName,
                               @NonNull String shortName,
							   @NonNull Set<String> types,
							   @NonNull Address address) {
			if (types.contains("route")) {
				if (Utils.isBlank(longName) && Utils.isBlank(shortName)) {
					return false;
				}
				if (Utils.isBlank(longName)) {
					longName = shortName;
				}
				String addressLine = address.getAddressLine(0);
				if (Utils.isBlank(addressLine)) {
					address.setAddressLine(0, longName);
				} else {
					address.setAddressLine(0, addressLine.trim() + " " + longName);
				}
				return true;
			}
			return false;
		}
	}

	static class CountryProcessor implements AddressFieldAccessor {

		@Override
		public boolean process(@NonNull String longName,
                               @NonNull String shortName,
							   @NonNull Set<String> types,
							   @NonNull Address address) {
			if (types.contains("country")) {
				// The long name becomes the country name and the short name the country code, for
				// example "United States" and "US".
				address.setCountryName(longName);
				address.setCountryCode(shortName);
				return true;
			}
			return false;
		}
	}

	static class PostalCodeProcessor implements AddressFieldAccessor {

		@Override
		public boolean process(@NonNull String longName,
                               @NonNull String shortName,
							   @NonNull Set<String> types,
                               @NonNull Address address) {
			if (types.contains("postal_code")) {
				// Only the short form of the postal code is kept.
				address.setPostalCode(shortName);
				return true;
			}
			return false;
		}
	}

	static class LocalityProcessor implements AddressFieldAccessor {

		@Override
		public boolean process(@NonNull String longName,
                               @NonNull String shortName,
							   @NonNull Set<String> types,
                               @NonNull Address address) {
			if (types.contains("locality")) {
				// The long form is kept for the city.
				address.setLocality(longName);
				return true;
			}
			return false;
		}
	}

	static class AdminAreaProcessor implements AddressFieldAccessor {

		@Override
		public boolean process(@NonNull String longName,
                               @NonNull String shortName,
							   @NonNull Set<String> types,
                               @NonNull Address address) {
			// A state component stores its short form, for example "CA" rather than "California",
			// as the admin area.
			if (types.contains("administrative_area_level_1")) {
				// use short name for admin area
				address.setAdminArea(shortName);
				return true;
			}
			return false;
		}
	}

	static class SubAdminAreaProcessor implements AddressFieldAccessor {

		@Override
		public boolean process(@NonNull String longName,
                               @NonNull String shortName,
							   @NonNull Set<String> types,
                               @NonNull  Address address) {
			// A second-level area, such as a county, stores its short form too.
			if (types.contains("administrative_area_level_2")) {
				// use short name for subadmin area
				address.setSubAdminArea(shortName);
				return true;
			}
			return false;
		}
	}

}

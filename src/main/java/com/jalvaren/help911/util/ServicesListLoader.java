/*
 * Fetches the endpoints for an address's coordinates from the base service URL, keeps only entries
 * whose region is "911", and returns them reordered in an ApiEndPointList. Socket timeouts and
 * refused connections become ConnectionTimeoutException. A missing network or unparseable JSON is
 * logged and yields null, and other IOExceptions propagate to the caller.
 */
package com.jalvaren.help911.util;

import android.content.Context;
import android.location.Location;

import com.jalvaren.help911.alerts.ApiEndPointList;
import com.jalvaren.help911.model.ApiEndPoint;
import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.protocol.ConnectionTimeoutException;
import com.jalvaren.help911.protocol.NoNetworkConnectionException;
import com.jalvaren.help911.util.http.HttpUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ServicesListLoader implements Constants {
	private static String REGION_TYPE_911 = "911";

	public static ApiEndPointList loadApiEndPointForLocation(AppAddress appAddress, int timeoutInMillis, Context context) throws IOException, ConnectionTimeoutException {
		String serviceListUrl = getServiceListUrl(appAddress.getLocation(), context);
		try {
			// The same timeout value is passed for both timeout arguments of doGet.
			String serviceListJson = IOUtils.toString(HttpUtil.doGet(serviceListUrl, null, timeoutInMillis, timeoutInMillis, context).getResponseStream());
			return parseApiEndPointsJson(serviceListJson, context);
		} catch (SocketTimeoutException | ConnectException e) {
			Logger.e(e, "Failed to read API endpoint");
			throw new ConnectionTimeoutException(e);
		} catch (NoNetworkConnectionException | JSONException e) {
			Logger.e(e, "Failed to read API endpoint");
		}
		return null;
	}

	private static String getServiceListUrl(Location location, Context context) {
		String serviceListTemplate = GlobalParams.BASE_URL_SERVICES_SEARCH_BY_LAT_LONG_TEMPLATE.format(new String[]{
			Utils.getBaseReady311Url(context),
			"" + location.getLatitude(),
			"" + location.getLongitude()
		});
		// The region filter is appended after the formatted template, and parsing filters on the
		// same region again.
		String url = serviceListTemplate + "&region_type=" + REGION_TYPE_911;
		return url;
	}

	private  static ApiEndPointList parseApiEndPointsJson(String serviceListJson, Context context) throws JSONException {
		// A response that is not a JSON array throws JSONException, which the caller logs before
		// returning null.
		JSONArray arr = new JSONArray(new JSONTokener(serviceListJson));
		List<ApiEndPoint> apiEndPoints = new ArrayList<ApiEndPoint>(arr.length());
		for (int i = 0; i < arr.length(); i++) {
			JSONObject jObj = arr.getJSONObject(i);
			ApiEndPoint endPoint = ApiEndPoint.fromJson(jObj);

			// Calling equals on the constant means an endpoint with a null region is dropped, not
			// thrown on.
			if (REGION_TYPE_911.equals(endPoint.getRegion())) {
				apiEndPoints.add(endPoint);
			}
		}
		ApiEndPointList apiEndPointList = new ApiEndPointList(apiEndPoints, ApiEndPointList.VERSION_3);
		apiEndPointList.reOrder();
		return apiEndPointList;
	}

}

/*
 * Performs blocking GET and POST requests over HttpURLConnection and copies each reply fully into
 * memory, so the connection can be disconnected before the response is returned. doGet builds the
 * query string and follows 301/302 redirects itself. doPost writes an encoded body and lets the
 * connection follow redirects. Both pass the open streams to createResponse, which copies them
 * into a UrlConnectionResponseImpl and reports any status other than 200 or 201 through
 * trackException. I/O failures are reported the same way and then rethrown. executeNetworkRetries
 * wraps such calls and repeats those that fail with I/O errors other than file-not-found, pausing
 * for a fixed time between tries.
 */
package com.jalvaren.help911.util.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.jalvaren.help911.protocol.NoNetworkConnectionException;
import com.jalvaren.help911.util.Analytics;
import com.jalvaren.help911.util.IOUtils;
import com.jalvaren.help911.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

public final class HttpUtil {
	
	/**
	 * Both timeouts are in milliseconds, as setConnectTimeout and setReadTimeout expect, so each
	 * limit is 15 seconds.
	 */
	private static final int CONNECTION_TIMEOUT = 15000;
	private static final int RESPONSE_TIMEOUT = 15000;

	public static final String CONTENT_TPYE_APPLICATION_JSON = "application/json";

	/**
	 * Uses the 15-second defaults for both the connect and the read timeout.
	 */
	public static HttpResponse doGet(String resourceUrl, Map<String, String> urlParameters,
									 Context context) throws NoNetworkConnectionException, IOException {
		return doGet(resourceUrl, urlParameters, CONNECTION_TIMEOUT, RESPONSE_TIMEOUT, context);
	}
	
	public static HttpResponse doGet(String resourceUrl, Map<String, String> urlParameters,
									 int connectionTimout, int socketTimout,
									 Context context) throws NoNetworkConnectionException, IOException {
		String url = resourceUrl;
		// A null map leaves the URL exactly as given.
		if (urlParameters != null) {
			url = buildRequestUrl(resourceUrl, urlParameters);
		}
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		InputStream errorStream = null;
		try {
			connection = makeGetRequestWithRedirects(url, connectionTimout, socketTimout);

			// Both streams are consumed by createResponse before the finally block closes them and
			// disconnects, so the returned response holds only byte arrays.
			inputStream = connection.getInputStream();
			errorStream = connection.getErrorStream();
			return createResponse(connection, inputStream, errorStream, url, null, context);
		} catch (IOException ioException) {
			trackException(ioException, "GET", url, null, context);
			throw ioException;
		} finally {
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(errorStream);
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Opens GET connections in a loop and follows only 301 and 302 replies by reading Location.
	 * The first response with any other status ends the loop, and its still-open connection is
	 * returned for the caller to read and disconnect.
	 */
	private static HttpURLConnection makeGetRequestWithRedirects(String resourceUrl, int connectionTimout, int socketTimout) throws IOException {
		String url = resourceUrl;
		HttpURLConnection connection;
		while (true) {
			URL serverAddress = new URL(url);
			connection = (HttpURLConnection) serverAddress.openConnection();
			connection.setConnectTimeout(connectionTimout);
			connection.setReadTimeout(socketTimout);
			connection.setRequestMethod("GET");

			// Automatic following is turned off so that each hop passes through the loop below and
			// is logged.
			connection.setInstanceFollowRedirects(false);

			int responceCode;
			try {
				responceCode = connection.getResponseCode();
			} catch (IOException e) {
				// The connection is released before rethrowing, since the caller never receives
				// it.
				connection.disconnect();
				throw e;
			}
			// Redirects are followed manually.
			if (responceCode == HttpURLConnection.HTTP_MOVED_PERM || responceCode == HttpURLConnection.HTTP_MOVED_TEMP) {
				String location = connection.getHeaderField("Location");
				URL base = new URL(url);
				URL next;
				// A Location such as /login is resolved against the current URL, keeping its
				// scheme and host and replacing the path; any value starting with "http" is taken
				// as absolute.
				if (!location.startsWith("http")) {
					next = new URL(base, location); // Deal with relative URLs
				} else {
					next = new URL(location);
				}
				url = next.toExternalForm();
				Logger.i("REQUEST_LOG", "Perform redirect to the url: " + url);
				// The previous hop is disconnected before the next one is opened.
				connection.disconnect();
				continue;
			}
			break;
		}
		return connection;
	}
	
	private static void trackException(Exception ex, final String httpMethod, final String url, final String params, final Context context) {
		// Reports only when Analytics allows it for this context. The message is "Request: METHOD
		// URL", followed by the parameters when they are non-empty.
		if (Analytics.shouldSubmitReportTaskErrors(context)) {
			final String type = "Request: " + httpMethod + " " + url;
			String message = type;
			if (params != null && !params.isEmpty()) {
				message += "\nParams:\n" + params;
			}

			Analytics.reportHandledException(ex,message);
		}
	}


	/**
	 * Form-encodes the map into the body and passes a null content type, so the form-urlencoded
	 * default is sent.
	 */
	public static HttpResponse doPost(final String resourceUrl, final Map<String, String> urlParameters,
									  Context context) throws IOException,
			NoNetworkConnectionException {
		String params = getPostDataString(urlParameters);
		return doPost(resourceUrl, params, null, context);
	}
	
	public static HttpResponse doPost(final String resourceUrl, final String params, String contentType,
									  final Context context) throws NoNetworkConnectionException, IOException {
		HttpURLConnection connection = null;
		OutputStream outputStream = null;
		InputStream inputStream = null;
		InputStream errorStream = null;
		try {
			URL serverAddress = new URL(resourceUrl);
			connection = (HttpURLConnection) serverAddress.openConnection();
			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			connection.setReadTimeout(RESPONSE_TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			
			// Unlike doGet, POST lets the connection follow redirects on its own.
			connection.setInstanceFollowRedirects(true);
			
			// Content-Length is the UTF-8 byte count, not the character count: a body of "é" is
			// one character but two bytes.
			byte[] request = params.getBytes("UTF-8");
			
			connection.setRequestProperty("Content-Length", String.valueOf(request.length));
			// A null or blank contentType falls back to form encoding.
			connection.setRequestProperty("Content-Type", StringUtils.isNotBlank(contentType)? contentType : "application/x-www-form-urlencoded");
			connection.setRequestProperty("charset", "utf-8");
			outputStream = connection.getOutputStream();
			outputStream.write(request);
			// The body must be fully written before getInputStream, which completes the request
			// and waits for the reply.
			outputStream.close();
			
			inputStream = connection.getInputStream();
			errorStream = connection.getErrorStream();
			// The params are passed along only so that a bad status can be reported together with
			// them.
			return createResponse(connection, inputStream, errorStream, resourceUrl, params, context);
		}
		catch (IOException ioException) {
			trackException(ioException, "POST", resourceUrl, params, context);
			throw ioException;
		}
		finally {
			IOUtils.closeQuietly(outputStream);
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(errorStream);
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static HttpResponse createResponse(HttpURLConnection urlConnection, InputStream postResponse,
											   InputStream postErrorResponse, String url, final String params,
											   final Context context) throws IOException {
		// available() only sizes the initial buffer; IOUtils.copy reads the stream to its end.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(postResponse.available());

		IOUtils.copy(postResponse, byteArrayOutputStream);

		byteArrayOutputStream.close();

		ByteArrayOutputStream byteArrayErrorResponse = null;
		// byteArrayErrorResponse stays null when there is no error stream, and the response then
		// serves the main body.
		if (postErrorResponse != null) {
			byteArrayErrorResponse = new ByteArrayOutputStream(postErrorResponse.available());

			IOUtils.copy(postErrorResponse, byteArrayErrorResponse);

			byteArrayErrorResponse.close();
		}

		UrlConnectionResponseImpl response = new UrlConnectionResponseImpl(urlConnection,
				byteArrayOutputStream.toByteArray(), byteArrayErrorResponse != null ? byteArrayErrorResponse.toByteArray() : null);

		// A bad status is reported but the response is still returned: a 204 reply, for example,
		// is logged as "Invalid request code: 204" and passed back to the caller.
		if (response.getStatusCode() != HttpURLConnection.HTTP_OK
				&& response.getStatusCode() != HttpURLConnection.HTTP_CREATED) {
			trackException(new HttpException("Invalid request code: " + response.getStatusCode()),
					urlConnection.getRequestMethod(), url, params, context);
		}

		return response;
	}

	/**
	 * Joins entries as key=value pairs separated by "&", with each side URL-encoded in UTF-8, in
	 * the map's iteration order: {a="1 2", b="x&y"} gives "a=1+2&b=x%26y", and an empty map gives
	 * an empty string.
	 */
	private static String getPostDataString(Map<String, String> params) throws UnsupportedEncodingException{
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Entry<String, String> entry : params.entrySet()){
            if (first) {
				first = false;
			} else {
				result.append("&");
			}

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }
	
	/**
	 * Returns true as soon as any network known to the ConnectivityManager reports connected, and
	 * false when none does.
	 */
	public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfos = connMgr.getAllNetworkInfo();
        for (NetworkInfo nwinfo : networkInfos) {
            if (nwinfo.isConnected()) {
                return true;
            }
        }
        return false;
    }
	
	/**
	 * Appends each entry as an encoded query parameter and keeps any query already present, so
	 * adding q="a b" to a URL ending in "?x=1" gives "?x=1&q=a%20b".
	 */
	public static String buildRequestUrl(String resourceUrl, Map<String, String> urlParameters) {
		Uri.Builder uriBuilder = Uri.parse(resourceUrl).buildUpon();
		for (Entry<String, String> parameter : urlParameters.entrySet()) {
			uriBuilder.appendQueryParameter(parameter.getKey(), parameter.getValue());
		}
		return uriBuilder.build().toString();
	}

	/**
	 * Makes up to retryCnt + 1 attempts with retryPeriod milliseconds between them: with retryCnt
	 * 2 and retryPeriod 1000 there are at most three calls and two one-second pauses. Only
	 * network-type IOExceptions are retried, and the last one is rethrown. Any other exception,
	 * including an InterruptedException from the pause, propagates at once.
	 */
	public static <T> T executeNetworkRetries(Callable<T> callable, int retryCnt, int retryPeriod) throws Exception {
		for (int i = 0; i <= retryCnt; ++i) {
			try {
				return callable.call();
			} catch (IOException ioException) {
				boolean isNetworkException = isNetworkException(ioException);
				if (isNetworkException) {
					if (i == retryCnt) {
						throw ioException;
					} else {
						Thread.sleep(retryPeriod);
					}
				} else {
					throw ioException;
				}
			}
		}
		return null; // Reached only when retryCnt is negative
	}

	private static boolean isNetworkException(IOException ioException) {
		// Every IOException counts as a network failure except FileNotFoundException, which
		// HttpURLConnection throws for a 404 reply, so a missing resource is not retried.
		if (ioException instanceof FileNotFoundException) {
			return false;
		}
		return true;
	}

}

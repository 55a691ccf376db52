/*
 * Holds a fully read response body, and an optional error body, in memory while asking the
 * connection it was built from for the status code and URL.
 */
package com.jalvaren.help911.util.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class UrlConnectionResponseImpl implements HttpResponse {

	private HttpURLConnection urlConnection;
	private byte[] response;
	/**
	 * Null when the connection had no error stream.
	 */
	private byte[] errorResponse;
	
	public UrlConnectionResponseImpl(HttpURLConnection urlConnection, byte[] response,
									 byte[] errorResponse) {
		super();
		this.urlConnection = urlConnection;
		this.response = response;
		this.errorResponse = errorResponse;
	}

	@Override
	public String getContentType() {
		return null;
	}
	@Override
	public String getHeader(String headerName) {
		return null;
	}
	@Override
	public String[] getHeaders(String headerName) {
		return new String[0];
	}
	@Override
	public int getStatusCode() throws IOException {
		// Read from the connection on each call rather than stored.
		return this.urlConnection.getResponseCode();
	}
	@Override
	public String getRequestUrl() {
		return this.urlConnection.getURL().toString();
	}

	@Override
	public InputStream getResponseStream() {
		// The error body takes precedence whenever one was captured. Each call returns a fresh
		// stream over the stored bytes, so the body can be read more than once.
		if (errorResponse == null) {
			return new ByteArrayInputStream(response);
		} else {
			return new ByteArrayInputStream(errorResponse);
		}
	}

	@Override
	public void close() {
		this.urlConnection.disconnect();	

	}

}

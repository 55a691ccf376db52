/*
 * Describes a completed HTTP exchange: its status code, request URL, body stream, headers and
 * content type, plus close to release the underlying connection.
 */
package com.jalvaren.help911.util.http;

import java.io.IOException;
import java.io.InputStream;

public interface HttpResponse {
	public int getStatusCode() throws IOException;
	public String getRequestUrl();

	public InputStream getResponseStream() throws IllegalStateException, IOException;

	public String[] getHeaders(String headerName);
	public String getHeader(String headerName);

	public String getContentType();

	public void close();
}

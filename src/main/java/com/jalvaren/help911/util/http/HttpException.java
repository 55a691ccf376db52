/*
 * Checked exception with an optional message; HttpUtil builds one to report a response whose
 * status is neither 200 nor 201.
 */
package com.jalvaren.help911.util.http;

public class HttpException extends Exception {
	private static final long serialVersionUID = -4980146036852160141L;

	public HttpException() {
	}

	public HttpException(String detailMessage) {
		super(detailMessage);
	}
}

package com.jalvaren.help911.util;

import android.util.Log;

/**
 * Utility class writing log messages to logcat.
 * 
 */
public class Logger {
	
	/**
	 * Separator placed between message parts by buildString. All the varargs overloads use it.
	 */
	private static final String DELIMETER = " ";

	/**
	 * default log tag for application.
	 */
	public static final String LOG_TAG = "PotholeAlert";

	/**
	 * Write debug message to log.
	 * 
	 * @param messageParts
	 *            - parts of message to log.
	 */
	public static void debug(Object... messageParts) {
		// The level is checked first so buildString, and the toString call on every part, only
		// runs when the message will be written. By default Android treats INFO and above as
		// loggable for a tag, so debug and verbose stay silent unless enabled for this tag.
		if (Log.isLoggable(LOG_TAG, Log.DEBUG))
			Log.d(LOG_TAG, buildString(DELIMETER, messageParts));
	}

	/**
	 * Write debug message to log.
	 * 
	 * @param messageParts
	 *            - parts of message to log.
	 */
	public static void d(Object... messageParts) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG))
			Log.d(LOG_TAG, buildString(DELIMETER, messageParts));
	}

	/**
	 * Write info message to log.
	 * 
	 * @param messageParts
	 *            - parts of message to log.
	 */
	public static void info(Object... messageParts) {
		if (Log.isLoggable(LOG_TAG, Log.INFO))
			Log.i(LOG_TAG, buildString(DELIMETER, messageParts));
	}

	/**
	 * Write info message to log with custom exception.
	 * 
	 * @param messageParts
	 *            - parts of message to log.
	 * @param tr
	 *            - exception to log.
	 */
	public static void i(Throwable tr, Object... messageParts) {
		// The Throwable comes first so the varargs parts can stay last; Log.i appends its stack
		// trace.
		if (Log.isLoggable(LOG_TAG, Log.INFO))
			Log.i(LOG_TAG, buildString(DELIMETER, messageParts), tr);
	}

	/**
	 * Write error message to log.
	 * 
	 * 
	 * @param messageParts
	 *            - parts of message to log.
	 */
	public static void e(Object... messageParts) {
		if (Log.isLoggable(LOG_TAG, Log.ERROR))
			Log.e(LOG_TAG, buildString(DELIMETER, messageParts));
	}

	/**
	 * Write error message to log with custom exception.
	 * 
	 * @param messageParts
	 *            - parts of message to log.
	 * @param tr
	 *            - exception to log.
	 */
	public static void e(Throwable tr, Object... messageParts) {
		if (Log.isLoggable(LOG_TAG, Log.ERROR))
			Log.e(LOG_TAG, buildString(DELIMETER, messageParts), tr);
	}

	/**
	 * Write verbose message to log.
	 * 
	 * 
	 * @param messageParts
	 *            - parts of message to log.
	 */
	public static void v(Object... messageParts) {
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
			Log.v(LOG_TAG, buildString(DELIMETER, messageParts));
	}

	/**
	 * Write warning message to log.
	 * 
	 * @param messageParts
	 *            - parts of message to log.
	 */
	public static void w(Object... messageParts) {
		if (Log.isLoggable(LOG_TAG, Log.WARN))
			Log.w(LOG_TAG, buildString(DELIMETER, messageParts));
	}

	/**
	 * Write warning message to log with custom exception.
	 * 
	 * @param messageParts
	 *            - parts of message to log.
	 * @param tr
	 *            - exception to log.
	 */
	public static void w(Throwable tr, Object... messageParts) {
		if (Log.isLoggable(LOG_TAG, Log.WARN))
			Log.w(LOG_TAG, buildString(DELIMETER, messageParts), tr);
	}

	/**
	 * Write debug message to log.
	 * 
	 * @param tag
	 *            - tag of message to filter.
	 * @param msg
	 *            - message to log.
	 */
	public static void debug(String tag, String msg) {
		if (Log.isLoggable(tag, Log.DEBUG))
			Log.d(tag, msg);
	}

	/**
	 * Write debug message to log.
	 * 
	 * @param msg
	 *            - message to log.
	 */
	public static void d(String msg) {
		// No d(String, String) overload exists, so this binds to d(Object...). It logs
		// "PotholeAlert <msg>" under the default tag.
		d(LOG_TAG, msg);
	}

	/**
	 * Write info message to log.
	 * 
	 * @param tag
	 *            - tag of message to filter.
	 * @param msg
	 *            - message to log.
	 */
	public static void i(String tag, String msg) {
		if (Log.isLoggable(tag, Log.INFO))
			Log.i(tag, msg);
	}

	/**
	 * Write error message to log.
	 * 
	 * @param tag
	 *            - tag of message to filter.
	 * @param msg
	 *            - message to log.
	 */
	public static void error(String tag, String msg) {
		if (Log.isLoggable(tag, Log.ERROR))
			Log.e(tag, msg);
	}

	/**
	 * Write error message to log.
	 * 
	 * @param tag
	 *            - tag of message to filter.
	 * @param msg
	 *            - message to log.
	 * @param tr
	 *            - exception to log.
	 */
	public static void e(String tag, String msg, Throwable tr) {
		if (Log.isLoggable(tag, Log.ERROR))
			Log.e(tag, msg, tr);
	}

	/**
	 * Write verbose message to log.
	 * 
	 * @param tag
	 *            - Tag of message to filter.
	 * @param msg
	 *            - message to log.
	 */
	public static void v(String tag, String msg) {
		if (Log.isLoggable(tag, Log.VERBOSE))
			Log.v(tag, msg);
	}

	/**
	 * Write warning message to log.
	 * 
	 * @param tag
	 *            - Tag of message to filter.
	 * @param msg
	 *            - message to log.
	 */
	public static void w(String tag, String msg) {
		if (Log.isLoggable(tag, Log.WARN))
			Log.w(tag, msg);
	}

	/**
	 * Build string from message parts.
	 * 
	 * @param delimiter
	 *            message parts delimetr
	 * @param concatenatedParts
	 *            parts of message to build.
	 * @return builded string.
	 */
	public final static String buildString(final String delimiter, final Object... concatenatedParts) {
		// Reserves one delimiter per part, which is one more than is used. For 3 parts with " ",
		// that is 3 plus the parts' lengths.
		int predictCapacity = delimiter.length() * concatenatedParts.length;

		for (int i = 0; i < concatenatedParts.length; i++) {
			Object word = concatenatedParts[i];
			if (word != null) {
				// Null parts add nothing here, but append writes them as "null" (4 chars), so the
				// builder may grow. toString runs twice per part, so it should have no side
				// effects.
				predictCapacity += word.toString().length();
			}
		}

		StringBuilder resString = new StringBuilder(predictCapacity);

		for (int i = 0; i < concatenatedParts.length; i++) {
			Object word = concatenatedParts[i];
			// The delimiter goes only between parts: ("a", null, 7) gives "a null 7". An empty
			// array gives "".
			if (i > 0) {
				resString.append(delimiter);
			}
			resString.append(word);
		}
		return resString.toString();
	}
}

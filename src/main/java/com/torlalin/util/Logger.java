package com.torlalin.util;

import java.util.Calendar;

/**
 * Static-only logger that writes every message to standard output.
 */
public class Logger {

	private static final char DELIMITER = ' ';

	private static final String EXCEPTION = "X";
	private static final String DEVELOPMENT = "D";

	/**
	 * Private constructor; Logger only has static methods.
	 * 
	 */
	private Logger() {
	}

	/**
	 * Exception logging is disabled; this does nothing.
	 * 
	 * @param ex
	 *            an exception
	 * @return void
	 */
	public final static void ex(Throwable ex) {
	}

	/**
	 * Like the single-argument form, this also does nothing, so the message is dropped.
	 */
	public final static void ex(Throwable ex, String message) {
	}

	/**
	 * Log a development message
	 * 
	 * @param message
	 *            a debug message
	 * @return void
	 */
	public final static void dev(String message) {
		logMessage(message, DEVELOPMENT);
	}

	/**
	 * Generate a log message by format together a severity, timestamp, and
	 * message
	 * 
	 * @param message
	 *            a user message
	 * @param severity
	 *            the severity (ie Notice, Error)
	 * @return void
	 */

	protected static final void logMessage(String message, String severity) {
		// Retrieve a calendar object
		Calendar now = Calendar.getInstance();

		// Append the text into the buffer
		StringBuffer textBuffer = new StringBuffer();
		// HOUR is the 12-hour field (0-11) with no AM/PM marker, and fields are not zero-padded.
		// For example, 9:05:03.007 prints as "9:5:3:7".
		textBuffer.append(now.get(Calendar.HOUR)).append(':').append(
				now.get(Calendar.MINUTE)).append(':').append(
				now.get(Calendar.SECOND)).append(':')
				.append(now.get(Calendar.MILLISECOND)).append(DELIMITER)
				.append('[').append(severity).append(']').append(DELIMITER)
				.append(message);

		// Send log message
		System.out.println(textBuffer.toString());
	}

}

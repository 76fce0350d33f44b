package com.pelviza.xbna.app.utils;

import java.text.DateFormat;
import java.util.Locale;

/**
 * Utility class that offers several static methods for time management.
 * 
 */
public class TimeUtils {

	// Constants.
	public static final String PATTERN_ELAPSED = "^([0-9]{1,2}):([0-9]{1,2})$"; //$NON-NLS-1$
	/**
	 * Matches h:m:s with one or two digits per field. PATTERN_ELAPSED above has only two fields.
	 */
	public static final String PATTERN_DURATION = "^([0-9]{1,2}):([0-9]{1,2}):([0-9]{1,2})$"; //$NON-NLS-1$

	/**
	 * A shared DateFormat instance, which is not synchronized, so concurrent use needs external
	 * locking.
	 */
	public static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM,
			Locale.getDefault());

	/**
	 * Returns a formatted time with the format hh:mm:ss given an amount of seconds.
	 * <p>The returned time string does not show the hours field if the {@code includeHours} flag is set to {@code false}.</p>
	 * 
	 * @param secondsTime The seconds to transform.
	 * @param includeHours Whether to include the hours field.
	 * 
	 * @return The time transformed into a string with format hh:mm:ss or mm:ss depending on {@code includeHours} flag.
	 */
	public static String formatTime(long secondsTime, boolean includeHours) {
		// For example, 3725 seconds gives 1 hour, 2 minutes and 5 seconds, formatted as
		// "01:02:05". With includeHours false the hours are dropped, not folded into the minutes,
		// so the result is "02:05".
		long seconds = secondsTime % 60;
		long minutes = (secondsTime % 3600) / 60;
		long hours = (secondsTime / 3600);

		StringBuilder sb = new StringBuilder();
		// Add the hours if are required.
		if(includeHours) {
			// Pads single-digit values with a leading zero. Hours of 100 or more print in full,
			// and negative input gives values such as "0-5".
			sb.append(String.valueOf(hours).length() == 1 ? ("0" + String.valueOf(hours)) : String.valueOf(hours));
			sb.append(":"); //$NON-NLS-1$
		}
		sb.append(String.valueOf(minutes).length() == 1 ? ("0" + String.valueOf(minutes)) : String.valueOf(minutes)); //$NON-NLS-1$
		sb.append(":"); //$NON-NLS-1$
		sb.append(String.valueOf(seconds).length() == 1 ? ("0" + String.valueOf(seconds)) : String.valueOf(seconds)); //$NON-NLS-1$
		return sb.toString();
	}
}

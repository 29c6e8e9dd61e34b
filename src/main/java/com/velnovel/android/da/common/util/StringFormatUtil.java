/*
 * Formats with Locale.US so the output doesn't follow the device's locale conventions.
 */
package com.velnovel.android.da.common.util;

import java.util.Locale;

/**
 * Utility class for string formatting.
 * 
 */
public final class StringFormatUtil {

	public static String format(String pattern, Object... args) {
		return String.format(Locale.US, pattern, args);
	}
}

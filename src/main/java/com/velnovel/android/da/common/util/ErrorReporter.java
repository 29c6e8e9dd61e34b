package com.velnovel.android.da.common.util;

import android.content.Context;

/**
 * ErrorReporter is used to initialize the error reporting library and log exceptions caught internally
 */
public final class ErrorReporter {
	// //////////////////////////////////////////////////////////////////////////////
	// PUBLIC METHODS

	/**
	 * Initializes the error reporting library for the application.
	 * 
	 * @param context A Context for the Activity being initialized
	 */
	public static void initAnalytics(Context context) {
		b.a.a.a.c_2.a(context, new com.a.a.a_2());
	}

	/**
	 * Logs a caught exception with the error reporting library.
	 * 
	 * @param exception Exception object caught
	 * @param methodName String indicating the method in which the exception was caught
	 */
	public static void logError(Exception exception, String methodName) {
		// Only the method name and exception message reach the call. A null message is
		// concatenated as the text "null".
		com.a.a.a_2.a(methodName + " Exception: " + exception.getMessage());
	}
}

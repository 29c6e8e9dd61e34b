package com.velnovel.android.da.common.config;

/**
 * Purpose: Contains keys of values stored in the shared preferences
 */
public final class PreferenceKeys
{
	/**
	 * Whether the user ticked "don't show again" on the on-boarding screens.
	 */
	public static final String DONT_SHOW_AGAIN = "dont_show_again";
}

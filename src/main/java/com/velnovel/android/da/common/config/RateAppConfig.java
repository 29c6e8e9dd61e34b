package com.velnovel.android.da.common.config;

/**
 * Purpose: Contains keys and settings to use for rate app feature
 */
public final class RateAppConfig
{
	/**
	 * Key strings below are non-final statics. Readers and writers of a stored value must use the
	 * same string.
	 */
	public static final byte[] encodedA = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
													   0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	public static final byte[] encodedB = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	public static String wifiAlignKey = "isWiFiAlignMobile";
	/**
	 * Delay in milliseconds.
	 */
	public static long delayMillis = 500;
	public static String lastDataLimitKey = "lastDataLimit";
	/**
	 * Value returned when no stored number exists.
	 */
	public static int defaultInt = -1;
	public static String defaultString = "";
	public static String sharedPlanKey = "shared_plan";
	public static String groupPinKey = "group_pin";

	/**
	 * PURPOSE: Defines the possible result types of the rate app popup (dialog) that the user may
	 * choose
	 */
	public enum RateAppChoice
	{
		/**
		 * The outcome the user picked in the rate app dialog.
		 */
		UNKNOWN,
		OK,
		LATER,
		NEVER,
		DONTENJOYAPP
	}

}

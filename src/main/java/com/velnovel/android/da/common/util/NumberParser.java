package com.velnovel.android.da.common.util;

/**
 * Parses numbers from text that may be missing or malformed, such as stored preferences or
 * network codes.
 */
public final class NumberParser
{
	/**
	 * Returns 0 for null, empty or malformed text. Surrounding spaces are ignored.
	 */
	public static int toInt(final String text)
	{
		int value = 0;
		if (text != null)
		{
			try
			{
				value = Integer.parseInt(text.trim());
			}
			catch (NumberFormatException e)
			{
				Logger.warn("NumberParser", "Not an int [" + text + "]");
			}
		}

		return value;
	}

	/**
	 * Returns 0 for null, empty or malformed text. Surrounding spaces are ignored.
	 */
	public static long parseLong(final String text)
	{
		long value = 0L;
		if (text != null)
		{
			try
			{
				value = Long.parseLong(text.trim());
			}
			catch (NumberFormatException e)
			{
				Logger.warn("NumberParser", "Not a long [" + text + "]");
			}
		}

		return value;
	}
}

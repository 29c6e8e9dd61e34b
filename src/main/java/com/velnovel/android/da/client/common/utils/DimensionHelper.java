/*
 * Converts dp to pixels using the display density, truncating the fraction: 3 dp at density 1.5
 * gives 4.5, returned as 4.
 */
package com.velnovel.android.da.client.common.utils;

import android.content.res.Resources;
import android.util.TypedValue;

public final class DimensionHelper {
	private static String TAG = "ResourceHelper";
	
	public static int toPixels(Resources resources, int dp)
	{
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
	}
}

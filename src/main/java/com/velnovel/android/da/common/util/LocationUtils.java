package com.velnovel.android.da.common.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public final class LocationUtils
{
	/**
	 * Looks up the ISO country code of a location with the platform geocoder. Returns null when
	 * no geocoder is present, the lookup fails or the location is in no country.
	 */
	public static String getCountryFromLocation(final Context context, final Location location)
	{
		String country = null;
		if (location != null && Geocoder.isPresent())
		{
			try
			{
				Geocoder geocoder = new Geocoder(context, Locale.getDefault());
				List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				if (addresses != null && !addresses.isEmpty())
				{
					country = addresses.get(0).getCountryCode();
				}
			}
			catch (IOException e)
			{
				Logger.warn("LocationUtils", "Geocoder lookup failed [" + e.getMessage() + "]");
			}
			catch (IllegalArgumentException e)
			{
				Logger.warn("LocationUtils", "Invalid location [" + e.getMessage() + "]");
			}
		}

		return country;
	}
}

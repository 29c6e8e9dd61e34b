/*
 * Sums and compares per-device quotas from a list of shared-plan devices. One method asks whether
 * the quotas add up to more than zero. The other asks whether a given total is split equally
 * across the devices, with at most one device allowed to also hold the leftover of the integer
 * division.
 */
package com.velnovel.android.da.common.util;

import com.velnovel.android.da.common.sdk.entities.SharedPlanDevice;

import java.util.List;

public final class DeviceQuotas 
{
	public static boolean hasQuota(final List<SharedPlanDevice> planDevices) 
	{
		boolean toReturn = false;
		long totalQuota = 0L;

		for (final SharedPlanDevice planDevice : planDevices) 
		{
			totalQuota += planDevice.getQuota();
		}

		if (totalQuota > 0L) 
		{
			toReturn = true;
		}

		return toReturn;
	}
	
	public static boolean isEvenlySplit(final List<SharedPlanDevice> planDevices, final long quotaValue) 
	{
		boolean toReturn = true;

		// Integer division: a total of 10 over 3 devices gives splitQuota 3 and remainder 1, so
		// quotas 3, 4, 3 pass in any order and 2, 4, 4 fail. An empty list makes size zero, and
		// this long division throws ArithmeticException.
		long splitQuota = quotaValue / planDevices.size();
		long remainder = quotaValue - (splitQuota * planDevices.size());
		boolean remainderFound = false;

		for (final SharedPlanDevice planDevice : planDevices) 
		{
			if (planDevice.getQuota() != splitQuota) 
			{
				// Only the first device whose quota equals splitQuota + remainder is accepted; a
				// second such device, or any device when remainder is zero, falls to the else
				// branch and fails the check.
				if (remainder > 0L && !remainderFound) 
				{
					if (planDevice.getQuota() == splitQuota + remainder) 
					{
						remainderFound = true;
					}
					else 
					{
						toReturn = false;
					}
				}
				else
				{
					toReturn = false;
				}
			}
		}

		return toReturn;
	}
}

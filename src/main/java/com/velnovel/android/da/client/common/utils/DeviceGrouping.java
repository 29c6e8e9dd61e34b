/*
 * Groups shared-plan devices by their user's display name, keeping each group in input order;
 * devices whose user has no display name are left out.
 */
package com.velnovel.android.da.client.common.utils;

import com.velnovel.android.da.common.sdk.entities.SharedPlanDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class DeviceGrouping {
	public static HashMap<String, List<SharedPlanDevice>> groupDevicesByName(List<SharedPlanDevice> deviceList) {
		HashMap<String, List<SharedPlanDevice>> deviceGroups = new HashMap<>();

		for (SharedPlanDevice device : deviceList) {
			String userName = device.getSharedPlanUser().getDisplayName();
			if (userName != null) {
				// The first device seen for a name creates its list, and later devices with the
				// same name are appended to it.
				if (deviceGroups.get(userName) == null) {
					deviceGroups.put(userName, new ArrayList<SharedPlanDevice>());
				}
				deviceGroups.get(userName).add(device);
			}
		}

		return deviceGroups;
	}
}

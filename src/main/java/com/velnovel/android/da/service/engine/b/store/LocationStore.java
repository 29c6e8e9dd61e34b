/*
 * Declares saving Location entities, reading one by a location id plus a mobile subscriber id, and
 * listing all; StoreFacade extends it.
 */
package com.velnovel.android.da.service.engine.b.store;

import com.velnovel.android.da.common.sdk.entities.Location;
import com.velnovel.android.da.service.engine.persistentStore.entities.UpgradeMapping;
import com.velnovel.android.da.service.engine.persistentStore.legacy.UpgradeMappingHolder;

import java.util.List;

public interface LocationStore
{

	// ==================
	// LOCATION:
	// ==================

	public boolean saveLocation(Location locationToSave);

	public Location getLocation(int locationId, int mobileSubscriberId);

	/**
	 * WifiNetworkStore.getWifiUpgradeMappings has the same shape: a list of UpgradeMappingHolder
	 * in, a list of UpgradeMapping out.
	 */
	public List<UpgradeMapping> getUpgradeMappings(List<UpgradeMappingHolder> lh);

	// ==================
	// LOCATION Functions:
	// ==================

	public List<Location> getAllLocations();

}

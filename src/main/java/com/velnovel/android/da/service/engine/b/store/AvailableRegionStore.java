/*
 * Declares adding, looking up, checking and removing AvailableRegion entries keyed by a region
 * name, plus whole-set calls: list all, check for any, wipe, and get the current region;
 * StoreFacade extends it.
 */
package com.velnovel.android.da.service.engine.b.store;

import com.velnovel.android.da.common.sdk.entities.AvailableRegion;

import java.util.List;

public interface AvailableRegionStore
{

	// ==================
	// REGION:
	// ==================

	public boolean addRegion(AvailableRegion availableRegion);

	public AvailableRegion getRegionByName(String regionName);

	public boolean hasRegion(String regionName);

	public boolean removeRegion(String regionName);

	// ==================
	// REGION Functions:
	// ==================

	public List<AvailableRegion> getAllRegions();

	public boolean hasRegions();

	public boolean wipeAvailableRegions();

	public AvailableRegion getCurrentRegion();


}

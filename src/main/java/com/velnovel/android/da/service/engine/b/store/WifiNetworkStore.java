/*
 * Declares adding, removing and listing WifiNetwork entries, lookups by name alone or by name plus
 * BSSID, listing between two Date bounds, and mapping UpgradeMappingHolder lists into
 * UpgradeMapping; StoreFacade extends it.
 */
package com.velnovel.android.da.service.engine.b.store;

import com.velnovel.android.da.common.sdk.entities.WifiNetwork;
import com.velnovel.android.da.service.engine.persistentStore.entities.UpgradeMapping;
import com.velnovel.android.da.service.engine.persistentStore.legacy.UpgradeMappingHolder;

import java.util.Date;
import java.util.List;

public interface WifiNetworkStore
{

	List<WifiNetwork> getAllWifiNetworks();

	boolean addNetwork(WifiNetwork wifiNetwork);

	/**
	 * Uses java.util.Date bounds, as AppVersionStore.getVersionsBetween does, not long timestamps.
	 */
	List<WifiNetwork> getNetworksBetween(Date startDate, Date endDate);

	boolean removeNetwork(WifiNetwork wifiNetworkToDelete);

	List<UpgradeMapping> getWifiUpgradeMappings(List<UpgradeMappingHolder> upgradeMappingHolders);

	WifiNetwork findNetwork(String networkName, String networkBssid);

	WifiNetwork getNetworkByName(String name);


}

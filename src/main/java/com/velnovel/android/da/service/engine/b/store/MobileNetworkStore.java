/*
 * Declares adding, updating, removing and listing MobileNetwork entities, and a lookup by operator
 * name plus network type; StoreFacade extends it.
 */
package com.velnovel.android.da.service.engine.b.store;

import com.velnovel.android.da.common.sdk.entities.MobileNetwork;

import java.util.List;

public interface MobileNetworkStore
{

	// ==================
	// MOBILE NETWORK:
	// ==================

	public MobileNetwork getNetwork(String operatorName, String networkType);

	/**
	 * WifiNetworkStore declares addNetwork and removeNetwork too, with WifiNetwork parameters, so
	 * StoreFacade carries both as overloads.
	 */
	public boolean addNetwork(MobileNetwork mobileNetwork);

	public boolean removeNetwork(MobileNetwork mobileNetworkToRemove);

	public boolean updateNetwork(MobileNetwork mobileNetwork);

	// ==================
	// MOBILE NETWORK Functions:
	// ==================

	public List<MobileNetwork> getAllNetworks();


}

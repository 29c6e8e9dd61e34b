/*
 * Declares saving, updating, removing and listing MobileSubscriber entities, and a lookup by IMSI
 * string; StoreFacade extends it.
 */
package com.velnovel.android.da.service.engine.b.store;

import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;

import java.util.List;

public interface MobileSubscriberStore
{

	// ==================
	// MOBILE SUBSCRIBER:
	// ==================

	public boolean saveSubscriber(MobileSubscriber mobileSubscriberToSave, boolean associatedModeEnabled);

	public boolean removeSubscriber(MobileSubscriber mobileSubscriberToRemove);

	public boolean updateSubscriber(MobileSubscriber mobileSubscriber);

	public MobileSubscriber getSubscriberByImsi(String currentSubscriberImsi);

	// ==================
	// MOBILE SUBSCRIBER Functions:
	// ==================
	
	public List<MobileSubscriber> getAllSubscribers();

}

/*
 * Declares operations that return void and report through a ResponseCallback: initialize, load,
 * save, reset, retry, cancel, profile query, carrier connection, milestone check-in and store item
 * purchase. It also declares getters for the StoreFacade, the Engine, the Context and a
 * DataBufferController.
 */
package com.velnovel.android.da.service.engine.control;

import android.content.Context;

import com.velnovel.android.da.common.sdk.entities.dataBuffer.CarrierEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.CheckInMilestoneItem;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.StoreItem;
import com.velnovel.android.da.service.alert.DataBufferController;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.databuffer.ResponseCallback;

public interface EngineDelegate
{

	public StoreFacade getStoreFacade();

	/**
	 * Handles a request to check-in a milestone
	 */
	void checkInMilestone(CheckInMilestoneItem milestoneItem, ResponseCallback responseCallback);

	/**
	 * Handles a request to purchase a store item
	 */
	void purchaseStoreItem(StoreItem storeItem, ResponseCallback responseCallback);

	public void initialize(ResponseCallback responseCallback);

	public void queryProfile(String subscriberId, String courtesyPhoneNumber, ResponseCallback responseCallback);

	/**
	 * Takes the same subscriber id and courtesy phone number as queryProfile, plus a CarrierEnum
	 * and a boolean queryProfile flag.
	 */
	public void connectCarrier(String subscriberId, CarrierEnum carrierEnum, String courtesyPhoneNumber, boolean queryProfile, ResponseCallback responseCallback);

	public void save(ResponseCallback responseCallback);

	public void reset(ResponseCallback responseCallback);

	public void load(ResponseCallback responseCallback);

	public DataBufferController getServiceOptions();

	/**
	 * Returns the Engine, which in turn exposes a delegate through getEngineDelegate.
	 */
	public Engine getEngine();

	public void retry(ResponseCallback responseCallback);

	public Context getContext();

	public void cancel(ResponseCallback responseCallback);

}

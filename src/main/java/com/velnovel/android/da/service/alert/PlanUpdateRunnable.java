/*
 * Handles the server's answer to a check for new plans. On Ok it reads whether a recommendation is
 * available and, if so, starts a plan session for the default region's code with both plan request
 * callbacks attached, which keeps the pending flag set; otherwise it clears the flag. On failure
 * it clears the flag, runs any queued recalculation and resets the check time to 0.
 */
package com.velnovel.android.da.service.alert;

import com.velnovel.android.da.common.sdk.entities.AvailableRegion;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.service.engine.control.ServerResponseCallback;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;

public final class PlanUpdateRunnable implements ServerResponseCallback {
	
	final PlanRecommenderController controller;
	
	public PlanUpdateRunnable(PlanRecommenderController controller) {
		this.controller = controller;
	}
	
	@Override
	public void onResponseCode(
			ServerResponseCodeEnum serverResponseCode) {
		boolean gotNewPlansAvailable = false;
		if (serverResponseCode == ServerResponseCodeEnum.Ok) {
			// check whether there are new plans available
			gotNewPlansAvailable = controller.dataStore.getBooleanValue("plan_recommendation_available", false);
			if (gotNewPlansAvailable) {
				StoreFacade store = this.controller.getDataStore();
				String region = store.getStringValue("region_request_default_region", "");
				AvailableRegion availableRegion = store.getRegionByName(region);
				// An unknown or missing region gives an empty region code.
				String regionaAbbreviation = availableRegion == null ? "" : availableRegion.getRegionCode();
				controller.engine.startSession(regionaAbbreviation, false, new PlanRequestResponseCallback(controller), new PlanRequestBooleanCallback(controller));
			} else {
				controller.planRequestPending = false;
			}
			// On Ok the check time records now whether or not new plans were available.
			controller.setLastCheckTime(System.currentTimeMillis());
		} else {
			controller.planRequestPending = false;
			if (controller.recalculationQueued) {
				controller.recalculatePlanPrices();
				controller.recalculationQueued = false;
			}
			controller.setLastCheckTime(0L);
		}
	}
}

/*
 * Watches the response code of a plan session started by PlanUpdateRunnable: any code other than
 * Ok clears the controller's pending-request flag, so checkPlanPrices stops deferring
 * recalculations; on Ok the flag is left unchanged.
 */
package com.velnovel.android.da.service.alert;

import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.service.engine.control.ServerResponseCallback;

/*package*/ final class PlanRequestResponseCallback implements ServerResponseCallback {
	
	final PlanRecommenderController controller;
	
	PlanRequestResponseCallback(PlanRecommenderController controller) {
		this.controller = controller;
	}
	
	@Override
	public void onResponseCode(
			ServerResponseCodeEnum serverResponseCode) {
		if (serverResponseCode != ServerResponseCodeEnum.Ok) {
			// request failed, no request is pending anymore
			controller.planRequestPending = false;
		}
	}
}

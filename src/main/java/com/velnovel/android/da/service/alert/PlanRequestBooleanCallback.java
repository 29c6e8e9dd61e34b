/*
 * Clears the controller's pending-request flag when a plan session finishes and, if it reported
 * false while a recalculation was queued, runs that recalculation once and clears the queue.
 */
package com.velnovel.android.da.service.alert;

import com.velnovel.android.da.service.engine.control.BooleanCallback;

final class PlanRequestBooleanCallback implements BooleanCallback {
	
	final PlanRecommenderController controller;

	PlanRequestBooleanCallback(PlanRecommenderController controller) {
		this.controller = controller;
	}

	@Override
	public void onResult(boolean result) {
		controller.planRequestPending = false;
		if(!result && controller.recalculationQueued) {
			controller.recalculatePlanPrices();
			controller.recalculationQueued = false;
		}
	}
}

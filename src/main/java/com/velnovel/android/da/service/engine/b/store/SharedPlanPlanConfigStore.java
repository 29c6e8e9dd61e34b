/*
 * Declares one operation, removing a SharedPlanPlanConfig; StoreFacade extends it.
 */
package com.velnovel.android.da.service.engine.b.store;

import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;

public interface SharedPlanPlanConfigStore
{

	public boolean removeSharedPlan(SharedPlanPlanConfig sharedPlanConfigToRemove);
}

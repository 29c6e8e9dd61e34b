/*
 * Declares one getter returning a SharedPlanPlanConfig; Engine exposes an instance.
 */
package com.velnovel.android.da.service.engine.control;

import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;

public interface SharedPlanConfigSource
{

	public SharedPlanPlanConfig getSharedPlanConfig();

}

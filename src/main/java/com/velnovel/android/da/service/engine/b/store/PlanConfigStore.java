/*
 * Declares creating, saving, removing and listing PlanConfig entities, listing those of one
 * MobileSubscriber, and a boolean active check on a given config; StoreFacade extends it.
 */
package com.velnovel.android.da.service.engine.b.store;

import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;

import java.util.List;

public interface PlanConfigStore
{

	// ==================
	// PLAN CONFIG:
	// ==================

	public boolean removePlanConfig(PlanConfig planConfigToRemove);

	/**
	 * Engine.createPlanConfig also builds a plan config, but it takes a MobileSubscriber and
	 * returns the PlanConfig, whereas this method takes one and returns a boolean.
	 */
	public boolean createPlanConfig(PlanConfig planConfig);

	// ==================
	// PLAN CONFIG Functions:
	// ==================

	public List<PlanConfig> getPlanConfigs(MobileSubscriber activeMobileSubscriber);

	public boolean savePlanConfig(PlanConfig planConfigToSave);

	public boolean isPlanConfigActive(PlanConfig planConfig);

	public List<PlanConfig> getAllPlanConfigs();


}

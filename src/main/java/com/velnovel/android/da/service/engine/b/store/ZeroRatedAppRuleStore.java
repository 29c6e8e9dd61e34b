/*
 * Declares a presence check and a bulk deletion of ZeroRatedAppRule entries for a PlanConfig, and
 * a lookup of one rule by App plus PlanConfig; StoreFacade extends it.
 */
package com.velnovel.android.da.service.engine.b.store;

import com.velnovel.android.da.common.sdk.entities.App;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.ZeroRatedAppRule;

public interface ZeroRatedAppRuleStore
{

	public boolean hasZeroRatedRules(PlanConfig planConfigEntity);

	public boolean deleteZeroRatedAppRulesForPlanConfig(PlanConfig planConfigEntity);

	ZeroRatedAppRule getZeroRatedRule(App appEntity, PlanConfig planConfigEntity);


}

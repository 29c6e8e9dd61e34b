/*
 * Declares saving, removing and listing PlanCostCalculation entries, where the list is keyed by an
 * int plan configuration id; StoreFacade extends it.
 */
package com.velnovel.android.da.service.engine.b.store;

import com.velnovel.android.da.common.sdk.entities.PlanCostCalculation;

import java.util.List;

public interface PlanCostCalculationStore
{

	public boolean savePlanCost(PlanCostCalculation planCostCalculation);

	public boolean removePlanCost(final PlanCostCalculation planCost);

	public List<PlanCostCalculation> getPlanCosts(int planConfiguationId);

}

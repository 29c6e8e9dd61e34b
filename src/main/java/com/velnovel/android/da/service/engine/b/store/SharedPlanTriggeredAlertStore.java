/*
 * Declares saving, updating and removing SharedPlanTriggeredAlert entries, listing those of one
 * SharedPlanAlertRule between two long bounds, and a boolean link check between two IPlanConfig
 * values; StoreFacade extends it.
 */
package com.velnovel.android.da.service.engine.b.store;

import com.velnovel.android.da.common.sdk.entities.SharedPlanAlertRule;
import com.velnovel.android.da.common.sdk.entities.SharedPlanTriggeredAlert;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

import java.util.List;

public interface SharedPlanTriggeredAlertStore
{

	public List<SharedPlanTriggeredAlert> getTriggeredAlerts(SharedPlanAlertRule sharedPlanAlertRule, long dateFrom, long dateTo);

	public boolean updateTriggeredAlert(SharedPlanTriggeredAlert triggeredAlertToUpdate);

	public boolean saveTriggeredAlert(SharedPlanTriggeredAlert sharedPlanTriggeredAlert);

	/**
	 * The boolean isMobileOn sits between the child config and the parent config in the argument
	 * order.
	 */
	public boolean arePlansLinked(IPlanConfig childPlanConfigEntity, boolean isMobileOn, IPlanConfig parentPlanConfigEntity);

	public boolean removeTriggeredAlert(SharedPlanTriggeredAlert sharedPlanTriggeredAlertToDelete);

}

package com.velnovel.android.da.service.engine.b.store;

import com.velnovel.android.da.common.sdk.entities.AlertRule;
import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;

import java.util.List;

/**
 * Alert rules of plan configs. The rules of shared plans are in SharedPlanAlertRuleStore; on
 * StoreFacade the methods of the same names overload each other, so null arguments need a cast.
 */
public interface AlertRuleStore
{
	public boolean createAlertRule(AlertRule alertRule);

	public boolean updateAlertRule(AlertRule alertRule);

	/**
	 * Deletes the rule together with its triggered alerts.
	 */
	public boolean deleteAlertRule(AlertRule alertRule);

	public List<AlertRule> fetchAlertRulesForMobileSubscriber2(MobileSubscriber mobileSubscriber);

	public List<AlertRule> fetchAlertRulesForPlanConfig2(PlanConfig planConfig);

	/**
	 * A rule is looked up by its plan config together with its name.
	 */
	public AlertRule findAlertRule(PlanConfig planConfig, String name);
}

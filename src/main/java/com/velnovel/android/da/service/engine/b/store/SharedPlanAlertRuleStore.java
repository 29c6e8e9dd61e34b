/*
 * Declares saving, updating, removing and querying SharedPlanAlertRule entries: listed per
 * SharedPlanPlanConfig or per MobileSubscriber, or fetched singly by config plus rule name;
 * StoreFacade extends it.
 */
package com.velnovel.android.da.service.engine.b.store;

import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.sdk.entities.SharedPlanAlertRule;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;

import java.util.List;

public interface SharedPlanAlertRuleStore
{

	/**
	 * Two removal methods take a rule: this one and deleteAlertRule below, whose comment says it
	 * also removes the rule's triggered alerts.
	 */
	public boolean removeAlertRule(SharedPlanAlertRule alertRuleToDelete);

	/**
	 * Deletes the rule together with its triggered alerts.
	 */
	public boolean deleteAlertRule(SharedPlanAlertRule sharedPlanAlertRule);

	public List<SharedPlanAlertRule> getAlertRules(SharedPlanPlanConfig sharedPlanPlanConfig);

	public SharedPlanAlertRule getAlertRule(SharedPlanPlanConfig planConfig, String alertRuleName);

	public boolean saveAlertRule(SharedPlanAlertRule sharedPlanAlertRule);

	public boolean updateAlertRule(SharedPlanAlertRule alertRuleToUpdate);

	public List<SharedPlanAlertRule> getAlertRulesForSubscriber(MobileSubscriber mobileSubscriber);

}

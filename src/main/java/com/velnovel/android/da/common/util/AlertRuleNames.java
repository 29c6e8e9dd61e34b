/*
 * Names the alert rules the app knows and converts between rule constants and stored rule keys.
 * keyFor prefixes a rule label with a plan mode name. parseRule maps a key back by testing its
 * suffix against each label in turn, and isAutomaticRule uses parseRule to tell automatic rules
 * from legacy or unknown ones.
 */
package com.velnovel.android.da.common.util;

import android.text.TextUtils;

import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

/**
 * Purpose: list of known/supported rules for alerting
 */
public enum AlertRuleNames
{
	UNKNOWN(""),

	// Legacy rule names
	LEGACY_RULE_DAILY("Legacy_Daily"),
	LEGACY_RULE_PLAN_LOWER("Legacy_Plan_Lower"),
	LEGACY_RULE_PLAN_UPPER("Legacy_Plan_Upper"),

	// Automatic rule names
	AUTOMATIC_RULE_DAILY("automatic_rule_daily"),
	AUTOMATIC_RULE_PLAN("automatic_rule_plan"),
	AUTOMATIC_RULE_PLAN_THRESHOLD("automatic_rule_plan_threshold"),
	AUTOMATIC_RULE_PLAN_FORECAST("automatic_rule_plan_forecast"),
	AUTOMATIC_RULE_PLAN_LOTS_OF_DATA("automatic_rule_plan_lots_of_data"),
	AUTOMATIC_RULE_PLAN_BILLING_CYCLE_SUMMARY("automatic_rule_plan_billing_cycle_summary");

	/**
	 * This is the suffix parseRule matches keys against; UNKNOWN's label is never tested.
	 */
	public String label;


	AlertRuleNames(String label)
	{
		this.label = label;
	}

	// Returns the rule name with specified mode type prefixed
	public static String keyFor(PlanModeTypeEnum modeType,
								AlertRuleNames ruleName)
	{
		// The key is the mode name, an underscore, then the label: Wifi with AUTOMATIC_RULE_DAILY
		// gives Wifi_automatic_rule_daily.
		return String.format("%s_%s", modeType.name(), ruleName.label);
	}

	// Returns the rule name for the specified plan
	public static String keyFor(IPlanConfig planConfig,
								AlertRuleNames ruleName)
	{
		return keyFor(planConfig.getPlanModeType(), ruleName);
	}

	public static boolean isAutomaticRule(String rule)
	{
		boolean automatic = false;

		// Because parseRule matches by suffix, both a bare label and a mode-prefixed key count;
		// legacy names and unmatched strings give false.
		switch(parseRule(rule))
		{
			case AUTOMATIC_RULE_DAILY:
			case AUTOMATIC_RULE_PLAN:
			case AUTOMATIC_RULE_PLAN_THRESHOLD:
			case AUTOMATIC_RULE_PLAN_FORECAST:
			case AUTOMATIC_RULE_PLAN_LOTS_OF_DATA:
			case AUTOMATIC_RULE_PLAN_BILLING_CYCLE_SUMMARY: {
				automatic = true;
				break;
			}

			default: break;
		}
		return automatic;
	}

	public static AlertRuleNames parseRule(String name)
	{
		AlertRuleNames output = AlertRuleNames.UNKNOWN;

		// Null or empty input returns UNKNOWN, as does a name that ends with none of the labels.
		if (!TextUtils.isEmpty(name))
		{
			// The first matching branch wins, so the order of these checks decides the result when
			// one label is a suffix of another.
			if (name.endsWith(AUTOMATIC_RULE_DAILY.label))
			{
				output = AUTOMATIC_RULE_DAILY;
			}
			else if (name.endsWith(AUTOMATIC_RULE_PLAN.label))
			{
				output = AUTOMATIC_RULE_PLAN;
			}
			else if (name.endsWith(AUTOMATIC_RULE_PLAN_THRESHOLD.label))
			{
				output = AUTOMATIC_RULE_PLAN_THRESHOLD;
			}
			else if (name.endsWith(AUTOMATIC_RULE_PLAN_FORECAST.label))
			{
				output = AUTOMATIC_RULE_PLAN_FORECAST;
			}
			else if (name.endsWith(AUTOMATIC_RULE_PLAN_FORECAST.label))
			{
				output = AUTOMATIC_RULE_PLAN_LOTS_OF_DATA;
			}
			else if (name.endsWith(AUTOMATIC_RULE_PLAN_LOTS_OF_DATA.label))
			{
				output = AUTOMATIC_RULE_PLAN_LOTS_OF_DATA;
			}
			else if (name.endsWith(AUTOMATIC_RULE_PLAN_BILLING_CYCLE_SUMMARY.label))
			{
				output = AUTOMATIC_RULE_PLAN_BILLING_CYCLE_SUMMARY;
			}
			// We also observe legacy rules
			else if (name.endsWith(LEGACY_RULE_DAILY.label))
			{
				output = LEGACY_RULE_DAILY;
			}
			else if (name.endsWith(LEGACY_RULE_PLAN_LOWER.label))
			{
				output = LEGACY_RULE_PLAN_LOWER;
			}
			else if (name.endsWith(LEGACY_RULE_PLAN_UPPER.label))
			{
				output = LEGACY_RULE_PLAN_UPPER;
			}
		}
		return output;
	}

}

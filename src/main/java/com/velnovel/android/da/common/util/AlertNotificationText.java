/*
 * Builds the notification title and message text for a triggered alert. getAlertTitle parses the
 * rule name into an AlertRuleNames value and checks whether the plan is shared to pick a string
 * resource name, then resolves it through ResourceUtils. The lots-of-data title also gets the plan
 * type filled in. formatAlertMessage fills a caller-supplied format string with the usage amount
 * from BinaryUnitType.formatBytes, and for the lots-of-data rule with the period end date as well.
 * Both methods are static, keep no state and can be called in any order.
 */
package com.velnovel.android.da.common.util;

import android.content.Context;

import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.da.common.sdk.interfaces.ITriggeredAlert;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Every member is static and reads only its arguments. Both methods dereference the alert's rule
 * and plan config without null checks.
 */
public final class AlertNotificationText {

	// //////////////////////////////////////////////////////////////////////////////
	// PUBLIC METHODS

	/**
	 * Returns the notification title for a triggered alert.
	 * 
	 * @param context
	 *            the Android Context
	 * @param triggeredAlert
	 *            the {@link ITriggeredAlert} object.
	 * @return the title for the passed in {@link ITriggeredAlert} object.
	 */
	public static String getAlertTitle(Context context, ITriggeredAlert triggeredAlert) {

		IAlertRule alertRule = triggeredAlert.getAlertRule();
		String title;

		String ruleName = alertRule.getRuleName();
		IPlanConfig planConfig = alertRule.getPlanConfig();

		boolean isShared = planConfig.getIsShared();
		// This value selects the case in both switches below. Java throws NullPointerException
		// when it switches on a null enum, so parseRule must return a value here.
		AlertRuleNames ruleNameEnum = AlertRuleNames.parseRule(ruleName);
		String titleResName;

		final PlanModeTypeEnum planModeType = planConfig.getPlanModeType();

		// Shared plans get the "_Group" resource variants for most rules. The lots-of-data and
		// billing-cycle-summary titles are the same for shared and non-shared plans.
		if (isShared) {
			switch (ruleNameEnum) {
				case AUTOMATIC_RULE_PLAN:
					titleResName = "AutoTriggeredNotification_Title_PlanLimit_Group";
					break;
				case AUTOMATIC_RULE_PLAN_THRESHOLD:
					titleResName = "AutoTriggeredNotification_Title_PlanCritical_Group";
					break;
				case AUTOMATIC_RULE_DAILY:
					titleResName = "AutoTriggeredNotification_Title_DailyBudget_Group";
					break;
				case AUTOMATIC_RULE_PLAN_FORECAST:
					titleResName = "AutoTriggeredNotification_Title_ForecastUsage_Group";
					break;
				case AUTOMATIC_RULE_PLAN_LOTS_OF_DATA:
					titleResName = "Alarm_Title_LotsOfDataLeft";
					break;
				case AUTOMATIC_RULE_PLAN_BILLING_CYCLE_SUMMARY:
					// Only the Mobile mode type gets the mobile summary title. Every other mode
					// type, Wifi included, gets the roaming one.
					if (planModeType == PlanModeTypeEnum.Mobile) {
						titleResName = "AlarmsScreen_Title_MobileBillCycleSummary";
					} else {
						titleResName = "AlarmsScreen_Title_RoamingBillCycleSummary";
					}
					break;
				// Any other rule name falls back to a title chosen by getIsAlignedToPlan: a
				// plan-aligned title when true, a daily title when false.
				default:
					if (alertRule.getIsAlignedToPlan()) {
						titleResName = "RuleTriggeredNotification_Title_Plan_Group";
					} else {
						titleResName = "RuleTriggeredNotification_Title_Daily_Group";
					}
					break;
			}
		} else {
			switch (ruleNameEnum) {
				case AUTOMATIC_RULE_PLAN:
					titleResName = "Alarm_Title_PlanLimitExceeded";
					break;
				case AUTOMATIC_RULE_PLAN_THRESHOLD:
					titleResName = "AutoTriggeredNotification_Title_PlanCritical";
					break;
				case AUTOMATIC_RULE_DAILY:
					titleResName = "AutoTriggeredNotification_Title_DailyBudget";
					break;
				case AUTOMATIC_RULE_PLAN_FORECAST:
					titleResName = "AutoTriggeredNotification_Title_ForecastUsage";
					break;
				case AUTOMATIC_RULE_PLAN_LOTS_OF_DATA:
					titleResName = "Alarm_Title_LotsOfDataLeft";
					break;
				case AUTOMATIC_RULE_PLAN_BILLING_CYCLE_SUMMARY:
					if (planModeType == PlanModeTypeEnum.Mobile) {
						titleResName = "AlarmsScreen_Title_MobileBillCycleSummary";
					} else {
						titleResName = "AlarmsScreen_Title_RoamingBillCycleSummary";
					}
					break;
				default:
					if (alertRule.getIsAlignedToPlan()) {
						titleResName = "Notification_UsageThresholdExceeded";
					} else {
						titleResName = "RuleTriggeredNotification_Title_Daily";
					}
					break;
			}
		}

		// The name chosen above is looked up as a string resource, so each name must exist as a
		// resource for the title to resolve.
		title = ResourceUtils.getString(context, titleResName);

		// The lots-of-data title takes the plan type as a format argument.
		if (ruleNameEnum == AlertRuleNames.AUTOMATIC_RULE_PLAN_LOTS_OF_DATA) {

			final String planTypeString;
			// Mode types other than Mobile, Roaming and Wifi put an empty string into the title.
			switch (planModeType) {
				case Mobile:
					planTypeString = ResourceUtils.getString(context, "Title_Mobile");
					break;
				case Roaming:
					planTypeString = ResourceUtils.getString(context, "Title_Roaming");
					break;
				case Wifi:
					planTypeString = ResourceUtils.getString(context, "Title_Wifi");
					break;
				default:
					planTypeString = "";
			}

			// The resolved resource text is the format string, so its first %s receives the plan
			// type. If the text has no placeholder, String.format ignores the extra argument and
			// returns the title unchanged.
			title = String.format(title, planTypeString);
		}

		return title;
	}

	/**
	 * messageFormat comes from the caller and must match the arguments for the rule. The
	 * lots-of-data rule passes usage then date; every other rule passes only usage.
	 */
	public static String formatAlertMessage(Context context, ITriggeredAlert triggeredAlert, String messageFormat,
			long usageValue) {
		IAlertRule alertRule = triggeredAlert.getAlertRule();
		AlertRuleNames ruleNameEnum = AlertRuleNames.parseRule(alertRule.getRuleName());
		IPlanConfig planConfig = alertRule.getPlanConfig();
		planConfig.getIsShared();

		String message;

		if (ruleNameEnum == AlertRuleNames.AUTOMATIC_RULE_PLAN_LOTS_OF_DATA) {
			// The cast requires the rule's config to actually be a PlanConfig instance, or a
			// ClassCastException is thrown here.
			final Date dateForEnding = IntervalDates.getPeriodEnd(((PlanConfig) planConfig));
			// "MMMM d" gives the full month name and an unpadded day, for example "March 5", which
			// becomes "MARCH 5" after upper-casing. Both the formatter and toUpperCase use the
			// default locale.
			final SimpleDateFormat formatter = new SimpleDateFormat("MMMM d");

			final String dateString = formatter.format(dateForEnding).toUpperCase();

			// formatBytes picks the unit from the byte count, for example 90,000,000 bytes gives
			// "85.8 MB".
			final String usageValueString = BinaryUnitType.formatBytes(context, usageValue);
			message = String.format(messageFormat, usageValueString, dateString);
		} else if (ruleNameEnum == AlertRuleNames.AUTOMATIC_RULE_PLAN_BILLING_CYCLE_SUMMARY) {
			final String usageValueString = BinaryUnitType.formatBytes(context, usageValue);
			message = String.format(messageFormat, usageValueString);
		} else {
			final String usageValueString = BinaryUnitType.formatBytes(context, usageValue);
			message = String.format(messageFormat, usageValueString);
		}

		return message;
	}
}

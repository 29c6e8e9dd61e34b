/*
 * Builds the dialog shown when an alert rule fires. newInstance parcels the triggered alert into
 * the fragment arguments. onCreateDialog reads the alert back, preferring saved state, and copies
 * rule details into fields. It then picks a message string by rule name and plan mode and fills it
 * with one number: the alert's numeric description, adjusted per rule, or the rule threshold for
 * other rules. AlertNotificationText produces the final text, and the buttons are always Adjust
 * and OK.
 */
package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.application.DataAssistantApplication;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanTriggeredAlert;
import com.velnovel.android.da.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.da.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.da.common.sdk.interfaces.ITriggeredAlert;
import com.velnovel.android.da.common.util.AlertNotificationText;
import com.velnovel.android.da.common.util.AlertRuleNames;
import com.velnovel.android.da.common.util.DataRolloverUtil;
import com.velnovel.android.da.common.util.Logger;

public final class AlarmDialog extends ConfirmDialog {
	/**
	 * These fields are refilled from the alert's rule on every onCreateDialog; planMode picks the
	 * message for rules without their own case, and threshold becomes their number.
	 */
	private PlanModeTypeEnum planMode;
	private long threshold;
	private int ruleId;
	private ITriggeredAlert alert;
	private boolean notAlignedToPlan;

	public static final AlarmDialog newInstance(final ITriggeredAlert triggeredAlarm) {
		AlarmDialog fragment = (AlarmDialog) BaseDialogFragment.createWithOrientation(DialogType.AlarmDialog, 1, null);
		Bundle args = fragment.getArguments();
		// The interface type cannot be put in the Bundle directly, so it is cast by the plan's
		// shared flag; an alert whose concrete class does not match that flag throws
		// ClassCastException here.
		if (triggeredAlarm.getAlertRule().getPlanConfig().getIsShared()) {
			args.putParcelable("BundledTriggerAlert", (SharedPlanTriggeredAlert) triggeredAlarm);
		} else {
			args.putParcelable("BundledTriggerAlert", (TriggeredAlert) triggeredAlarm);
		}
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		String description = "";
		Bundle bundle = null;
		// Saved state wins only when it actually holds the alert; otherwise the arguments written
		// by newInstance are used.
		if (null == savedInstanceState || !savedInstanceState.containsKey("BundledTriggerAlert")) {
			bundle = this.getArguments();
		} else {
			bundle = savedInstanceState;
		}
		alert = (ITriggeredAlert) bundle.getParcelable("BundledTriggerAlert");

		IAlertRule rule = alert.getAlertRule();
		ruleId = rule.getId();
		notAlignedToPlan = !rule.getIsAlignedToPlan();
		planMode = rule.getPlanConfig().getPlanModeType();
		threshold = rule.getThreshold();

		setTitle(AlertNotificationText.getAlertTitle(getActivity().getApplicationContext(), alert));

		long numberValue = 0;
		IAlertRule currentRule = alert.getAlertRule();
		long rolloverBytes = DataRolloverUtil.getRolloverBytes(currentRule.getPlanConfig(), DataAssistantApplication.getSyncService());
		// Each case sets both the message template and the number that formatAlertMessage puts
		// into it.
		switch (AlertRuleNames.parseRule(alert.getAlertRule().getRuleName())) {
		case AUTOMATIC_RULE_PLAN_LOTS_OF_DATA:
			PlanModeTypeEnum currentMode = currentRule.getPlanConfig().getPlanModeType();
			description = resources.getString(R.string.Notification_LotsOfDataLeft_Format);
			// Remaining bytes plus rolled-over bytes, e.g. a description of "5000" with 1000
			// rollover bytes gives 6000; an unparseable description counts as 0.
			numberValue = parseDescription(alert) + rolloverBytes;
			break;

		case AUTOMATIC_RULE_PLAN_FORECAST:
			PlanModeTypeEnum currentType = currentRule.getPlanConfig().getPlanModeType();
			// Any mode other than Mobile gets the roaming text.
			if (currentType == PlanModeTypeEnum.Mobile) {
				// Mobile.
				description = resources.getString(R.string.AutoTriggeredNotification_Message_MobileForecastUsage);
			} else {
				// Roaming.
				description = resources.getString(R.string.AutoTriggeredNotification_Message_RoamingForecastUsage);
			}
			numberValue = parseDescription(alert);
			break;

		case AUTOMATIC_RULE_PLAN_BILLING_CYCLE_SUMMARY:
			long currentUsagedBytes = parseDescription(alert);
			PlanModeTypeEnum currentAlertMode = currentRule.getPlanConfig().getPlanModeType();
			if (currentAlertMode == PlanModeTypeEnum.Mobile) {
				// A negative description means usage ended over the limit; the choice rests only
				// on the sign.
				if (currentUsagedBytes < 0) {
					// Over the limit
					description = resources.getString(R.string.Notification_LastBillingCycleCompletedOverLimit_Format);
				} else {
					// Under the limit
					description = resources.getString(R.string.YouJustCompletedBillingCycle_Format);
				}
			} else {
				if (currentUsagedBytes < 0) {
					// Over the limit
					description = resources.getString(R.string.Notification_LastBillingCycleCompletedOverLimit_Format);
				} else {
					// Under the limit
					description = resources.getString(R.string.YouJustCompletedBillingCycle_Format);
				}
			}
			// The sign has already chosen the message, so only the magnitude is shown, e.g.
			// "-2048" shows 2048 with the over-limit text.
			numberValue = Math.abs(currentUsagedBytes);
			break;

		default:
			// If planMode matches none of these three cases, description stays the empty string
			// and is still formatted with the threshold.
			switch (planMode) {
			case Mobile:
				description = resources.getString(R.string.Notification_MobileUsageExceededAlert);
				break;
			case Roaming:
				description = resources.getString(R.string.Notification_RoamingUsageExceededAlert);
				break;
			case Wifi:
				description = resources.getString(R.string.Notification_WiFiUsageExceededAlert);
				break;
			}
			numberValue = threshold;
			break;
		}

		if (description != null) {
			description = AlertNotificationText.formatAlertMessage(getActivity().getApplicationContext(), alert, description, numberValue);
		} else {
			description = null;
		}

		setDescription(description);

		setLeftButton(resources.getString(R.string.Adjust));
		setRightButton(resources.getString(R.string.OK));

		return dialog;
	}

	/**
	 * Parses the alert description as a base-10 long; non-numeric text is logged and yields 0
	 * instead of throwing.
	 */
	private static long parseDescription(ITriggeredAlert triggeredAlert) {
		long number = 0;
		try {
			number = Long.parseLong(triggeredAlert.getDescription(), 10);
		} catch (NumberFormatException e) {
			Logger.error("AlarmDialogFragment", "Caught an exception when converting description to a long. ex: " + e.getMessage());
		}
		return number;
	}
}

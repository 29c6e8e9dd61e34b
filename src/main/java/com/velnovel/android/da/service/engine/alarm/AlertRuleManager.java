/*
 * Creates, recalculates and deletes the automatic alert rules tied to a plan, and estimates a
 * plan's usage forecast. In createOrUpdateAutomaticRules, each rule kind follows the same path.
 * findOrCreateRule looks the rule up by a plan-specific name. clearRuleIfUnlimited bails out when
 * the limit is -1. Otherwise the rule's type, interval and threshold are filled in, and saveRule
 * creates or updates it depending on whether its id is 0. Shared and personal plans use different
 * rule types and store calls throughout, chosen by getIsShared and cast to match. refreshOnNewDay
 * also rebuilds the daily rule at most once per calendar day, using the lastRunDate that
 * createDailyRule updates.
 */
package com.velnovel.android.da.service.engine.alarm;

import com.velnovel.android.da.common.sdk.entities.AlertRule;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.RuleTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanAlertRule;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.da.common.util.AlertRuleNames;
import com.velnovel.android.da.common.util.DataRolloverUtil;
import com.velnovel.android.da.common.util.ForecastUtil;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.PeriodBoundary;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.control.SharedPlanConfigSource;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Manager for dealing with automatic alert creation, machinations and usage.
 *
 */
public final class AlertRuleManager {

    // parent
    private AlertManager alertManager;

    // dependencies
    private SharedPlanConfigSource usageSource;
    /**
     * Store used for every rule lookup, save and delete and for all usage sums; package-private,
     * unlike the other fields.
     */
    StoreFacade usageStore;
    /**
     * When the daily rule was last recomputed; starts at the epoch, so the first refreshOnNewDay
     * call on any later day rebuilds it.
     */
    private Date lastRunDate;
    /**
     * Only read for the sync service config that DataRolloverUtil needs to compute rollover bytes
     * for the daily limit.
     */
    private Engine settingsStore;

    /**
     * Package-private; lastRunDate is reset to the epoch rather than read from any store, so daily
     * refresh state does not carry over to a new instance.
     */
    AlertRuleManager(AlertManager alertManager, SharedPlanConfigSource usageSource, StoreFacade usageStore,
                            Engine settingsStore) {
        this.alertManager = alertManager;
        this.usageSource = usageSource;
        this.usageStore = usageStore;
        lastRunDate = new Date(0L);

        this.settingsStore = settingsStore;
    }

    /**
     * Creates any automatically generated alert rules for the given plan config.
     *
     * @param planConfig      The planconfig we want to create automatic alert rules for.
     * @param keepCurrentRule If we already have an instance for that rule, should we keep it
     *                        instead of overriding any user-supplied changes?
     */
    public final void createOrUpdateAutomaticRules(IPlanConfig planConfig,
                                             boolean keepCurrentRule) {
        new StringBuilder(
                "createOrUpdateAllAutomaticAlertRulesForPlanConfig for planConfig: ")
                .append(planConfig);

        boolean skipThis = false;

        // Wi-Fi plans get no automatic rules at all; every other plan mode goes through the rule
        // set below.
        if (planConfig.getPlanModeType() == PlanModeTypeEnum.Wifi) {
            // no-op.
        } else {
            // One timestamp is shared by the daily and forecast calculations, so both use the same
            // instant for adjustments and prorating.
            Date now = new Date();

            // A stored value other than "-1" sets the initial enabled state once and is then reset.
            boolean enabled = true;
            String enabledStr = usageStore.getStringValue(
                    "automatic_alerts_enabled",
                    "-1");
            // The default "-1" means no override and leaves enabled true; "0" disables new rules
            // and any other stored value enables them.
            if (!"-1".equals(enabledStr)) {
                enabled = !("0".equals(enabledStr));

                usageStore.getContextByKey(
                        "automatic_alerts_enabled",
                        "-1");
            }

            // create/update the 'Plan' alert rule
            String automaticPlanAlertRuleName = AlertRuleNames.keyFor(
                    planConfig, AlertRuleNames.AUTOMATIC_RULE_PLAN);
            // Returns the stored rule for this name or, if none exists, a new unsaved object whose
            // id is 0.
            IAlertRule alertRule = findOrCreateRule(planConfig, automaticPlanAlertRuleName);
            // An id of 0 marks a rule not yet stored, so new rules are always configured; an
            // existing rule is only overwritten when keepCurrentRule is false, otherwise user
            // edits are kept.
            if (alertRule.getId() == 0 || !keepCurrentRule) {
                // An unlimited plan (limit -1) deletes any stored copy of this rule and skips
                // configuring it.
                if (!clearRuleIfUnlimited(alertRule, planConfig.getUsageLimit())) {
                    alertRule.setRuleType(RuleTypeEnum.AbsoluteThreshold);
                    alertRule.setRuleName(automaticPlanAlertRuleName);
                    alertRule.setPlanConfig(planConfig);
                    alertRule.setIntervalType(planConfig.getIntervalType());
                    alertRule.setInterval(planConfig.getIntervalCount());
                    alertRule.setIsAlignedToPlan(true);

                    // If this is a new rule, honour the initial enabled/disabled
                    // state. Otherwise, defer to whatever it was set to.
                    if (alertRule.getId() == 0) {
                        alertRule.setEnabled(enabled);
                    }

                    // Fires when period usage reaches the full plan limit, e.g. 1,000,000,000
                    // bytes.
                    alertRule.setThreshold(planConfig.getUsageLimit());

                    saveRule(alertRule, planConfig.getIsShared());
                }
            }

            // create/update the 'Plan Threshold' alert rule
            String automaticPlanThresholdRuleName = AlertRuleNames.keyFor(
                    planConfig, AlertRuleNames.AUTOMATIC_RULE_PLAN_THRESHOLD);
            alertRule = findOrCreateRule(planConfig, automaticPlanThresholdRuleName);
            if (alertRule.getId() == 0 || !keepCurrentRule) {
                if (!clearRuleIfUnlimited(alertRule, planConfig.getUsageLimit())) {
                    alertRule.setRuleType(RuleTypeEnum.AbsoluteThreshold);
                    alertRule.setRuleName(automaticPlanThresholdRuleName);
                    alertRule.setPlanConfig(planConfig);
                    alertRule.setIntervalType(planConfig.getIntervalType());
                    alertRule.setInterval(planConfig.getIntervalCount());
                    alertRule.setIsAlignedToPlan(true);
                    // 90% of the limit, truncated to long: a 1,000,000,000 byte limit gives
                    // 900,000,000.
                    alertRule.setThreshold((long) (planConfig.getUsageLimit() * 0.9f));

                    // If this is a new rule, honour the initial enabled/disabled
                    // state. Otherwise, defer to whatever it was set to.
                    if (alertRule.getId() == 0) {
                        alertRule.setEnabled(enabled);
                    }

                    saveRule(alertRule, planConfig.getIsShared());
                }
            }

            // create/update the 'Plan Daily' alert rule
            if (!planConfig.getIsShared()) {
                // shared plans don't currently have a 'daily' usage limit.
                createDailyRule(planConfig, now, enabled,
                        keepCurrentRule);

                // Create/update the 'Plan Forecast' alert rule
                String automaticPlanForecastRuleName = AlertRuleNames.keyFor(
                        planConfig, AlertRuleNames.AUTOMATIC_RULE_PLAN_FORECAST);
                alertRule = findOrCreateRule(planConfig,
                        automaticPlanForecastRuleName);
                if (alertRule.getId() == 0 || !keepCurrentRule) {
                    // Limit left after the plan adjustment, or -1 for unlimited, which
                    // clearRuleIfUnlimited below uses to delete the rule.
                    long usageLimitValue = calculateRemainingLimit(planConfig, now);
                    if (!clearRuleIfUnlimited(alertRule, usageLimitValue)) {
                        alertRule.setRuleType(RuleTypeEnum.AbsoluteThreshold);
                        alertRule.setRuleName(automaticPlanForecastRuleName);
                        alertRule.setPlanConfig(planConfig);
                        alertRule.setIntervalType(planConfig.getIntervalType());
                        alertRule.setInterval(planConfig.getIntervalCount());
                        alertRule.setIsAlignedToPlan(true);

                        // If this is a new rule, honour the initial
                        // enabled/disabled
                        // state. Otherwise, defer to whatever it was set to.
                        if (alertRule.getId() == 0) {
                            alertRule.setEnabled(enabled);
                        }

                        // Adding the adjustment back gives the threshold in period-usage terms.
                        // Limit 1000 with adjustment 300 yields 700 + 300 = 1000. An adjustment of
                        // 1200 yields 0 + 1200 = 1200, because the remainder is floored at 0.
                        alertRule.setThreshold(usageLimitValue + planConfig.getPlanAdjustmentValueAtTime(now));

                        saveRule(alertRule, planConfig.getIsShared());
                    }
                }

                // Daily recurring means a one-day interval that repeats, as isDailyRecurring
                // checks; such plans have their lots-of-data rule removed instead.
                if (!isDailyRecurring(planConfig)) {
                    // We don't do the 'Plan Lots Of Data' alerts for plans that
                    // are daily re-occurring.
                    String automaticPlanLotsOfDataRuleName = AlertRuleNames.keyFor(
                            planConfig, AlertRuleNames.AUTOMATIC_RULE_PLAN_LOTS_OF_DATA);
                    alertRule = findOrCreateRule(planConfig,
                            automaticPlanLotsOfDataRuleName);
                    if (alertRule.getId() == 0 || !keepCurrentRule) {
                        if (!clearRuleIfUnlimited(alertRule, planConfig.getUsageLimit())) {
                            alertRule.setRuleType(RuleTypeEnum.AbsoluteThreshold);
                            alertRule.setRuleName(automaticPlanLotsOfDataRuleName);
                            alertRule.setPlanConfig(planConfig);
                            alertRule.setIntervalType(planConfig.getIntervalType());
                            alertRule.setInterval(planConfig.getIntervalCount());
                            alertRule.setIsAlignedToPlan(true);
                            // 80% of the limit: 1,000,000,000 bytes gives 800,000,000. Unlike the
                            // other rules, a new one is stored disabled regardless of the enabled
                            // flag.
                            alertRule.setThreshold((long) (planConfig.getUsageLimit() * 0.8f));

                            // New lots of data alerts start disabled.
                            if (alertRule.getId() == 0) {
                                alertRule.setEnabled(false);
                            }

                            saveRule(alertRule, planConfig.getIsShared());
                        }
                    }
                } else {
                    // Deletes a stored lots-of-data rule if one exists for this plan; otherwise
                    // nothing happens.
                    removeRule(planConfig, AlertRuleNames.AUTOMATIC_RULE_PLAN_LOTS_OF_DATA);
                }
            }

            // Runs for shared and personal plans alike; daily recurring plans get no billing-cycle
            // summary rule.
            if (!isDailyRecurring(planConfig)) {
                String automaticBillCycleSummaryRuleName = AlertRuleNames.keyFor(planConfig, AlertRuleNames.AUTOMATIC_RULE_PLAN_BILLING_CYCLE_SUMMARY);
                alertRule = findOrCreateRule(planConfig, automaticBillCycleSummaryRuleName);

                if (alertRule.getId() == 0 || !keepCurrentRule) {
                    // A plan that is not yet configured gets no summary rule: any stored one is
                    // deleted, and skipThis stops the rule from being rebuilt below.
                    if (planConfig != null && !planConfig.getIsConfigured()) {
                        if (alertRule.getId() != 0) {
                            // mid-creation plan; don't use/process this rule
                            // yet.
                            if (alertRule.getPlanConfig().getIsShared())
                                usageStore.deleteAlertRule((SharedPlanAlertRule)alertRule);
                            else
                                usageStore.deleteAlertRule((AlertRule)alertRule);
                        }
                        skipThis = true;
                    }

                    if (!skipThis && !clearRuleIfUnlimited(alertRule, planConfig.getUsageLimit())) {
                        // A time-based rule: its threshold is the end of the current plan period
                        // in epoch milliseconds, not a byte count.
                        alertRule.setRuleType(RuleTypeEnum.Time);
                        alertRule.setRuleName(automaticBillCycleSummaryRuleName);
                        alertRule.setPlanConfig(planConfig);
                        alertRule.setIntervalType(planConfig.getIntervalType());
                        alertRule.setInterval(planConfig.getIntervalCount());
                        alertRule.setIsAlignedToPlan(true);
                        alertRule.setThreshold(IntervalDates.getPeriodEnd(planConfig).getTime());

                        // If this is a new rule, honour the initial enabled/disabled
                        // state. Otherwise, defer to whatever it was set to.
                        if (alertRule.getId() == 0) {
                            alertRule.setEnabled(enabled);
                        }

                        saveRule(alertRule, planConfig.getIsShared());
                    }
                }
            } else {
                // Daily recurring plans get no billing-cycle summary; any stored one is deleted.
                removeRule(planConfig, AlertRuleNames.AUTOMATIC_RULE_PLAN_BILLING_CYCLE_SUMMARY);
            }
        }
    }

    /**
     * Estimate the usage this plan config will have for the period. Can be used for forecasting.
     *
     * @return the forecast usage for the period
     */
    public final long estimateUsageForecast(IPlanConfig planConfig) {
        // Usage is fetched up to the end of today, so today's partial usage is included in the
        // average.
        Date now = new Date();
        Date fetchDate = IntervalDates.getDayEnd(now);
        Date earliestUsageDate;

        // Personal plans average from their earliest recorded data usage; shared plans use the
        // plan start date instead.
        if (!planConfig.getIsShared()) {
            earliestUsageDate = usageStore.getEarliestUsageDate(Arrays.asList(new PlanConfig[] { (PlanConfig) planConfig }),
                                             UsageCategoryEnum.Data, false);
        } else {
            earliestUsageDate = planConfig.getStartDate();
        }

        Date averageWindowStartDate = ForecastUtil.getAdjustedStartDate(planConfig, now,
                                                                    earliestUsageDate);

        new StringBuilder("now: ").append(now)
                .append(". earliestUsageDate: ").append(earliestUsageDate)
                .append(". averagingWindowStartDate: ").append(averageWindowStartDate);

        // Usage over the averaging window; together with the window length it gives the rate used
        // to extrapolate.
        long totalUsageSinceStartDate = getUsage(planConfig,
                                                 averageWindowStartDate.getTime(), fetchDate.getTime());
        // Usage so far inside the plan period that contains now, bounded by that period's start
        // and end as clamped by the plan.
        long totalUsageTillEndofDay = getUsage(planConfig,
                planConfig.clampToPeriodBoundary(now, PeriodBoundary.StartBoundary).getTime(),
                planConfig.clampToPeriodBoundary(now, PeriodBoundary.EndBoundary).getTime());
        // Window length in ms, ending at the end of today to match fetchDate above.
        long timeInBetween = (IntervalDates.getDayEnd(now).getTime()) - averageWindowStartDate.getTime();

        // Bytes per ms over the window: 3,000,000 bytes over three days (259,200,000 ms) is about
        // 0.0116. A zero or negative window yields 0 instead of dividing by zero.
        double averageUsagePerMils = timeInBetween > 0 ? totalUsageSinceStartDate / (double) timeInBetween : 0;

        new StringBuilder("Forecast. getAverageUsagePerMills timeInBetween: ").append(timeInBetween)
                .append(". totalUsageTillFetchDate : ").append(totalUsageSinceStartDate);

        // ForecastUtil combines the period usage so far with this rate to project the total for
        // the period.
        return ForecastUtil.getForecastUsage(planConfig, now, totalUsageTillEndofDay, averageUsagePerMils);
    }

    /**
     * Rebuilds the daily rule at most once per calendar day for personal plans; shared plans have
     * no daily rule and are ignored.
     */
    public final void refreshOnNewDay(IPlanConfig planConfig) {
        Date nowDate = new Date();
        Date lastRunDate = this.lastRunDate;
        Calendar now = Calendar.getInstance();
        Calendar lastRun = Calendar.getInstance();
        now.setTime(nowDate);
        lastRun.setTime(lastRunDate);

        // only create/update if necessary
        if ((now.get(Calendar.YEAR) != lastRun.get(Calendar.YEAR)
                || now.get(Calendar.DAY_OF_YEAR) != lastRun
                .get(Calendar.DAY_OF_YEAR)) && !planConfig.getIsShared()) {
            // enabled true only affects a rule that does not exist yet; keepCurrentRule false
            // forces an existing rule to be recomputed and lastRunDate to be updated.
            createDailyRule(planConfig, nowDate, true, false);
        }
    }

    /**
     * Only acts on a billing-cycle summary rule, moving its threshold to the end of the plan's
     * current period; any other rule is left unchanged and not saved.
     */
    public final void resetBillingCycleThreshold(IAlertRule alertRule) {
        AlertRuleNames ruleName = AlertRuleNames.parseRule(alertRule.getRuleName());

        if (ruleName == AlertRuleNames.AUTOMATIC_RULE_PLAN_BILLING_CYCLE_SUMMARY) {
            IPlanConfig tempPlanConfig = alertRule.getPlanConfig();
            // A non-recurring plan whose period has ended gets a zero threshold.
            long periodEnd = IntervalDates.getPeriodEnd(tempPlanConfig).getTime();
            long currentTime = System.currentTimeMillis();
            // Recurring plans always get the current period end, so their summary threshold never
            // drops to zero here.
            if (!tempPlanConfig.getIsRecurring() && currentTime > periodEnd) {
                alertRule.setThreshold(0L);
            } else {
                alertRule.setThreshold(periodEnd);
            }

            saveRule(alertRule, tempPlanConfig.getIsShared());
        }
    }

    /**
     * Computes a per-day allowance: the remaining limit plus rollover, minus what was already used
     * this period before today, prorated by ForecastUtil.
     */
    private void createDailyRule(IPlanConfig planConfig, Date now, boolean enabled, boolean keepCurrentRule) {
        String dailyRuleName = AlertRuleNames.keyFor(planConfig, AlertRuleNames.AUTOMATIC_RULE_DAILY);
        IAlertRule alertRule = findOrCreateRule(planConfig, dailyRuleName);
        if (alertRule.getId() == 0 || !keepCurrentRule) {
            // determine the daily limit.
            Date transformedDate = IntervalDates.getIntervalStart(now,
                                                                    IntervalTypeEnum.Daily, 1, null, PeriodBoundary.StartBoundary);
            // Start of the plan period containing now; usage from here to the start of today
            // counts as already spent.
            Date startFilter = planConfig.clampToPeriodBoundary(now, PeriodBoundary.StartBoundary);

            long rolloverBytes = DataRolloverUtil.getRolloverBytes(planConfig,
                    settingsStore.getServiceConfig().getSyncService());
            long dailyUsageLimit = calculateRemainingLimit(planConfig, now) + rolloverBytes;
            // A sum of exactly -1 (unlimited) is passed through, so clearRuleIfUnlimited can
            // delete the rule. Otherwise, for example, 700 remaining plus 100 rollover minus 300
            // used before today leaves 500 (floored at 0) before prorating.
            dailyUsageLimit = ForecastUtil.prorateToPeriod(planConfig, now, dailyUsageLimit == -1 ? dailyUsageLimit
                    : Math.max(0, dailyUsageLimit
                            - getUsage(planConfig, startFilter.getTime(), transformedDate.getTime())));

            if (!clearRuleIfUnlimited(alertRule, dailyUsageLimit)) {
                alertRule.setRuleType(RuleTypeEnum.AbsoluteThreshold);
                alertRule.setRuleName(dailyRuleName);
                alertRule.setPlanConfig(planConfig);
                alertRule.setIntervalType(IntervalTypeEnum.Daily);
                alertRule.setInterval(1); // 1 day
                // Unlike the plan-period rules, the daily rule uses its own one-day interval and
                // is not aligned to the plan.
                alertRule.setIsAlignedToPlan(false);

                // If this is a new rule, honour the initial
                // enabled/disabled
                // state. Otherwise, defer to whatever it was set to.
                if (alertRule.getId() == 0) {
                    alertRule.setEnabled(enabled);
                }

                alertRule.setThreshold(dailyUsageLimit);
                saveRule(alertRule, planConfig.getIsShared());
            }

            // Remember when the daily rule was last refreshed.
            lastRunDate = now;
        }
    }

    /**
     * Deletes the given automatic rule of the plan, if it exists.
     *
     * @param planConfig
     * @param alertRule
     */
    private void removeRule(IPlanConfig planConfig, AlertRuleNames alertRule) {
        // Reuses the lookup; a missing rule comes back as an unsaved object with id 0 and is
        // simply discarded.
        IAlertRule ra = findOrCreateRule(planConfig, AlertRuleNames.keyFor(planConfig, alertRule));
        if (ra.getId() != 0) {
            if (!planConfig.getIsShared())
                usageStore.deleteAlertRule((AlertRule)ra);
            else
                usageStore.deleteAlertRule((SharedPlanAlertRule)ra);
        }
    }

    /**
     * Clear a rule if the limit should be unlimited.
     *
     * @param rule
     * @param limit
     * @return true if the limit is unlimited and the rule must not be saved
     */
    private boolean clearRuleIfUnlimited(IAlertRule rule, long limit) {
        boolean result = false;

        // -1 is the unlimited marker, both for plan limits and for limits derived by
        // calculateRemainingLimit.
        if (limit == -1) {
            // Only a stored rule (non-zero id) needs deleting; the rule's own plan, not the
            // caller's, picks the shared or personal delete.
            if (rule.getId() != 0) {
                // We have an old rule, remove it.
                if (rule.getPlanConfig().getIsShared())
                    usageStore.deleteAlertRule((SharedPlanAlertRule)rule);
                else
                    usageStore.deleteAlertRule((AlertRule)rule);
            }

            // If this is a new rule, skip it.
            result = true;
        }

        return result;
    }

    /**
     * Returns -1 for an unlimited plan and 0 for any shared plan. Otherwise it returns the limit
     * minus the adjustment at referenceDate, floored at 0: limit 1000 with adjustment 300 gives
     * 700, and adjustment 1200 gives 0.
     */
    private static long calculateRemainingLimit(IPlanConfig planConfig, Date referenceDate) {
        long remainder = 0;
        long usageLimit = planConfig.getUsageLimit();

        if (usageLimit != -1) {
            // remaining value is the usage limit minus the plan adjustment
            remainder = Math.max(0, usageLimit - planConfig.getPlanAdjustmentValueAtTime(referenceDate));

            if (planConfig.getIsShared()) {
                remainder = 0;
            }
        } else {
            remainder = -1;
        }

        return remainder;
    }

    /**
     * Shared plans read the store's shared-plan total for the range without passing the plan;
     * personal plans sum data usage for just this plan, excluding zero-rated traffic.
     */
    final long getUsage(IPlanConfig planConfig, long fromTime, long toTime) {
        long result;

        if (planConfig.getIsShared()) {
            result = usageStore.getSharedPlanUsage(fromTime, toTime);
        } else {
            List<PlanConfig> singletonPlanConfigList = Arrays
                    .asList(new PlanConfig[] { (PlanConfig) planConfig });
            result = usageStore.sumUsage(fromTime, toTime,
                                  singletonPlanConfigList,
                                  UsageFilterEnum.NonZeroRatedOnly, UsageCategoryEnum.Data);
        }

        return result;
    }

    /**
     * Shared and personal plans use different store lookups; a miss returns a fresh rule of the
     * matching type with id 0, which saveRule later creates.
     */
    private IAlertRule findOrCreateRule(IPlanConfig planConfig,
                                        String ruleName) {
        IAlertRule alertRule;

        if (planConfig.getIsShared()) {
            alertRule = usageStore.getAlertRule((SharedPlanPlanConfig)planConfig, ruleName);

            if (alertRule == null) {
                alertRule = new SharedPlanAlertRule();
            }
        } else {
            alertRule = usageStore.findAlertRule((PlanConfig)planConfig, ruleName);

            if (alertRule == null) {
                alertRule = new AlertRule();
            }
        }

        return alertRule;
    }

    /**
     * Id 0 means the rule was never stored, so it is created; otherwise it is updated. Shared
     * rules are created through saveAlertRule rather than createAlertRule.
     */
    private void saveRule(IAlertRule alertRule, boolean planIsShared) {
        if (alertRule.getId() == 0) {
            if (planIsShared)
                usageStore.saveAlertRule((SharedPlanAlertRule)alertRule);
            else
                usageStore.createAlertRule((AlertRule)alertRule);

            new StringBuilder("Created alert rule: ").append(alertRule);
        } else {
            if (planIsShared)
                usageStore.updateAlertRule((SharedPlanAlertRule)alertRule);
            else
                usageStore.updateAlertRule((AlertRule)alertRule);

            new StringBuilder("Updated alert rule: ").append(alertRule);
        }
    }

    /**
     * True only for a one-day interval that recurs; such plans skip the lots-of-data and
     * billing-cycle summary rules.
     */
    private static boolean isDailyRecurring(IPlanConfig planConfig) {
        return planConfig.getIntervalType() == IntervalTypeEnum.Daily
                && planConfig.getIntervalCount() == 1
                && planConfig.getIsRecurring();
    }

}

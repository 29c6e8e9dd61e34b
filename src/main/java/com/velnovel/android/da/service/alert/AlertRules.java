/*
 * Static helpers that read, create, remove and filter alert rules for a plan configuration. Each
 * store call is dispatched on whether the plan config is shared: shared configs and rules use the
 * SharedPlan entity types, and the others use PlanConfig and AlertRule. getOrCreateAlertRule looks
 * a rule up by name and, when asked, builds and saves one for the known legacy rule names.
 * getTriggeredAlerts filters an AlertManager's alerts by plan config id.
 */
package com.velnovel.android.da.service.alert;

import com.velnovel.android.da.common.sdk.entities.AlertRule;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.RuleTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanAlertRule;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.da.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.da.common.sdk.interfaces.ITriggeredAlert;
import com.velnovel.android.da.common.util.AlertRuleNames;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.service.engine.alarm.AlertManager;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods to work with AlertRule
 */
public final class AlertRules extends AppUsageBase{

    /**
     * The branch reads the rule's plan config, so it must be set, and the rule's concrete type
     * must match that config's shared flag or the cast fails. The boolean comes straight from the
     * store call.
     */
    public static boolean removeAlertRule(IAlertRule alertRule) {
        StoreFacade store = PersistentStoreManager.getInstance();
        if (alertRule.getPlanConfig().getIsShared())
            return store.removeAlertRule((SharedPlanAlertRule) alertRule);
        else
            return store.updateAlertRule((AlertRule) alertRule);
    }

    /**
     * Returns a new list filled from the store result, so callers may modify it without touching
     * the store's list.
     */
    public static List<IAlertRule> getAlertRules(IPlanConfig config) {
        List<IAlertRule> rules = new ArrayList<IAlertRule>();

        StoreFacade store = PersistentStoreManager.getInstance();

        if (config.getIsShared())
            rules.addAll(store.getAlertRules((SharedPlanPlanConfig) config));
        else
            rules.addAll(store.fetchAlertRulesForPlanConfig2((PlanConfig) config));

        return rules;
    }

    /**
     * Returns the stored rule when one is found. Otherwise it returns null, unless create is true
     * and ruleName parses to a legacy name; then a new rule is built, saved and returned, or null
     * is returned if saving fails.
     */
    public static IAlertRule getOrCreateAlertRule(IPlanConfig config, String ruleName, boolean create) {
        StoreFacade store = PersistentStoreManager.getInstance();
        IAlertRule rule = null;

        if (config.getIsShared())
            rule = store.getAlertRule((SharedPlanPlanConfig) config, ruleName);
        else
            rule = store.findAlertRule((PlanConfig) config, ruleName);

        if (rule == null && create) {
            // The new rule's concrete type follows the config's shared flag so that the casts used
            // for saving succeed.
            rule = config.getIsShared() ? new SharedPlanAlertRule() : new AlertRule();
            boolean success = false;
            AlertRuleNames ruleNameEnum = AlertRuleNames.parseRule(ruleName);

            // The daily rule gets a fixed one-day window that is not aligned to the plan: interval
            // type Daily with count 1.
            if (ruleNameEnum == AlertRuleNames.LEGACY_RULE_DAILY) {
                rule.setRuleType(RuleTypeEnum.AbsoluteThreshold);
                rule.setRuleName(ruleName);
                rule.setPlanConfig(config);
                rule.setIntervalType(IntervalTypeEnum.Daily);
                rule.setInterval(1);
                rule.setIsAlignedToPlan(false);
                success = true;
            } else if ((ruleNameEnum == AlertRuleNames.LEGACY_RULE_PLAN_LOWER) ||
                       (ruleNameEnum == AlertRuleNames.LEGACY_RULE_PLAN_UPPER)) {
                // The plan lower and upper rules copy the plan's own interval type and count and
                // are aligned to the plan.
                rule.setRuleType(RuleTypeEnum.AbsoluteThreshold);
                rule.setRuleName(ruleName);
                rule.setPlanConfig(config);
                rule.setIntervalType(config.getIntervalType());
                rule.setInterval(config.getIntervalCount());
                rule.setIsAlignedToPlan(true);
                success = true;
            } else {
                // Unknown rule names get no rule
                rule = null;
            }

            if (success) {
                if (config.getIsShared()) {
                    // Shared rules are saved with saveAlertRule, others with createAlertRule; both
                    // report success as a boolean.
                    success = store.saveAlertRule((SharedPlanAlertRule) rule);
                } else {
                    success = store.createAlertRule((AlertRule) rule);
                }

                if (!success) {
                    Logger.warn("AlertController", Logger
                            .format("Failed to create alert rule [%s] for plan [%s], shared [%s]", ruleName, config.getPlanModeType()
                                    .name(), String.valueOf(config.getIsShared())));
                    // A rule that could not be saved is discarded, so callers never receive an
                    // unsaved new rule.
                    rule = null;
                }
            }
        }

        return rule;
    }

    public static List<ITriggeredAlert> getTriggeredAlerts(AlertManager manager, IPlanConfig config) {
        List<ITriggeredAlert> configFilteredAlerts = new ArrayList<ITriggeredAlert>();

        for (ITriggeredAlert alert : manager.getTriggeredAlerts()) {
            // Alerts are matched by plan config id, so alerts from any rule tied to that config
            // are kept, in the manager's order.
            if (alert.getAlertRule().getPlanConfig().getId() == config.getId())
                configFilteredAlerts.add(alert);
        }

        return configFilteredAlerts;
    }

}

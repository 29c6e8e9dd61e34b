package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.interfaces.IAlertRule;

import java.util.List;

/**
 * Host for listing alert rules, turning each rule on or off, reading the overall alerting flag and
 * opening the custom alarms screen.
 */
public interface AlertRuleCallbacks
{
    List<IAlertRule> getAlertRules();

    PlanModeTypeEnum getPlanMode();

    void setAlertRuleEnabled(IAlertRule alertRule, boolean enabled);

    boolean isAlertingEnabled();
    
    void openCustomAlarms();
}

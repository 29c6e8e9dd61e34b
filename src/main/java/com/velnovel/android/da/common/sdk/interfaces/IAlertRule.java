package com.velnovel.android.da.common.sdk.interfaces;

import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.RuleTypeEnum;
import com.velnovel.android.da.common.util.PeriodBoundary;

import java.util.Date;

/**
 * An alert rule of a plan, implemented by AlertRule and SharedPlanAlertRule.
 */
public interface IAlertRule {

    int getId();

    void setId(int aId);

    // Rule name prefixed with the plan mode type (AlertRuleNames.keyFor)
    String getKey();

    String getRuleName();

    void setRuleName(String aRuleName);

    IPlanConfig getPlanConfig();

    void setPlanConfig(IPlanConfig aPlanConfig);

    boolean getEnabled();

    void setEnabled(boolean aEnabled);

    int getInterval();

    void setInterval(int aInterval);

    IntervalTypeEnum getIntervalType();

    void setIntervalType(IntervalTypeEnum aIntervalType);

    long getThreshold();

    void setThreshold(long aThreshold);

    boolean getDisableData();

    void setDisableData(boolean aDisableData);

    RuleTypeEnum getRuleType();

    void setRuleType(RuleTypeEnum aRuleType);

    boolean getIsAlignedToPlan();

    void setIsAlignedToPlan(boolean aIsAlignedToPlan);

    // Returns if the rule is active at aDate
    boolean isActiveAtTime(Date aDate);

    // Clamps the input date to the boundary of the rule's interval
    Date clampToPeriodBoundary(Date aDate, PeriodBoundary aBoundary);

    // Returns the adjustment value of the associated plan in effect at aDate
    long getAssociatedPlanAdjustmentValueAtTime(Date aDate);

    // Returns the threshold as a byte count (a percentage threshold is applied to the plan limit)
    long getThresholdAsByteCount();
}

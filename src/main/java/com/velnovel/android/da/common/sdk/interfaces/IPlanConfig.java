package com.velnovel.android.da.common.sdk.interfaces;

import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.util.PeriodBoundary;

import java.util.Date;

/**
 * Configuration of a single plan: its period, limits, cost and mode flags.
 */
public interface IPlanConfig {
    int getId();

    MobileSubscriber getSubscriber();

    /**
     * Plan period duration and expiration date have no setters here, so they are read-only through
     * this interface.
     */
    long getPlanPeriodDuration();

    Date getStartDate();

    Date getExpirationDate();

    int getIntervalCount();

    IntervalTypeEnum getIntervalType();

    UsageCategoryEnum getUsageCategory();

    float getCost();

    long getUsageLimit();
    
    long getUsageLimitAdjustment();
    
    Date getUsageLimitAdjustmentDate();

    int getTextLimit();

    int getVoiceLimit();

    boolean getIsRollover();

    boolean getIsRoaming();

    boolean getIsRecurring();

    PlanModeTypeEnum getPlanModeType();

    /**
     * Shared state and group have no setters in this interface.
     */
    boolean getIsShared();

    boolean getIsConfigured();

    IGroup getGroup();

    /**
     * isStateEqual ignores the id, so plans that differ only by id still compare state-equal.
     */
    void setId(int aId);

    void setSubscriber(MobileSubscriber aSubscriber);

    void setIntervalCount(int aIntervalCount);

    void setStartDate(Date aStartDate);

    void setIntervalType(IntervalTypeEnum aIntervalType);

    void setUsageCategory(UsageCategoryEnum aUsageCategory);

    void setCost(float aCost);

    void setUsageLimit(long aUsageLimit);
    
    void setUsageLimitAdjustment(long aUsageLimitAdjustment);
    
    void setUsageLimitAdjustmentDate(Date aUsageLimitAdjustmentDate);

    void setTextLimit(int aTextLimit);

    void setVoiceLimit(int aVoiceLimit);

    void setIsRollover(boolean aIsRollover);

    void setIsRoaming(boolean aIsRoaming);

    void setIsRecurring(boolean aIsRecurring);

    void setPlanModeType(PlanModeTypeEnum aPlanModeType);

    void setIsConfigured(boolean aIsConfigured);

    // Check if two plans will have the same billing date range
    boolean isBillingPeriodEquivalentTo(IPlanConfig aOtherPlan);

    // Clamps the input date to within the plan period range.
    Date clampToPeriodBoundary(Date aDate, PeriodBoundary aBoundary);
    /**
     * Same as the two-argument form, plus a flag about whether the end boundary itself is
     * excluded.
     */
    Date clampToPeriodBoundary(Date aDate, PeriodBoundary aBoundary, boolean excludeBoundariesOnEnd);

    // Returns the plan adjustment value in effect at aDate
    long getPlanAdjustmentValueAtTime(Date aDate);

    // Returns whether the plan is currently active
    boolean isActive();

    // Returns if the plan is active at aDate
    boolean isActiveAtTime(Date aDate);

    // Returns an identical copy of the object, with all values copied across.
    IPlanConfig copy();

    // checks if all properties other than ID are equal.
    public boolean isStateEqual(IPlanConfig aPlanConfigToCompare);

}

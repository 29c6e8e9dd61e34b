/*
 * Holds the ConditionType enum: nine condition kinds, with None first at ordinal zero and the rest
 * in declaration order.
 */
package com.velnovel.android.da.client.common.data;

/**
 * The Class Conditions.
 */
public final class Conditions
{
    
    /**
     * The Enum ConditionType.
     */
    public enum ConditionType
    {
        None,
        AppForegroundState,
        DomesticMobileUsageInLast30Days,
        ActiveInterface,
        LocationServicesState,
        ElapsedTimeSinceInstall,
        PlanConfigured,
        AlarmsConfigured,
        CurrentTheme
    }
}

package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;

/**
 * Usage figures per category as long values: today's usage, the forecast, the daily budget and the
 * usage this cycle.
 */
public interface UsageTotalsCallbacks
{
    long getTodaysUsage(UsageCategoryEnum usageCategory);

    long getForecastUsage(UsageCategoryEnum usageCategory);

    long getDailyBudget(UsageCategoryEnum usageCategory);

    long getCycleUsage(UsageCategoryEnum usageCategory);
}

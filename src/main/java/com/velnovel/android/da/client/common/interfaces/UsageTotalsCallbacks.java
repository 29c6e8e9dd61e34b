package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;

/**
 * Usage totals per category as long values, split into today's, forecast, daily budget and roaming.
 */
public interface UsageTotalsCallbacks
{
    long getTodaysUsage(UsageCategoryEnum usageCategory);

    long getForecastUsage(UsageCategoryEnum usageCategory);

    long getDailyBudget(UsageCategoryEnum usageCategory);

    long getRoamingUsage(UsageCategoryEnum usageCategory);
}

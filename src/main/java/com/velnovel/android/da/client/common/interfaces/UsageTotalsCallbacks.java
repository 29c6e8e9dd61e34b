package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;

/**
 * Usage totals per category as long values, split into today's, Wi-Fi, mobile and roaming.
 */
public interface UsageTotalsCallbacks
{
    long getTodaysUsage(UsageCategoryEnum usageCategory);

    long getWifiUsage(UsageCategoryEnum usageCategory);

    long getMobileUsage(UsageCategoryEnum usageCategory);

    long getRoamingUsage(UsageCategoryEnum usageCategory);
}

package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;

/**
 * Usage totals per category as long values, split into total, Wi-Fi, mobile and roaming.
 */
public interface UsageTotalsCallbacks
{
    long getTotalUsage(UsageCategoryEnum usageCategory);

    long getWifiUsage(UsageCategoryEnum usageCategory);

    long getMobileUsage(UsageCategoryEnum usageCategory);

    long getRoamingUsage(UsageCategoryEnum usageCategory);
}

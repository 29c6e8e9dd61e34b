/*
 * Getter and setter for a single UsageCategoryEnum held by the host.
 */
package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;

public interface UsageCategoryCallbacks
{
    UsageCategoryEnum getUsageCategory();

    void setUsageCategory(UsageCategoryEnum usageCategory);
}

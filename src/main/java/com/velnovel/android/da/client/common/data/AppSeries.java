package com.velnovel.android.da.client.common.data;

import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

/**
 * Per-app usage series of one plan for one usage category (data or foreground time).
 */
public class AppSeries extends UsageSeries
{
    /**
     * Instantiates a new app series.
     *
     * @param planConfig the plan config
     * @param usageCategory the usage category
     */
    public AppSeries(IPlanConfig planConfig, UsageCategoryEnum usageCategory)
    {
        super(planConfig);
        this.usageCategory = usageCategory;
    }

    /** The usage category. */
    protected final UsageCategoryEnum usageCategory;
}

package com.velnovel.android.da.client.common.interfaces;

import android.os.Parcelable;

import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

import java.util.List;

/**
 * A usage series of one plan (its first plan config) with its per-app usage stats and totals kept
 * per usage filter. Enabled series are the ones shown and selected. Series order by plan mode.
 */
public interface IUsageSeries extends Parcelable, Comparable<Object>
{
    IPlanConfig getPlanConfig();

    PlanModeTypeEnum getPlanModeType();

    List<IPlanConfig> getPlanConfigs();

    boolean isEnabled();

    void setEnabled(boolean enabled);

    long getTotalUsage(UsageFilterEnum usageFilter);

    List<IUsageStat> getUsageStats(UsageFilterEnum usageFilter);

    void addPlanConfig(IPlanConfig planConfig);

    void addUsageStat(IUsageStat stat, UsageFilterEnum usageFilter);
}

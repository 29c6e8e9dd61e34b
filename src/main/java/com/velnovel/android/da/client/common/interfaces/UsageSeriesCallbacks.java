/*
 * Host for the usage screen. It supplies every usage series, a SummarySeries per plan mode and
 * usage category, and missing-data info for a plan config. It reports permission, Wi-Fi alignment
 * and pause state, and opens the apps screen or plan setup.
 */
package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.client.common.data.MissingData;
import com.velnovel.android.da.client.common.data.SummarySeries;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

import java.util.List;

public interface UsageSeriesCallbacks
{
    List<IUsageSeries> getAllSeries();
    
    void launchAppsActivity();

    void openPlanSetup(PlanModeTypeEnum planMode);

    boolean needsUsagePermission();

    boolean isWifiAlignedToPlan();

    boolean wasPaused();

    MissingData getMissingData(IPlanConfig planConfig2);

    SummarySeries getSummarySeries(PlanModeTypeEnum newPlanMode, UsageCategoryEnum newUsageCategory, boolean compareWithPrePlan);

    void showMissingData(MissingData missingData);
}

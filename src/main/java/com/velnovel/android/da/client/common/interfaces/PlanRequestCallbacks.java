package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanRequestTypeEnum;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

/**
 * Setters fill in a shared plan request's types, plan config, automation task and time.
 * submitRequest then submits it.
 */
public interface PlanRequestCallbacks
{
    void onSharedPlanRequestFailed(SharedPlanRequestTypeEnum requestType);

    void onPlanConfigFetched(IPlanConfig planConfig);

    void onSharedPlanRequestSucceeded(SharedPlanRequestTypeEnum requestType);

    void submitRequest();

    void onAutomationTask(AutomationTaskEnum automationTask);

    void onTotalCycleUsageFetched(long totalUsage);
}

package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanRequestTypeEnum;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

/**
 * What PlansDbController reports to the plan state: the engine connection (onConnectedToEngine),
 * the fetched plan config and cycle usage, shared plan request results and automation tasks.
 */
public interface PlanRequestCallbacks
{
    void onSharedPlanRequestFailed(SharedPlanRequestTypeEnum requestType);

    void onPlanConfigFetched(IPlanConfig planConfig);

    void onSharedPlanRequestSucceeded(SharedPlanRequestTypeEnum requestType);

    void onConnectedToEngine();

    void onAutomationTask(AutomationTaskEnum automationTask);

    void onTotalCycleUsageFetched(long totalUsage);
}

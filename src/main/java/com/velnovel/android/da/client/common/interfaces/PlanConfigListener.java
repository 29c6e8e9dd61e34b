package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

/**
 * A callback for PlanConfig change events.
 * 
 */
public interface PlanConfigListener
{
    /**
     * onPlanSelectedAt also passes the list position, while onPlanSelected passes only the plan.
     */
    void onPlanAdded(IPlanConfig planConfig);

    void onPlanRemoved(IPlanConfig planConfig);

    void onPinSelected(IPlanConfig planConfig);

    void onPlanSelectedAt(IPlanConfig planConfig, int position);

    void onPlanSelected(IPlanConfig planConfig);
}

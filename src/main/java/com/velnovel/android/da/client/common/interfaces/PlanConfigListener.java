package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

/**
 * A callback for PlanConfig change events.
 * 
 */
public interface PlanConfigListener
{
    /**
     * onAdditionalOptionSelected also passes the option index, while onPlanSelected passes only the plan.
     */
    void onPlanAdded(IPlanConfig planConfig);

    void onPlanRemoved(IPlanConfig planConfig);

    void onPinSelected(IPlanConfig planConfig);

    void onAdditionalOptionSelected(IPlanConfig planConfig, int optionIndex);

    void onPlanSelected(IPlanConfig planConfig);
}

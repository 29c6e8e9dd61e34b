package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.entities.AvailablePlan;

/**
 * Sets the chosen available plan, or clears the choice.
 */
public interface AvailablePlanCallbacks
{
    void editPlanCost();

    void setPlan(AvailablePlan plan);
}

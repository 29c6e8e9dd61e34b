package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.entities.AvailablePlan;

/**
 * Opens the details of a tapped available plan, or the cost dialog of the user's plan.
 */
public interface AvailablePlanCallbacks
{
    void editPlanCost();

    void openPlanDetails(AvailablePlan plan);
}

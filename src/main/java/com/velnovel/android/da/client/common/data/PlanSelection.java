package com.velnovel.android.da.client.common.data;

import com.velnovel.android.da.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

/**
 * The Class PlanSelection.
 */
public final class PlanSelection
{
    /** The mode. */
    public int mode;
    
    /** The amount. */
    public long amount = 0;
    
    /** The plan config. */
    public IPlanConfig planConfig = null;
    
    /** The group. */
    public SharedPlanGroup group = null;

    /**
     * Instantiates a new plan selection.
     *
     * @param planConfig the plan config
     * @param amount the amount to set
     */
    public PlanSelection(IPlanConfig planConfig, long amount)
    {
        // Uses mode 0 and a null group.
        this(planConfig, amount, 0, null);
    }

    /**
     * Instantiates a new plan selection.
     *
     * @param planConfig the plan config
     * @param amount the amount to set
     * @param mode the mode
     * @param sharedPlanGroup the shared plan group
     */
    public PlanSelection(IPlanConfig planConfig, long amount, int mode, SharedPlanGroup sharedPlanGroup)
    {
        super();
        // References are stored as given, and none is checked for null.
        this.planConfig = planConfig;
        this.amount = amount;
        this.mode = mode;
        this.group = sharedPlanGroup;
    }

    /**
     * Instantiates a new plan selection.
     */
    public PlanSelection()
    {
        
    }

}

package com.velnovel.android.da.client.common.data;

import com.velnovel.android.da.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class PlanAlerts.
 */
public final class PlanAlerts
{
    /**
     * Instantiates a new plan alerts.
     *
     * @param planConfig the plan config
     */
    public PlanAlerts(IPlanConfig planConfig)
    {
        // The given config becomes the first entry. It is stored as passed, with no null check.
        getPlanConfigs().add(planConfig);
    }

    /**
     * Gets the plan configs.
     *
     * @return the plan configs
     */
    public final List<IPlanConfig> getPlanConfigs()
    {
        // The fields have no initializers. Both getters create their list on first use, so they
        // never return null, and callers modify the returned list directly.
        if (this.planConfigs == null)
        {
            this.planConfigs = new ArrayList<IPlanConfig>();
        }
        return this.planConfigs;
    }
    
    /**
     * Gets the alert rules.
     *
     * @return the alert rules
     */
    public final List<IAlertRule> getAlertRules()
    {
        if (this.alertRules == null)
        {
            this.alertRules = new ArrayList<IAlertRule>();
        }
        return this.alertRules;
    }
    
    /** The plan configs. */
    protected List<IPlanConfig> planConfigs;
    
    /** The alert rules. */
    protected List<IAlertRule> alertRules;

}

package com.velnovel.android.da.service;

import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;

import java.util.List;

/**
 * Read access to the subscriber's plan configurations: all of them, those of one mode, or the one
 * for the current network.
 */
public interface PlanConfigSource {

    /**
     * Get PlanConfig's from the DB
     */
    List<PlanConfig> getPlanConfigs();

    /**
     * Gets active PlanConfig configurations
     */
    PlanConfig getActivePlanConfig();

    /**
     * Get all plan configurations with the indicated plan mode
     * 
     * @param planMode
     */
    List<PlanConfig> getPlanConfigsByMode(PlanModeTypeEnum planMode);

}

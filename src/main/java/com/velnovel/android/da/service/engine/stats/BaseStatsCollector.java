package com.velnovel.android.da.service.engine.stats;

import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.service.engine.core.events.EventListener;

/**
 * Base class for usage stats collectors
 */
public abstract class BaseStatsCollector implements EventListener {

    /**
     * Start the collection of usage.
     */
    public abstract void start();

    /**
     * Set the plan mode to use.
     * 
     * @param _planMode the plan mode to set
     */
    public abstract void setPlanMode(final PlanModeTypeEnum _planMode);

    /**
     * Stop the collection of usage.
     */
    public abstract void stop();
}

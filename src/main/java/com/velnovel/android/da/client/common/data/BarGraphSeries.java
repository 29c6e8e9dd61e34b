package com.velnovel.android.da.client.common.data;

import android.graphics.Path;

import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

/**
 * Usage series drawn as bars in the history graph; path holds the series' bars in unit
 * coordinates, rebuilt on each draw.
 */
public class BarGraphSeries extends UsageSeries
{
    /**
     * Instantiates a new bar graph series.
     *
     * @param planConfig the plan config
     */
    public BarGraphSeries(IPlanConfig planConfig)
    {
        super(planConfig);
    }

    /** The bars of this series. */
    public Path path;
}

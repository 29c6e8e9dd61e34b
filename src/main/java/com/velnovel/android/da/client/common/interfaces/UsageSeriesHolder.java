package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;

import java.util.List;

/**
 * Holds usage series, toggled from the legend, under a single UsageFilterEnum filter.
 */
public interface UsageSeriesHolder
{
    void toggleSeries(IUsageSeries series);

    List<IUsageSeries> getSeries();

    UsageFilterEnum getFilter();
}

package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;

import java.util.List;

/**
 * Collects usage series under a single UsageFilterEnum filter.
 */
public interface UsageSeriesHolder
{
    void addSeries(IUsageSeries series);

    List<IUsageSeries> getSeries();

    UsageFilterEnum getFilter();
}

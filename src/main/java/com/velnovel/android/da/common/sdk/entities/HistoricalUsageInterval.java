package com.velnovel.android.da.common.sdk.entities;

import com.google.gson.annotations.SerializedName;

/**
 * How much usage history to keep, as an interval type and count. Stored as JSON in the
 * preferences. A count of -1 means no limit.
 */
public class HistoricalUsageInterval
{
    @SerializedName("interval_type")
    private IntervalTypeEnum mIntervalType;

    @SerializedName("interval_count")
    private int mIntervalCount;

    public HistoricalUsageInterval(IntervalTypeEnum intervalType, int intervalCount)
    {
        mIntervalType = intervalType;
        mIntervalCount = intervalCount;
    }

    public IntervalTypeEnum getIntervalType()
    {
        return mIntervalType;
    }

    public int getIntervalCount()
    {
        return mIntervalCount;
    }
}

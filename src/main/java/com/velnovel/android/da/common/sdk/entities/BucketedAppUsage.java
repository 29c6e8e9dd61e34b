package com.velnovel.android.da.common.sdk.entities;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * Usage grouped into time buckets with one Usage per app in each bucket, keyed by the bucket
 * start in epoch milliseconds. UsageResponse sends it through Java object serialization.
 */
public class BucketedAppUsage implements Serializable
{
    /**
     * A bucket key of the map, 0 when the map is empty.
     */
    private Long mBucketEpoch;

    private IntervalTypeEnum mGroupingIntervalType;

    private int mGroupingIntervalCount;

    private HashMap<Long, List<Usage>> mUsage;

    public BucketedAppUsage()
    {
    }

    public void setBucketEpoch(Long bucketEpoch)
    {
        mBucketEpoch = bucketEpoch;
    }

    public void setGroupingIntervalType(IntervalTypeEnum groupingIntervalType)
    {
        mGroupingIntervalType = groupingIntervalType;
    }

    public void setGroupingIntervalCount(int groupingIntervalCount)
    {
        mGroupingIntervalCount = groupingIntervalCount;
    }

    public HashMap<Long, List<Usage>> getUsage()
    {
        return mUsage;
    }

    public void setUsage(HashMap<Long, List<Usage>> usage)
    {
        mUsage = usage;
    }
}

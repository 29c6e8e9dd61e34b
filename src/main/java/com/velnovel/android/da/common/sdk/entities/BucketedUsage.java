package com.velnovel.android.da.common.sdk.entities;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Combined usage grouped into time buckets: one Usage per bucket, keyed by the bucket start in
 * epoch milliseconds. UsageResponse sends it through Java object serialization.
 */
public class BucketedUsage implements Serializable
{
    /**
     * A bucket key of the map, 0 when the map is empty.
     */
    private Long mBucketEpoch;

    private IntervalTypeEnum mGroupingIntervalType;

    private int mGroupingIntervalCount;

    private HashMap<Long, Usage> mUsage;

    public BucketedUsage()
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

    public HashMap<Long, Usage> getUsage()
    {
        return mUsage;
    }

    public void setUsage(HashMap<Long, Usage> usage)
    {
        mUsage = usage;
    }
}

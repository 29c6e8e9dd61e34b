package com.velnovel.android.da.client.common.data;

import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;

import java.util.Date;

/**
 * The Class UsageIntervalKey.
 */
public final class UsageIntervalKey extends ActivityModel
{
    /**
     * Instantiates a new interval key.
     *
     * @param from the from
     * @param to the to
     * @param category the category
     * @param includePartialIntervals the include partial intervals
     * @param interval the interval
     * @param anchor the anchor
     */
    public UsageIntervalKey(Date from, Date to, UsageCategoryEnum category,
            boolean includePartialIntervals, IntervalTypeEnum interval, Date anchor)
    {
        this.from = from;
        this.to = to;
        this.category = category;
        this.inclusive = includePartialIntervals;
        this.interval = interval;
        // Revision always starts at 1 and takes part in equals.
        this.revision = 1;
        this.anchor = anchor;
    }


    @Override
    public final boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (!(obj instanceof UsageIntervalKey))
        {
            return false;
        }
        UsageIntervalKey that = (UsageIntervalKey) obj;
        
        // The date fields may be null on either side. Category and interval are compared through
        // this key's equals, so they must be non-null here.
        boolean compareFrom = (this.from == null) ? that.from == null : this.from.equals(that.from);
        boolean compareTo = (this.to == null) ? that.to == null : this.to.equals(that.to);
        boolean compareAnchor = (this.anchor == null) ? that.anchor == null : this.anchor.equals(that.anchor);
        
        return compareFrom && compareTo && this.category.equals(that.category) && this.inclusive == that.inclusive
                && this.interval.equals(that.interval) && this.revision == that.revision && compareAnchor;
    }

    @Override
    public final int hashCode()
    {
        // A constant hash stays consistent with equals for any field values. Every key lands in
        // the same hash bucket, so lookups rely on equals.
        return 0;
    }
    
    /** The from. */
    private Date from;
    
    /** The to. */
    private Date to;
    
    /** The category. */
    private UsageCategoryEnum category;
    
    /** The interval type. */
    private IntervalTypeEnum interval;
    
    /** The include partial flag. */
    private boolean inclusive;
    
    /** The revision. */
    private int revision;
    
    /** The anchor. */
    private Date anchor;
}

package com.velnovel.android.da.client.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

import java.util.Date;

/**
 * Usage series for the onboarding period. Its start date is never earlier than the plan's start
 * date.
 */
public class OnBoardingSeries extends UsageSeries implements Parcelable
{
    /**
     * Instantiates a new on boarding series.
     *
     * @param planConfig the plan config
     * @param since the since
     */
    public OnBoardingSeries(IPlanConfig planConfig, Date since)
    {
        super(planConfig);
        // Takes the later of the two times, so a since date before the plan start is raised to the
        // plan start. Neither argument may be null.
        startDate = new Date(Math.max(since.getTime(), planConfig.getStartDate().getTime()));
    }
    
    /**
     * Instantiates a new on boarding series.
     *
     * @param parcel the parcel
     */
    public OnBoardingSeries(Parcel parcel)
    {
        super(parcel);
        long startDateLong = parcel.readLong();
        // Reads fields in the order writeToParcel writes them. A value of -1 stands for a null
        // start date.
        this.startDate = (startDateLong == -1) ? null : new Date(startDateLong);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /* (non-Javadoc)
     * @see com.velnovel.android.da.client.common.data.UsageSeries#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeLong((this.startDate != null) ? this.startDate.getTime() : -1);
    }
    
    public static final Parcelable.Creator<OnBoardingSeries> CREATOR = new Parcelable.Creator<OnBoardingSeries>()
    {
        
        @Override
        public OnBoardingSeries createFromParcel(Parcel source)
        {
            return new OnBoardingSeries(source);
        }
        
        @Override
        public OnBoardingSeries[] newArray(int size)
        {
            return new OnBoardingSeries[size];
        }
    };
    
    /**
     * Adds the bytes to the total for the filter and then to the overall total. Stats and max
     * values are not touched.
     */
    public void addUsage(UsageFilterEnum usageFilter, long bytes)
    {
        // add to total
        setTotalUsage(usageFilter, getTotalUsage(usageFilter) + bytes);
        // add to overall total
        this.totalUsage += bytes;
    }

    /** The period start. */
    private Date startDate;
}

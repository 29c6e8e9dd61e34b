package com.velnovel.android.da.client.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.TimeUnit;

/**
 * The part of a plan period that has no usage: from the period start (missingBefore) to the
 * earliest usage snapshot. Both are epoch milliseconds; without both there is nothing missing.
 */
public final class MissingData implements Parcelable
{
    /**
     * Instantiates empty missing data.
     */
    public MissingData()
    {
    }

    private MissingData(Parcel parcel)
    {
        earliestSnapshot = parcel.readLong();
        missingBefore = parcel.readLong();
    }

    /**
     * Gets the number of whole days missing.
     *
     * @return the day count, 0 when nothing is missing
     */
    public int getDayCount()
    {
        if (missingBefore <= 0 || earliestSnapshot == Long.MAX_VALUE || earliestSnapshot <= missingBefore)
        {
            return 0;
        }
        return (int) TimeUnit.MILLISECONDS.toDays(earliestSnapshot - missingBefore);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(earliestSnapshot);
        dest.writeLong(missingBefore);
    }

    public static final Parcelable.Creator<MissingData> CREATOR = new Parcelable.Creator<MissingData>()
    {
        @Override
        public MissingData createFromParcel(Parcel source)
        {
            return new MissingData(source);
        }

        @Override
        public MissingData[] newArray(int size)
        {
            return new MissingData[size];
        }
    };

    /** The time of the earliest usage snapshot; MAX_VALUE until one is found. */
    public long earliestSnapshot = Long.MAX_VALUE;

    /** The start of the period with missing usage; 0 when none. */
    public long missingBefore;
}

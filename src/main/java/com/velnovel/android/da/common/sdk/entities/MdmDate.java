package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A Date that can cross the Binder. The service side passes it on wherever a Date is taken.
 */
public class MdmDate extends Date implements Parcelable
{
    public MdmDate(long time)
    {
        super(time);
    }

    public MdmDate(Parcel in)
    {
        super(in.readLong());
    }

    /**
     * Returns null for a null date, so the proxy sends no date at all.
     */
    public static MdmDate fromDate(Date date)
    {
        return date == null ? null : new MdmDate(date.getTime());
    }

    public static final Parcelable.Creator<MdmDate> CREATOR = new Parcelable.Creator<MdmDate>()
    {
        public MdmDate createFromParcel(Parcel in)
        {
            return new MdmDate(in);
        }

        public MdmDate[] newArray(int size)
        {
            return new MdmDate[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(getTime());
    }
}

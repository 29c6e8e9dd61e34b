package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the timestamp of a TimestampResponse means. Parcels by ordinal.
 */
public enum TimestampResponseTypeEnum implements Parcelable
{
    EarliestUsageDate;

    public static final Parcelable.Creator<TimestampResponseTypeEnum> CREATOR = new Parcelable.Creator<TimestampResponseTypeEnum>()
    {
        public TimestampResponseTypeEnum createFromParcel(Parcel in)
        {
            return TimestampResponseTypeEnum.values()[in.readInt()];
        }

        public TimestampResponseTypeEnum[] newArray(int size)
        {
            return new TimestampResponseTypeEnum[size];
        }
    };

    @Override
    public final int describeContents()
    {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(ordinal());
    }
}

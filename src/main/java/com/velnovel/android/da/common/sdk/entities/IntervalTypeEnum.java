package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Length unit of a plan or alert period. Plan configs store the ordinal (ENUM_INTEGER), so the
 * constant order must not change. Unknown marks a period that has no standard unit.
 */
public enum IntervalTypeEnum implements Parcelable
{
    Unknown,
    Hourly,
    Daily,
    Weekly,
    Monthly;

    public static final Parcelable.Creator<IntervalTypeEnum> CREATOR = new Parcelable.Creator<IntervalTypeEnum>()
    {
        public IntervalTypeEnum createFromParcel(Parcel in)
        {
            return IntervalTypeEnum.values()[in.readInt()];
        }

        public IntervalTypeEnum[] newArray(int size)
        {
            return new IntervalTypeEnum[size];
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

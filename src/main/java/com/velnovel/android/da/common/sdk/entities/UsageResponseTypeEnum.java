package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Which payload a UsageResponse carries. Parcels by ordinal.
 */
public enum UsageResponseTypeEnum implements Parcelable
{
    Empty,
    RawUsage,
    CombinedUsage,
    ApplicationUsage,
    LocationUsage,
    TotalUsage;

    public static final Parcelable.Creator<UsageResponseTypeEnum> CREATOR = new Parcelable.Creator<UsageResponseTypeEnum>()
    {
        public UsageResponseTypeEnum createFromParcel(Parcel in)
        {
            return UsageResponseTypeEnum.values()[in.readInt()];
        }

        public UsageResponseTypeEnum[] newArray(int size)
        {
            return new UsageResponseTypeEnum[size];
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

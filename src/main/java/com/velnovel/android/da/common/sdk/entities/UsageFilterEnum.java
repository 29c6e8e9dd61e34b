package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Which usage rows a query counts with respect to zero rating. Parcels by ordinal.
 */
public enum UsageFilterEnum implements Parcelable
{
    All,
    ZeroRatedOnly,
    NonZeroRatedOnly,
    NonZeroRatedWithUsagePermission;

    public static final Parcelable.Creator<UsageFilterEnum> CREATOR = new Parcelable.Creator<UsageFilterEnum>()
    {
        public UsageFilterEnum createFromParcel(Parcel in)
        {
            return UsageFilterEnum.values()[in.readInt()];
        }

        public UsageFilterEnum[] newArray(int size)
        {
            return new UsageFilterEnum[size];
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

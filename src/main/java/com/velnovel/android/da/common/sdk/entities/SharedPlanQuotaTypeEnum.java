package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How device quotas of a shared plan group are given: as percentages (Relative) or as byte
 * counts (Absolute). shared_plan_group stores the name; existing rows default to 'Unknown'.
 */
public enum SharedPlanQuotaTypeEnum implements Parcelable
{
    Unknown,
    Relative,
    Absolute;

    public static final Parcelable.Creator<SharedPlanQuotaTypeEnum> CREATOR = new Parcelable.Creator<SharedPlanQuotaTypeEnum>()
    {
        public SharedPlanQuotaTypeEnum createFromParcel(Parcel in)
        {
            return SharedPlanQuotaTypeEnum.values()[in.readInt()];
        }

        public SharedPlanQuotaTypeEnum[] newArray(int size)
        {
            return new SharedPlanQuotaTypeEnum[size];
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

package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Plan mode of a plan config. plan_config stores the name (queries compare with 'Wifi'); the
 * ordinal is used for array indexes and series order, and travels in parcels. The order follows
 * the widget pages: Mobile, Wifi, Roaming.
 */
public enum PlanModeTypeEnum implements Parcelable
{
    Mobile,
    Wifi,
    Roaming;

    public static final Parcelable.Creator<PlanModeTypeEnum> CREATOR = new Parcelable.Creator<PlanModeTypeEnum>()
    {
        public PlanModeTypeEnum createFromParcel(Parcel in)
        {
            return PlanModeTypeEnum.values()[in.readInt()];
        }

        public PlanModeTypeEnum[] newArray(int size)
        {
            return new PlanModeTypeEnum[size];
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

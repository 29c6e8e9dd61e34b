package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How an alert rule threshold is read: a byte count, a percentage of the plan limit, or a
 * time. Stored by name, parcelled by ordinal.
 */
public enum RuleTypeEnum implements Parcelable
{
    AbsoluteThreshold,
    PercentageThreshold,
    Time;

    public static final Parcelable.Creator<RuleTypeEnum> CREATOR = new Parcelable.Creator<RuleTypeEnum>()
    {
        public RuleTypeEnum createFromParcel(Parcel in)
        {
            return RuleTypeEnum.values()[in.readInt()];
        }

        public RuleTypeEnum[] newArray(int size)
        {
            return new RuleTypeEnum[size];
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

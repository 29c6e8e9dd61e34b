package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Kind of group PIN update sent for a shared plan. Parcels by ordinal.
 */
public enum SharedPlanPinRequestTypeEnum implements Parcelable
{
    reset;

    public static final Parcelable.Creator<SharedPlanPinRequestTypeEnum> CREATOR = new Parcelable.Creator<SharedPlanPinRequestTypeEnum>()
    {
        public SharedPlanPinRequestTypeEnum createFromParcel(Parcel in)
        {
            return SharedPlanPinRequestTypeEnum.values()[in.readInt()];
        }

        public SharedPlanPinRequestTypeEnum[] newArray(int size)
        {
            return new SharedPlanPinRequestTypeEnum[size];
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

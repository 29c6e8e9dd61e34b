package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The plan matcher request a PlanMatcherResponse answers. Parcels by ordinal.
 */
public enum PlanMatcherRequestTypeEnum implements Parcelable
{
    SendPlansRequest,
    SendPlanDetailsRequest,
    UpdatePlanPricesRequest,
    UpdatePlanOrderRequest;

    public static final Parcelable.Creator<PlanMatcherRequestTypeEnum> CREATOR = new Parcelable.Creator<PlanMatcherRequestTypeEnum>()
    {
        public PlanMatcherRequestTypeEnum createFromParcel(Parcel in)
        {
            return PlanMatcherRequestTypeEnum.values()[in.readInt()];
        }

        public PlanMatcherRequestTypeEnum[] newArray(int size)
        {
            return new PlanMatcherRequestTypeEnum[size];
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

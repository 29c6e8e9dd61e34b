package com.velnovel.android.da.common.sdk.entities.dataBuffer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The request (or the engine event) a DataBufferResponse answers. Parcels by ordinal, so both
 * ends must share the same constant order.
 */
public enum DataBufferRequestTypeEnum implements Parcelable {
    VerificationRequest,
    RegisterRequest,
    BalanceRequest,
    StoreRequest,
    CheckInMilestoneRequest,
    CheckInRequest,
    CollectCheckInMilestoneRequest,
    CollectBonusRequest,
    RedeemRequest,
    /* Events sent without a request of the client. */
    SyncCompleted,
    GateChanged,
    PhoneNumberDisconnected;

    public static final Parcelable.Creator<DataBufferRequestTypeEnum> CREATOR = new Parcelable.Creator<DataBufferRequestTypeEnum>() {
        public DataBufferRequestTypeEnum createFromParcel(Parcel in) {
            return DataBufferRequestTypeEnum.values()[in.readInt()];
        }

        public DataBufferRequestTypeEnum[] newArray(int size) {
            return new DataBufferRequestTypeEnum[size];
        }
    };

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeInt(ordinal());
    }
}

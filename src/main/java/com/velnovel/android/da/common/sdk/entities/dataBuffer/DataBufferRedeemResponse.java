package com.velnovel.android.da.common.sdk.entities.dataBuffer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of a store item redemption. Order state 1 is success, 2 to 5 the server's refusals
 * (1021 to 1024); 0 until set.
 */
public class DataBufferRedeemResponse extends DataBufferResponse {

    private int mOrderState;

    public DataBufferRedeemResponse(DataBufferRequestTypeEnum requestType) {
        super(requestType);
    }

    protected DataBufferRedeemResponse(Parcel in) {
        super(in);
        mOrderState = in.readInt();
    }

    public int getOrderState() {
        return mOrderState;
    }

    public void setOrderState(int orderState) {
        mOrderState = orderState;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(mOrderState);
    }

    public static final Parcelable.Creator<DataBufferRedeemResponse> CREATOR = new Parcelable.Creator<DataBufferRedeemResponse>() {
        public DataBufferRedeemResponse createFromParcel(Parcel in) {
            return new DataBufferRedeemResponse(in);
        }

        public DataBufferRedeemResponse[] newArray(int size) {
            return new DataBufferRedeemResponse[size];
        }
    };

    @Override
    public String toString() {
        return "DataBufferRedeemResponse{" +
                fieldsToString() +
                ", mOrderState=" + mOrderState +
                '}';
    }
}

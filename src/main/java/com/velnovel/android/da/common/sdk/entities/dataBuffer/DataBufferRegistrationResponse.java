package com.velnovel.android.da.common.sdk.entities.dataBuffer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of a verification, registration or balance request. The registration state is set from
 * the server status by the handlers (e.g. 4 for 200 on registration, 5 when the stored number or
 * carrier is missing); 0 until set.
 */
public class DataBufferRegistrationResponse extends DataBufferResponse {

    private int mRegistrationState;

    public DataBufferRegistrationResponse(DataBufferRequestTypeEnum requestType) {
        super(requestType);
    }

    protected DataBufferRegistrationResponse(Parcel in) {
        super(in);
        mRegistrationState = in.readInt();
    }

    public int getRegistrationState() {
        return mRegistrationState;
    }

    public void setRegistrationState(int registrationState) {
        mRegistrationState = registrationState;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(mRegistrationState);
    }

    public static final Parcelable.Creator<DataBufferRegistrationResponse> CREATOR = new Parcelable.Creator<DataBufferRegistrationResponse>() {
        public DataBufferRegistrationResponse createFromParcel(Parcel in) {
            return new DataBufferRegistrationResponse(in);
        }

        public DataBufferRegistrationResponse[] newArray(int size) {
            return new DataBufferRegistrationResponse[size];
        }
    };

    @Override
    public String toString() {
        return "DataBufferRegistrationResponse{" +
                fieldsToString() +
                ", mRegistrationState=" + mRegistrationState +
                '}';
    }
}

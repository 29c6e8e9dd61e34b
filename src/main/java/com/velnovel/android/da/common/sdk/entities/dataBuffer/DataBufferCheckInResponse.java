package com.velnovel.android.da.common.sdk.entities.dataBuffer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of a daily check-in: the check-in state (1 done, 2 already checked in; 0 until set), the
 * check-in count and the seconds until the next check-in.
 */
public class DataBufferCheckInResponse extends DataBufferResponse {

    private int mCheckInState;
    private int mCheckInCount;
    private long mCheckInCountdown;

    public DataBufferCheckInResponse(DataBufferRequestTypeEnum requestType) {
        super(requestType);
    }

    protected DataBufferCheckInResponse(Parcel in) {
        super(in);
        mCheckInState = in.readInt();
        mCheckInCount = in.readInt();
        mCheckInCountdown = in.readLong();
    }

    public int getCheckInState() {
        return mCheckInState;
    }

    public void setCheckInState(int checkInState) {
        mCheckInState = checkInState;
    }

    public void setCheckInCount(int checkInCount) {
        mCheckInCount = checkInCount;
    }

    public void setCheckInCountdown(long checkInCountdown) {
        mCheckInCountdown = checkInCountdown;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(mCheckInState);
        out.writeInt(mCheckInCount);
        out.writeLong(mCheckInCountdown);
    }

    public static final Parcelable.Creator<DataBufferCheckInResponse> CREATOR = new Parcelable.Creator<DataBufferCheckInResponse>() {
        public DataBufferCheckInResponse createFromParcel(Parcel in) {
            return new DataBufferCheckInResponse(in);
        }

        public DataBufferCheckInResponse[] newArray(int size) {
            return new DataBufferCheckInResponse[size];
        }
    };

    @Override
    public String toString() {
        return "DataBufferCheckInResponse{" +
                fieldsToString() +
                ", mCheckInState=" + mCheckInState +
                ", mCheckInCount=" + mCheckInCount +
                ", mCheckInCountdown=" + mCheckInCountdown +
                '}';
    }
}

package com.velnovel.android.da.common.sdk.entities.dataBuffer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of a bonus collection: collect state 1 on success (0 until set) and the bonus points
 * collected.
 */
public class DataBufferCollectBonusResponse extends DataBufferResponse {

    private int mCollectState;
    private int mPoints;

    public DataBufferCollectBonusResponse(DataBufferRequestTypeEnum requestType) {
        super(requestType);
    }

    protected DataBufferCollectBonusResponse(Parcel in) {
        super(in);
        mCollectState = in.readInt();
        mPoints = in.readInt();
    }

    public int getCollectState() {
        return mCollectState;
    }

    public void setCollectState(int collectState) {
        mCollectState = collectState;
    }

    public int getPoints() {
        return mPoints;
    }

    public void setPoints(int points) {
        mPoints = points;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(mCollectState);
        out.writeInt(mPoints);
    }

    public static final Parcelable.Creator<DataBufferCollectBonusResponse> CREATOR = new Parcelable.Creator<DataBufferCollectBonusResponse>() {
        public DataBufferCollectBonusResponse createFromParcel(Parcel in) {
            return new DataBufferCollectBonusResponse(in);
        }

        public DataBufferCollectBonusResponse[] newArray(int size) {
            return new DataBufferCollectBonusResponse[size];
        }
    };

    @Override
    public String toString() {
        return "DataBufferCollectBonusResponse{" +
                fieldsToString() +
                ", mCollectState=" + mCollectState +
                ", mPoints=" + mPoints +
                '}';
    }
}

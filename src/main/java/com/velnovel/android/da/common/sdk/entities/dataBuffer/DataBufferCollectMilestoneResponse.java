package com.velnovel.android.da.common.sdk.entities.dataBuffer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of a check-in milestone collection: collect state 1 on success, 2 and 3 for the server
 * refusals 1001 and 1002 (0 until set), and the points awarded.
 */
public class DataBufferCollectMilestoneResponse extends DataBufferResponse {

    private int mCollectState;
    private int mPoints;

    public DataBufferCollectMilestoneResponse(DataBufferRequestTypeEnum requestType) {
        super(requestType);
    }

    protected DataBufferCollectMilestoneResponse(Parcel in) {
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

    public static final Parcelable.Creator<DataBufferCollectMilestoneResponse> CREATOR = new Parcelable.Creator<DataBufferCollectMilestoneResponse>() {
        public DataBufferCollectMilestoneResponse createFromParcel(Parcel in) {
            return new DataBufferCollectMilestoneResponse(in);
        }

        public DataBufferCollectMilestoneResponse[] newArray(int size) {
            return new DataBufferCollectMilestoneResponse[size];
        }
    };

    @Override
    public String toString() {
        return "DataBufferCollectMilestoneResponse{" +
                fieldsToString() +
                ", mCollectState=" + mCollectState +
                ", mPoints=" + mPoints +
                '}';
    }
}

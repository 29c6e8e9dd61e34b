package com.velnovel.android.da.common.sdk.entities.dataBuffer;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;

/**
 * A Parcelable result of a data buffer request, or a simple engine event (SyncCompleted,
 * GateChanged, PhoneNumberDisconnected). It carries the request type, the server code, a success
 * flag and the server's message. The DataBuffer*Response classes add the state of their request.
 */
public class DataBufferResponse implements Parcelable {

    private DataBufferRequestTypeEnum mRequestType;
    private ServerResponseCodeEnum mServerResponseCode;
    private boolean mWasSuccessful;
    private String mMessage;

    public DataBufferResponse() {

    }

    /**
     * The remaining fields keep their defaults: false or null.
     */
    public DataBufferResponse(DataBufferRequestTypeEnum requestType) {
        mRequestType = requestType;
    }

    /**
     * Reads the fields in the order writeToParcel wrote them.
     */
    protected DataBufferResponse(Parcel in) {
        mRequestType = (DataBufferRequestTypeEnum) in.readParcelable(DataBufferRequestTypeEnum.class.getClassLoader());
        mServerResponseCode = (ServerResponseCodeEnum) in.readParcelable(ServerResponseCodeEnum.class.getClassLoader());
        mWasSuccessful = in.readByte() == 1;
        mMessage = in.readString();
    }

    public DataBufferRequestTypeEnum getRequestType() {
        return mRequestType;
    }

    public ServerResponseCodeEnum getServerResponseCode() {
        return mServerResponseCode;
    }

    public void setServerResponseCode(ServerResponseCodeEnum serverResponseCode) {
        mServerResponseCode = serverResponseCode;
    }

    public boolean getWasSuccessful() {
        return mWasSuccessful;
    }

    public void setWasSuccessful(boolean wasSuccessful) {
        mWasSuccessful = wasSuccessful;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Subclasses write their own fields after these. A subclass sent as a plain DataBufferResponse
     * (onDataBufferResponse) arrives with these fields only.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(mRequestType, 0);
        out.writeParcelable(mServerResponseCode, 0);
        out.writeByte((byte) (mWasSuccessful ? 1 : 0));
        out.writeString(mMessage);
    }

    public static final Parcelable.Creator<DataBufferResponse> CREATOR = new Parcelable.Creator<DataBufferResponse>() {
        public DataBufferResponse createFromParcel(Parcel in) {
            return new DataBufferResponse(in);
        }

        public DataBufferResponse[] newArray(int size) {
            return new DataBufferResponse[size];
        }
    };

    /**
     * The fields of this class, for the toString of subclasses.
     */
    protected String fieldsToString() {
        return "mRequestType=" + (mRequestType == null ? null : mRequestType.name()) +
                ", mServerResponseCode=" + (mServerResponseCode == null ? null : mServerResponseCode.name()) +
                ", mWasSuccessful=" + mWasSuccessful +
                ", mMessage=" + mMessage;
    }

    @Override
    public String toString() {
        return "DataBufferResponse{" +
                fieldsToString() +
                '}';
    }
}

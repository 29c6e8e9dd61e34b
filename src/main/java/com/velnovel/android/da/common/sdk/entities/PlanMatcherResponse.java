package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A Parcelable result of a plan matcher request, sent to the UI through ICallback. It carries the
 * request type, the server code and a success flag.
 */
public class PlanMatcherResponse implements Parcelable
{
    private PlanMatcherRequestTypeEnum mRequestType;
    private ServerResponseCodeEnum mServerResponseCode;
    private boolean mWasSuccessful;

    /**
     * The server code stays null and the success flag false until they are set.
     */
    public PlanMatcherResponse(PlanMatcherRequestTypeEnum requestType)
    {
        mRequestType = requestType;
    }

    public PlanMatcherResponse(Parcel in)
    {
        readFromParcel(in);
    }

    public PlanMatcherRequestTypeEnum getRequestType()
    {
        return mRequestType;
    }

    public ServerResponseCodeEnum getServerResponseCode()
    {
        return mServerResponseCode;
    }

    public void setServerResponseCode(ServerResponseCodeEnum serverResponseCode)
    {
        mServerResponseCode = serverResponseCode;
    }

    public boolean getWasSuccessful()
    {
        return mWasSuccessful;
    }

    public void setWasSuccessful(boolean wasSuccessful)
    {
        mWasSuccessful = wasSuccessful;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Field order must match readFromParcel.
        out.writeParcelable(mRequestType, 0);
        out.writeParcelable(mServerResponseCode, 0);
        out.writeByte((byte) (mWasSuccessful ? 1 : 0));
    }

    private void readFromParcel(Parcel in)
    {
        mRequestType = in.readParcelable(PlanMatcherRequestTypeEnum.class.getClassLoader());
        mServerResponseCode = in.readParcelable(ServerResponseCodeEnum.class.getClassLoader());
        mWasSuccessful = in.readByte() == 1;
    }

    public static final Creator<PlanMatcherResponse> CREATOR = new Creator<PlanMatcherResponse>()
    {
        public PlanMatcherResponse createFromParcel(Parcel in)
        {
            return new PlanMatcherResponse(in);
        }

        public PlanMatcherResponse[] newArray(int size)
        {
            return new PlanMatcherResponse[size];
        }
    };

    private List<String> getFields()
    {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mRequestType [%s]", mRequestType == null ? null : mRequestType.name()));
        fields.add(Logger.format("mServerResponseCode [%s]", mServerResponseCode == null ? null : mServerResponseCode.name()));
        fields.add(Logger.format("mWasSuccessful [%s]", String.valueOf(mWasSuccessful)));
        return fields;
    }

    @Override
    public String toString()
    {
        return StringUtils.join(getFields(), ",");
    }
}

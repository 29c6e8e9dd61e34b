package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A Parcelable answer carrying one timestamp (for example the earliest usage date) for the request
 * identified by the guid.
 */
public class TimestampResponse implements Parcelable
{
    /**
     * Request parameter to identify the associated request
     */
    private String mGuid;

    private TimestampResponseTypeEnum mContentType;

    private UsageCategoryEnum mUsageCategory;

    /**
     * Milliseconds since the epoch.
     */
    private long mTimestamp;

    public TimestampResponse()
    {
    }

    public TimestampResponse(Parcel in)
    {
        readFromParcel(in);
    }

    public String getGuid()
    {
        return mGuid;
    }

    public void setGuid(String guid)
    {
        mGuid = guid;
    }

    public void setContentType(TimestampResponseTypeEnum contentType)
    {
        mContentType = contentType;
    }

    public UsageCategoryEnum getUsageCategory()
    {
        return mUsageCategory;
    }

    public void setUsageCategory(UsageCategoryEnum usageCategory)
    {
        mUsageCategory = usageCategory;
    }

    public long getTimestamp()
    {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp)
    {
        mTimestamp = timestamp;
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
        out.writeString(mGuid);
        out.writeParcelable(mContentType, flags);
        out.writeParcelable(mUsageCategory, flags);
        out.writeLong(mTimestamp);
    }

    private void readFromParcel(Parcel in)
    {
        mGuid = in.readString();
        mContentType = in.readParcelable(TimestampResponseTypeEnum.class.getClassLoader());
        mUsageCategory = in.readParcelable(UsageCategoryEnum.class.getClassLoader());
        mTimestamp = in.readLong();
    }

    public static final Creator<TimestampResponse> CREATOR = new Creator<TimestampResponse>()
    {
        public TimestampResponse createFromParcel(Parcel in)
        {
            return new TimestampResponse(in);
        }

        public TimestampResponse[] newArray(int size)
        {
            return new TimestampResponse[size];
        }
    };

    private List<String> getFields()
    {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mGuid [%s]", mGuid));
        fields.add(Logger.format("mContentType [%s]", mContentType == null ? null : mContentType.name()));
        fields.add(Logger.format("mUsageCategory [%s]", mUsageCategory == null ? null : mUsageCategory.name()));
        fields.add(Logger.format("mTimestamp [%d]", mTimestamp));
        return fields;
    }

    @Override
    public String toString()
    {
        return StringUtils.join(getFields(), ",");
    }
}

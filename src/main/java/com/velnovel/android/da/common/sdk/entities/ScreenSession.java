package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Maps directly to a row in the "screen_session" table: one period with the screen on. Start and
 * end each keep the time zone offset in force when they were recorded. Serializable because usage
 * rows that reference it travel through Java serialization in UsageResponse.
 */
@DatabaseTable(tableName = "screen_session")
public class ScreenSession implements Parcelable, Serializable
{
    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;

    /**
     * Stored as milliseconds since the epoch.
     */
    @DatabaseField(columnName = "start_time", dataType = DataType.DATE_LONG)
    private Date mStartTime;

    @DatabaseField(columnName = "start_time_zone_offset")
    private int mStartTimeZoneOffset;

    @DatabaseField(columnName = "end_time", dataType = DataType.DATE_LONG)
    private Date mEndTime;

    @DatabaseField(columnName = "end_time_zone_offset")
    private int mEndTimeZoneOffset;

    public ScreenSession()
    {
    }

    public ScreenSession(Parcel in)
    {
        readFromParcel(in);
    }

    public int getId()
    {
        return mId;
    }

    public void setStartTime(Date startTime)
    {
        mStartTime = startTime;
    }

    public void setStartTimeZoneOffset(int startTimeZoneOffset)
    {
        mStartTimeZoneOffset = startTimeZoneOffset;
    }

    public void setEndTime(Date endTime)
    {
        mEndTime = endTime;
    }

    public void setEndTimeZoneOffset(int endTimeZoneOffset)
    {
        mEndTimeZoneOffset = endTimeZoneOffset;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Field order must match readFromParcel. A null time is sent as 0 and read back as null.
        out.writeInt(mId);
        out.writeLong(mStartTime == null ? 0 : mStartTime.getTime());
        out.writeInt(mStartTimeZoneOffset);
        out.writeLong(mEndTime == null ? 0 : mEndTime.getTime());
        out.writeInt(mEndTimeZoneOffset);
    }

    private void readFromParcel(Parcel in)
    {
        mId = in.readInt();
        long startTime = in.readLong();
        mStartTime = startTime == 0 ? null : new Date(startTime);
        mStartTimeZoneOffset = in.readInt();
        long endTime = in.readLong();
        mEndTime = endTime == 0 ? null : new Date(endTime);
        mEndTimeZoneOffset = in.readInt();
    }

    public static final Parcelable.Creator<ScreenSession> CREATOR = new Parcelable.Creator<ScreenSession>()
    {
        public ScreenSession createFromParcel(Parcel in)
        {
            return new ScreenSession(in);
        }

        public ScreenSession[] newArray(int size)
        {
            return new ScreenSession[size];
        }
    };

    private List<String> getFields()
    {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mId [%d]", mId));
        fields.add(Logger.format("mStartTime [%d]", mStartTime == null ? 0 : mStartTime.getTime()));
        fields.add(Logger.format("mStartTimeZoneOffset [%d]", mStartTimeZoneOffset));
        fields.add(Logger.format("mEndTime [%d]", mEndTime == null ? 0 : mEndTime.getTime()));
        fields.add(Logger.format("mEndTimeZoneOffset [%d]", mEndTimeZoneOffset));
        return fields;
    }

    @Override
    public String toString()
    {
        return StringUtils.join(getFields(), ",");
    }

    /**
     * Equality is by row id: the end of a session changes while usage rows still point at it.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return mId == ((ScreenSession) o).mId;
    }

    @Override
    public int hashCode()
    {
        return mId;
    }
}

package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Maps directly to a row in the "zero_rated_time_slot" table: a daily window whose traffic does
 * not count against the plan config. The start is in seconds after local midnight and the
 * duration in seconds, so a slot may run past midnight (an end above 86400). The days are a bit
 * mask with Sunday = 1, Monday = 2 up to Saturday = 64; a day bit names the day the slot starts.
 */
@DatabaseTable(tableName = "zero_rated_time_slot")
public class ZeroRatedTimeSlot implements Parcelable
{
    private static final int SECONDS_PER_DAY = 24 * 60 * 60;
    private static final int SUNDAY = 1;
    private static final int SATURDAY = 1 << 6;

    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;

    @DatabaseField(columnName = "plan_config_id", canBeNull = false, foreign = true, foreignAutoRefresh = true)
    private PlanConfig mPlanConfig;

    @DatabaseField(columnName = "start_time", canBeNull = false)
    private int mStartTime;

    @DatabaseField(columnName = "duration", canBeNull = false)
    private int mDuration;

    @DatabaseField(columnName = "days", canBeNull = false)
    private int mDays;

    public ZeroRatedTimeSlot()
    {
    }

    public ZeroRatedTimeSlot(Parcel in)
    {
        readFromParcel(in);
    }

    public int getId()
    {
        return mId;
    }

    public void setId(int id)
    {
        mId = id;
    }

    public PlanConfig getPlanConfig()
    {
        return mPlanConfig;
    }

    public void setPlanConfig(PlanConfig planConfig)
    {
        mPlanConfig = planConfig;
    }

    public int getStartTime()
    {
        return mStartTime;
    }

    public void setStartTime(int startTime)
    {
        mStartTime = startTime;
    }

    public void setDuration(int duration)
    {
        mDuration = duration;
    }

    /**
     * Seconds after midnight of the start day; 22:00 plus 8 hours gives 108000.
     */
    public int getEndTime()
    {
        return mStartTime + mDuration;
    }

    public int getDays()
    {
        return mDays;
    }

    public void setDays(int days)
    {
        mDays = days;
    }

    /**
     * True when any of the given day bits is set for this slot.
     */
    public boolean isDay(int dayBits)
    {
        return (mDays & dayBits) != 0;
    }

    /**
     * True when the slot starts on one of the given days and the time, in seconds after that
     * day's midnight, lies in [start, end). Times past midnight are given as 86400 and more.
     */
    public boolean getIsInTimeSlot(int dayBits, int timeOfDay)
    {
        return isDay(dayBits) && timeOfDay >= mStartTime && timeOfDay < getEndTime();
    }

    /**
     * Checks the local clock time of the date against the slot, on its own day and, for a slot
     * that runs past midnight, as the late part of the slot that started the day before.
     */
    public boolean getIsTimeInSlot(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int dayBit = 1 << (calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY);
        int timeOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60
                + calendar.get(Calendar.MINUTE) * 60
                + calendar.get(Calendar.SECOND);

        boolean result = getIsInTimeSlot(dayBit, timeOfDay);
        if (!result && getEndTime() > SECONDS_PER_DAY)
        {
            int previousDayBit = (dayBit == SUNDAY) ? SATURDAY : dayBit >> 1;
            result = getIsInTimeSlot(previousDayBit, timeOfDay + SECONDS_PER_DAY);
        }
        return result;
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
        out.writeInt(mId);
        out.writeParcelable(mPlanConfig, flags);
        out.writeInt(mStartTime);
        out.writeInt(mDuration);
        out.writeInt(mDays);
    }

    private void readFromParcel(Parcel in)
    {
        mId = in.readInt();
        mPlanConfig = in.readParcelable(PlanConfig.class.getClassLoader());
        mStartTime = in.readInt();
        mDuration = in.readInt();
        mDays = in.readInt();
    }

    public static final Parcelable.Creator<ZeroRatedTimeSlot> CREATOR = new Parcelable.Creator<ZeroRatedTimeSlot>()
    {
        public ZeroRatedTimeSlot createFromParcel(Parcel in)
        {
            return new ZeroRatedTimeSlot(in);
        }

        public ZeroRatedTimeSlot[] newArray(int size)
        {
            return new ZeroRatedTimeSlot[size];
        }
    };

    @Override
    public String toString()
    {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mId [%d]", mId));
        fields.add(Logger.format("mPlanConfig [%d]", mPlanConfig == null ? 0 : mPlanConfig.getId()));
        fields.add(Logger.format("mStartTime [%d]", mStartTime));
        fields.add(Logger.format("mDuration [%d]", mDuration));
        fields.add(Logger.format("mDays [%d]", mDays));
        return StringUtils.join(fields, ",");
    }
}

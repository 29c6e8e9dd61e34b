package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The data the engine broadcasts to the home screen widgets (extra "widget_data") and shows in
 * the persistent notification: one WidgetSeries per plan mode, in plan mode order, plus the
 * device state at the time of the snapshot.
 */
public class WidgetData implements Parcelable
{
    /**
     * Milliseconds since the epoch when the data was taken.
     */
    private long mTimestamp;

    private boolean mIsMobileDataDisabled;

    private boolean mCurrentlyRoaming;

    private boolean mIsWifiAlignedToPlan;

    private Map<PlanModeTypeEnum, WidgetSeries> mSeriesMap = new EnumMap<PlanModeTypeEnum, WidgetSeries>(PlanModeTypeEnum.class);

    public WidgetData()
    {
    }

    public WidgetData(Parcel in)
    {
        readFromParcel(in);
    }

    public long getTimestamp()
    {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp)
    {
        mTimestamp = timestamp;
    }

    public void setIsMobileDataDisabled(boolean isMobileDataDisabled)
    {
        mIsMobileDataDisabled = isMobileDataDisabled;
    }

    public void setCurrentlyRoaming(boolean currentlyRoaming)
    {
        mCurrentlyRoaming = currentlyRoaming;
    }

    public void setIsWifiAlignedToPlan(boolean isWifiAlignedToPlan)
    {
        mIsWifiAlignedToPlan = isWifiAlignedToPlan;
    }

    public Map<PlanModeTypeEnum, WidgetSeries> getSeriesMap()
    {
        return mSeriesMap;
    }

    /**
     * The series of the plan mode, created empty on first use.
     */
    public WidgetSeries getSeries(PlanModeTypeEnum planModeType)
    {
        WidgetSeries series = mSeriesMap.get(planModeType);
        if (series == null)
        {
            series = new WidgetSeries();
            mSeriesMap.put(planModeType, series);
        }
        return series;
    }

    /**
     * True when any series has used more than its limit.
     */
    public boolean getIsInOverage()
    {
        for (WidgetSeries series : mSeriesMap.values())
        {
            if (series.getIsInOverage())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any series holds a triggered alert the user has not acknowledged.
     */
    public boolean getHasUnacknowledgedAlerts()
    {
        for (WidgetSeries series : mSeriesMap.values())
        {
            if (series.getHasUnacknowledgedAlerts())
            {
                return true;
            }
        }
        return false;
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
        out.writeLong(mTimestamp);
        out.writeByte((byte) (mIsMobileDataDisabled ? 1 : 0));
        out.writeByte((byte) (mCurrentlyRoaming ? 1 : 0));
        out.writeByte((byte) (mIsWifiAlignedToPlan ? 1 : 0));
        out.writeInt(mSeriesMap.size());
        for (Map.Entry<PlanModeTypeEnum, WidgetSeries> entry : mSeriesMap.entrySet())
        {
            out.writeParcelable(entry.getKey(), flags);
            entry.getValue().writeToParcel(out, flags);
        }
    }

    private void readFromParcel(Parcel in)
    {
        mTimestamp = in.readLong();
        mIsMobileDataDisabled = in.readByte() == 1;
        mCurrentlyRoaming = in.readByte() == 1;
        mIsWifiAlignedToPlan = in.readByte() == 1;
        mSeriesMap = new EnumMap<PlanModeTypeEnum, WidgetSeries>(PlanModeTypeEnum.class);
        int seriesCount = in.readInt();
        for (int i = 0; i < seriesCount; i++)
        {
            PlanModeTypeEnum planModeType = in.readParcelable(PlanModeTypeEnum.class.getClassLoader());
            mSeriesMap.put(planModeType, new WidgetSeries(in));
        }
    }

    public static final Parcelable.Creator<WidgetData> CREATOR = new Parcelable.Creator<WidgetData>()
    {
        public WidgetData createFromParcel(Parcel in)
        {
            return new WidgetData(in);
        }

        public WidgetData[] newArray(int size)
        {
            return new WidgetData[size];
        }
    };

    private List<String> getFields()
    {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mTimestamp [%d]", mTimestamp));
        fields.add(Logger.format("mIsMobileDataDisabled [%s]", String.valueOf(mIsMobileDataDisabled)));
        fields.add(Logger.format("mCurrentlyRoaming [%s]", String.valueOf(mCurrentlyRoaming)));
        fields.add(Logger.format("mIsWifiAlignedToPlan [%s]", String.valueOf(mIsWifiAlignedToPlan)));
        for (Map.Entry<PlanModeTypeEnum, WidgetSeries> entry : mSeriesMap.entrySet())
        {
            fields.add(Logger.format("%s [%s]", entry.getKey().name(), entry.getValue().toString()));
        }
        return fields;
    }

    @Override
    public String toString()
    {
        return StringUtils.join(getFields(), ",");
    }
}

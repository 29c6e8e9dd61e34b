package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.da.common.sdk.interfaces.ITriggeredAlert;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * What the widgets and the persistent notification show for one plan mode: the plan configs of
 * that mode, their summed usage in the current period, the rollover that extends the limit and
 * the triggered alerts. Plan configs and alerts must be Parcelable entities (PlanConfig,
 * SharedPlanPlanConfig, TriggeredAlert, SharedPlanTriggeredAlert).
 */
public class WidgetSeries implements Parcelable
{
    private List<IPlanConfig> mPlanConfigs = new ArrayList<IPlanConfig>();

    private boolean mIsVisible;

    /**
     * Bytes used in the current period, plan adjustments included.
     */
    private long mTotalUsage;

    /**
     * Bytes left over from the previous period that are added to the limit.
     */
    private long mRolloverAdjustment;

    private List<ITriggeredAlert> mTriggeredAlerts = new ArrayList<ITriggeredAlert>();

    public WidgetSeries()
    {
    }

    public WidgetSeries(Parcel in)
    {
        readFromParcel(in);
    }

    public void addPlanConfig(IPlanConfig planConfig)
    {
        mPlanConfigs.add(planConfig);
    }

    public List<IPlanConfig> getPlanConfigs()
    {
        return mPlanConfigs;
    }

    /**
     * The first plan config added, whose period and limit the series shows; null for an empty
     * series.
     */
    public IPlanConfig getBasePlanConfig()
    {
        return mPlanConfigs.isEmpty() ? null : mPlanConfigs.get(0);
    }

    public boolean getIsVisible()
    {
        return mIsVisible;
    }

    public void setIsVisible(boolean isVisible)
    {
        mIsVisible = isVisible;
    }

    public long getTotalUsage()
    {
        return mTotalUsage;
    }

    public void setTotalUsage(long totalUsage)
    {
        mTotalUsage = totalUsage;
    }

    public void setRolloverAdjustment(long rolloverAdjustment)
    {
        mRolloverAdjustment = rolloverAdjustment;
    }

    /**
     * The base plan's limit plus the rollover, or -1 when the plan is unlimited (or there is no
     * plan). For example, a 2 GB limit with 300 MB rolled over gives 2.3 GB.
     */
    public long getUsageLimit()
    {
        IPlanConfig planConfig = getBasePlanConfig();
        if (planConfig == null || planConfig.getUsageLimit() == -1)
        {
            return -1;
        }
        return planConfig.getUsageLimit() + mRolloverAdjustment;
    }

    public void setTriggeredAlerts(List<ITriggeredAlert> triggeredAlerts)
    {
        mTriggeredAlerts = triggeredAlerts;
    }

    /**
     * True when the configured, limited base plan has used more than its limit.
     */
    boolean getIsInOverage()
    {
        IPlanConfig planConfig = getBasePlanConfig();
        long usageLimit = getUsageLimit();
        return planConfig != null && planConfig.getIsConfigured() && usageLimit != -1 && mTotalUsage > usageLimit;
    }

    boolean getHasUnacknowledgedAlerts()
    {
        if (mTriggeredAlerts != null)
        {
            for (ITriggeredAlert alert : mTriggeredAlerts)
            {
                if (!alert.getAcknowledged())
                {
                    return true;
                }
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
        // Field order must match readFromParcel. Each plan config and alert is written with its
        // class name, so mixed entity types come back as they were.
        out.writeInt(mPlanConfigs.size());
        for (IPlanConfig planConfig : mPlanConfigs)
        {
            out.writeParcelable((Parcelable) planConfig, flags);
        }
        out.writeByte((byte) (mIsVisible ? 1 : 0));
        out.writeLong(mTotalUsage);
        out.writeLong(mRolloverAdjustment);
        int alertCount = mTriggeredAlerts == null ? 0 : mTriggeredAlerts.size();
        out.writeInt(alertCount);
        for (int i = 0; i < alertCount; i++)
        {
            out.writeParcelable((Parcelable) mTriggeredAlerts.get(i), flags);
        }
    }

    private void readFromParcel(Parcel in)
    {
        mPlanConfigs = new ArrayList<IPlanConfig>();
        int planConfigCount = in.readInt();
        for (int i = 0; i < planConfigCount; i++)
        {
            mPlanConfigs.add((IPlanConfig) in.readParcelable(WidgetSeries.class.getClassLoader()));
        }
        mIsVisible = in.readByte() == 1;
        mTotalUsage = in.readLong();
        mRolloverAdjustment = in.readLong();
        mTriggeredAlerts = new ArrayList<ITriggeredAlert>();
        int alertCount = in.readInt();
        for (int i = 0; i < alertCount; i++)
        {
            mTriggeredAlerts.add((ITriggeredAlert) in.readParcelable(WidgetSeries.class.getClassLoader()));
        }
    }

    public static final Parcelable.Creator<WidgetSeries> CREATOR = new Parcelable.Creator<WidgetSeries>()
    {
        public WidgetSeries createFromParcel(Parcel in)
        {
            return new WidgetSeries(in);
        }

        public WidgetSeries[] newArray(int size)
        {
            return new WidgetSeries[size];
        }
    };

    private List<String> getFields()
    {
        List<String> planConfigIds = new ArrayList<String>();
        for (IPlanConfig planConfig : mPlanConfigs)
        {
            planConfigIds.add(String.valueOf(planConfig.getId()));
        }
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mPlanConfigs [%s]", StringUtils.join(planConfigIds, "|")));
        fields.add(Logger.format("mIsVisible [%s]", String.valueOf(mIsVisible)));
        fields.add(Logger.format("mTotalUsage [%d]", mTotalUsage));
        fields.add(Logger.format("mRolloverAdjustment [%d]", mRolloverAdjustment));
        fields.add(Logger.format("mTriggeredAlerts [%d]", mTriggeredAlerts == null ? 0 : mTriggeredAlerts.size()));
        return fields;
    }

    @Override
    public String toString()
    {
        return StringUtils.join(getFields(), ",");
    }
}

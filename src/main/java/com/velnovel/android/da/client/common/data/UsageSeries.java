/*
 * Accumulates per-app usage stats for a series in three buckets chosen by UsageFilterEnum: All,
 * zero-rated and non-zero-rated, where NonZeroRatedOnly and NonZeroRatedWithUsagePermission share
 * one bucket. Each bucket has a stat map keyed by getKey, a running total and a running maximum,
 * and addUsageStat updates all three together. The series also holds a list of plan configs whose
 * first entry is the primary config, used for ordering by plan mode. Parcelling writes and reads
 * the fields in one fixed order, and OnBoardingSeries and SummarySeries append their own fields
 * after these.
 */
package com.velnovel.android.da.client.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnovel.android.da.client.common.interfaces.IUsageSeries;
import com.velnovel.android.da.client.common.interfaces.IUsageStat;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.da.common.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class UsageSeries.
 */
public class UsageSeries implements IUsageSeries
{
    
    /**
     * Instantiates a new usage series.
     *
     * @param planConfig the plan config
     */
    public UsageSeries(IPlanConfig planConfig)
    {
        super();
        // The field initializer has already made the list, so this config lands at index 0 and
        // becomes the one getPlanConfig returns.
        getPlanConfigs().add(planConfig);
    }

    /**
     * {@inheritDoc}
     * @see com.velnovel.android.da.client.common.interfaces.IUsageSeries#getPlanConfig()
     */
    @Override
    public final IPlanConfig getPlanConfig()
    {
        // Throws IndexOutOfBoundsException when the list is empty, as it can be for a series read
        // from a parcel that held no configs.
        return getPlanConfigs().get(0);
    }

    /* (non-Javadoc)
     * @see com.velnovel.android.da.client.common.interfaces.IUsageSeries#getPlanModeType()
     */
    @Override
    public final PlanModeTypeEnum getPlanModeType()
    {
        // Checks for emptiness first, so an empty list yields null instead of the exception get(0)
        // would throw.
        return getPlanConfigs().isEmpty() ? null : getPlanConfig().getPlanModeType();
    }

    /**
     * {@inheritDoc}
     * @see com.velnovel.android.da.client.common.interfaces.IUsageSeries#getPlanConfigs()
     */
    @Override
    public final List<IPlanConfig> getPlanConfigs()
    {
        // The field initializer already supplies a list; this check recreates an empty one only if
        // the field has been set to null.
        if (this.planConfigs == null)
        {
            this.planConfigs = new ArrayList<IPlanConfig>();
        }
        return this.planConfigs;
    }

    /**
     * {@inheritDoc}
     * @see com.velnovel.android.da.client.common.interfaces.IUsageSeries#isEnabled()
     */
    @Override
    public final boolean isEnabled()
    {
        return enabled;
    }
    
    /* (non-Javadoc)
     * @see com.velnovel.android.da.client.common.interfaces.IUsageSeries#setEnabled(boolean)
     */
    @Override
    public final void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /* (non-Javadoc)
     * @see com.velnovel.android.da.client.common.interfaces.IUsageSeries#getTotalUsage(com.velnovel.android.da.common.sdk.entities.UsageFilterEnum)
     */
    @Override
    public long getTotalUsage(UsageFilterEnum usageFilter)
    {
        // ZeroRatedOnly reads zeroRatedTotal, both non-zero-rated filters read nonZeroRatedTotal,
        // and All reads totalUsage. A null filter throws NullPointerException at the switch.
        // SummarySeries overrides this method and ignores the filter.
        switch (usageFilter)
        {
            case ZeroRatedOnly:
                return zeroRatedTotal;
            case NonZeroRatedOnly:
            case NonZeroRatedWithUsagePermission:
                return nonZeroRatedTotal;
            case All:
                return totalUsage;
            default:
                // Falls out of the switch, so an unknown filter yields 0 after the warning.
                Logger.warn(TAG, Logger.format("getTotalUsage for unknown usageFilter [%s]", new Object[]{usageFilter.name()}));
        }
        return 0;
    }

    /* (non-Javadoc)
     * @see com.velnovel.android.da.client.common.interfaces.IUsageSeries#getUsageStats(com.velnovel.android.da.common.sdk.entities.UsageFilterEnum)
     */
    @Override
    public final List<IUsageStat> getUsageStats(UsageFilterEnum usageFilter)
    {
        // Returns a new list of the bucket's values, in HashMap iteration order rather than
        // insertion order. Callers may modify the list without touching the map, but the
        // IUsageStat objects in it are the stored ones.
        switch (usageFilter)
        {
            case ZeroRatedOnly:
                return new ArrayList<IUsageStat>(zeroRatedStats.values());
            case NonZeroRatedOnly:
            case NonZeroRatedWithUsagePermission:
                return new ArrayList<IUsageStat>(nonZeroRatedStats.values());
            case All:
                return new ArrayList<IUsageStat>(allStats.values());
            default:
                Logger.warn(TAG, Logger.format("getUsageStats for unknown usageFilter [%s]", new Object[]{usageFilter.name()}));
        }
        // An unknown filter gives an empty list, never null.
        return new ArrayList<IUsageStat>();
    }

    /* (non-Javadoc)
     * @see com.velnovel.android.da.client.common.interfaces.IUsageSeries#addPlanConfig(com.velnovel.android.da.common.sdk.interfaces.IPlanConfig)
     */
    @Override
    public final void addPlanConfig(IPlanConfig planConfig)
    {
        // only add if not already added
        if (planConfig == null || !getPlanConfigs().contains(planConfig))
        {
            // A non-null config is appended only when no equal element is present, so the first
            // config stays primary. A null argument skips the contains check and is appended each
            // time.
            getPlanConfigs().add(planConfig);
        }
    }

    /* (non-Javadoc)
     * @see com.velnovel.android.da.client.common.interfaces.IUsageSeries#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(Object other)
    {
        // Orders series by plan mode ordinal, lowest first. Both series need a plan config,
        // because getPlanModeType returns null without one. A null argument gives -1.
        IUsageSeries that = (IUsageSeries) other;
        if (that != null)
        {
            // Example: mode ordinals 2 against 1 give 1, 1 against 1 give 0, and 0 against 1 fall
            // through to -1.
            if (this.getPlanModeType().ordinal() > that.getPlanModeType().ordinal())
            {
                return 1;
            }
            else if (this.getPlanModeType().ordinal() == that.getPlanModeType().ordinal())
            {
                return 0;
            }
        }
        return -1;
        
    }

    /* (non-Javadoc)
     * @see com.velnovel.android.da.client.common.interfaces.IUsageSeries#addUsageStat(com.velnovel.android.da.client.common.interfaces.IUsageStat, com.velnovel.android.da.common.sdk.entities.UsageFilterEnum)
     */
    @Override
    public final void addUsageStat(IUsageStat _stat, UsageFilterEnum usageFilter)
    {
        IUsageStat usageStat;
        Map<String, IUsageStat> usageStatMap;
        // Selects the bucket map and any stat already stored under the same key; both
        // non-zero-rated filters share nonZeroRatedStats.
        switch (usageFilter)
        {
            case ZeroRatedOnly:
                usageStat = zeroRatedStats.get(_stat.getKey());
                usageStatMap = zeroRatedStats;
                break;
            case NonZeroRatedOnly:
            case NonZeroRatedWithUsagePermission:
                usageStat = nonZeroRatedStats.get(_stat.getKey());
                usageStatMap = nonZeroRatedStats;
                break;
            case All:
                usageStat = allStats.get(_stat.getKey());
                usageStatMap = allStats;
                break;
            default:
                Logger.warn(TAG, Logger.format("addUsageStat to unknown usageFilter [%s]", new Object[]{usageFilter.name()}));
                // Returns before any map, total or maximum changes.
                return;
        }
        if (usageStat == null)
        {
            // The first stat for a key is stored as given, so the map holds the caller's object
            // and later merges mutate it.
            usageStat = _stat;
            usageStatMap.put(_stat.getKey(), _stat);
        }
        else
        {
            // A later stat with the same key is merged by adding its rx and tx bytes into the
            // stored object; the incoming object itself is not kept.
            usageStat.setRxBytes(usageStat.getRxBytes() + _stat.getRxBytes());
            usageStat.setTxBytes(usageStat.getTxBytes() + _stat.getTxBytes());
        }
        // The total grows by the incoming stat's bytes, not the merged stat's, so each stat counts
        // once: stats of 100 then 50 bytes move the total from 0 to 100 to 150. Because
        // getTotalUsage is overridable, in a SummarySeries this reads the adjusted usage. The
        // maximum is then set from the merged stat's bytes.
        setTotalUsage(usageFilter, getTotalUsage(usageFilter) + _stat.getTotalBytes());
        
        // update maxUsage by instance
        setMaxUsage(usageFilter, Math.max(getMaxUsage(usageFilter), usageStat.getTotalBytes()));
    }
    
    /**
     * Gets the max usage.
     *
     * @param usageFilter the usage filter
     * @return the max usage
     */
    private long getMaxUsage(UsageFilterEnum usageFilter)
    {
        // Uses the same bucket mapping as getTotalUsage, over the max fields; being private, it is
        // read only by addUsageStat.
        switch (usageFilter)
        {
            case ZeroRatedOnly:
                return zeroRatedMax;
            case NonZeroRatedOnly:
            case NonZeroRatedWithUsagePermission:
                return nonZeroRatedMax;
            case All:
                return maxUsage;
            default:
                Logger.warn(TAG, Logger.format("getMaxUsage for unknown usageFilter [%s]", new Object[]{usageFilter.name()}));
        }
        return 0;
    }
    
    /**
     * Sets the total usage.
     *
     * @param usageFilter the usage filter
     * @param totalUsage the total usage
     */
    protected final void setTotalUsage(UsageFilterEnum usageFilter, long totalUsage)
    {
        // Protected and final, so subclasses can write a bucket total but cannot change which
        // field each filter maps to. An unknown filter is logged and leaves every total unchanged.
        switch (usageFilter)
        {
            case ZeroRatedOnly:
                zeroRatedTotal = totalUsage;
                break;
            case NonZeroRatedOnly:
            case NonZeroRatedWithUsagePermission:
                nonZeroRatedTotal = totalUsage;
                break;
            case All:
                // The parameter shadows the field, so this. is needed to assign the field.
                this.totalUsage = totalUsage;
                break;
            default:
                Logger.warn(TAG, Logger.format("setTotalUsage for unknown usageFilter [%s]", new Object[]{usageFilter.name()}));
                break;
        }
    }

    /**
     * Sets the max usage.
     *
     * @param usageFilter the usage filter
     * @param maxUsage the max usage
     */
    private void setMaxUsage(UsageFilterEnum usageFilter, long maxUsage)
    {
        // addUsageStat passes the larger of the old maximum and the merged stat's bytes, so each
        // maximum can only rise.
        switch (usageFilter)
        {
            case ZeroRatedOnly:
                zeroRatedMax = maxUsage;
                break;
            case NonZeroRatedOnly:
            case NonZeroRatedWithUsagePermission:
                nonZeroRatedMax = maxUsage;
                break;
            case All:
                // As in setTotalUsage, this. picks the field over the shadowing parameter.
                this.maxUsage = maxUsage;
                break;
            default:
                Logger.warn(TAG, Logger.format("setMaxUsage for unknown usageFilter [%s]", new Object[]{usageFilter.name()}));
                break;
        }
    }

    /**
     * Instantiates a new usage series.
     *
     * @param parcel the parcel
     */
    public UsageSeries(Parcel parcel)
    {
        // Reads in the exact order writeToParcel writes: configs, enabled flag, three stat maps,
        // then six longs. Subclasses read their own fields after this constructor returns, so
        // changing the order or count here breaks their parcels too. The lists and maps exist
        // already, because field initializers run before the constructor body.
        parcel.readList(getPlanConfigs(), IPlanConfig.class.getClassLoader());
        // Written as 1 or 0; any nonzero value reads as true.
        enabled = parcel.readInt() == 0 ? false : true;
        parcel.readMap(allStats, IUsageStat.class.getClassLoader());
        parcel.readMap(zeroRatedStats, IUsageStat.class.getClassLoader());
        parcel.readMap(nonZeroRatedStats, IUsageStat.class.getClassLoader());
        // Six longs in total-then-max pairs, for All, zero-rated and non-zero-rated in turn.
        this.totalUsage = parcel.readLong();
        this.maxUsage = parcel.readLong();
        this.zeroRatedTotal = parcel.readLong();
        this.zeroRatedMax = parcel.readLong();
        this.nonZeroRatedTotal = parcel.readLong();
        this.nonZeroRatedMax = parcel.readLong();
    }
    
    @Override
    public int describeContents()
    {
        // Zero declares that the parcelled contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Must mirror the Parcel constructor field for field. Subclasses call this first and then
        // append theirs; OnBoardingSeries, for example, appends its start date as milliseconds or
        // -1 for null.
        dest.writeList(planConfigs);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeMap(allStats);
        dest.writeMap(zeroRatedStats);
        dest.writeMap(nonZeroRatedStats);
        dest.writeLong(totalUsage);
        dest.writeLong(maxUsage);
        dest.writeLong(zeroRatedTotal);
        dest.writeLong(zeroRatedMax);
        dest.writeLong(nonZeroRatedTotal);
        dest.writeLong(nonZeroRatedMax);
    }

    /**
     * Android unparcelling looks up this public static field; each subclass declares its own
     * CREATOR so that reading yields the subclass type.
     */
    public static final Parcelable.Creator<UsageSeries> CREATOR = new Parcelable.Creator<UsageSeries>()
    {

        @Override
        public UsageSeries createFromParcel(Parcel source)
        {
            // Delegates to the Parcel constructor, which must consume exactly what writeToParcel
            // produced.
            return new UsageSeries(source);
        }

        @Override
        public UsageSeries[] newArray(int size)
        {
            return new UsageSeries[size];
        }
    };

    /** The Constant TAG. */
    private static final String TAG = "UsageSeries";

    /** The plan configs. */
    protected List<IPlanConfig> planConfigs = new ArrayList<IPlanConfig>();
    
    /** The enabled. */
    protected boolean enabled = true;
    
    /** The total usage. */
    protected long totalUsage = 0;
    
    /** The max usage. */
    protected long maxUsage = 0;
    
    /** The zero rated total. */
    protected long zeroRatedTotal = 0;

    /** The zero rated max. */
    protected long zeroRatedMax = 0;
    
    /** The non zero rated total. */
    protected long nonZeroRatedTotal = 0;

    /** The non zero rated max. */
    protected long nonZeroRatedMax = 0;

    /** The all stats. */
    protected Map<String, IUsageStat> allStats = new HashMap<String, IUsageStat>();
    
    /** The zero rated stats. */
    protected Map<String, IUsageStat> zeroRatedStats = new HashMap<String, IUsageStat>();

    /** The non zero rated stats. */
    protected Map<String, IUsageStat> nonZeroRatedStats = new HashMap<String, IUsageStat>();
    


}

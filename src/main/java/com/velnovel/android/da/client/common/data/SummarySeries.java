package com.velnovel.android.da.client.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnovel.android.da.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.da.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.da.common.sdk.entities.SharedPlanQuotaTypeEnum;
import com.velnovel.android.da.common.sdk.entities.Usage;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.da.common.util.DeviceQuotas;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.PeriodBoundary;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class SummarySeries.
 */
public class SummarySeries extends UsageSeries implements Parcelable
{
    /**
     * Instantiates a new summary series.
     *
     * @param planConfig the plan config
     * @param periodStart the period start
     * @param usageCategory the usage category
     */
    public SummarySeries(IPlanConfig planConfig, Date periodStart, UsageCategoryEnum usageCategory)
    {
        super(planConfig);
        // Clamps the period start to the plan start. For example, a period start of 1000 ms and a
        // plan start of 5000 ms give 5000.
        this.periodStart = new Date(Math.max(periodStart.getTime(), planConfig.getStartDate().getTime()));
        // Only Data series get a plan adjustment. All other categories keep 0.
        if (usageCategory.equals(UsageCategoryEnum.Data))
        {
            // setup initial plan adjustment
            planAdjustment = getPlanConfig().getPlanAdjustmentValueAtTime(this.periodStart);
        }
        
        usageSamples = new ArrayList<Long>();
        limitSamples = new ArrayList<Long>();
        deviceUsage = new HashMap<SharedPlanDevice, Long>();
        deviceLimits = new HashMap<SharedPlanDevice, Long>();
        category = usageCategory;
    }

    /**
     * Instantiates a new summary series.
     *
     * @param parcel the parcel
     */
    @SuppressWarnings("unchecked")
    public SummarySeries(Parcel parcel)
    {
        super(parcel);
        // readList and readMap fill existing collections, so these must be created before the
        // reads below.
        usageSamples = new ArrayList<Long>();
        limitSamples = new ArrayList<Long>();
        deviceUsage = new HashMap<SharedPlanDevice, Long>();
        deviceLimits = new HashMap<SharedPlanDevice, Long>();
        // Reads fields in the same order writeToParcel writes them, so both sides must change
        // together. A value of -1 stands for a null period start.
        baseUsage = parcel.readLong();
        peakUsage = parcel.readLong();
        pendingUsage = parcel.readLong();
        long periodStartLong = parcel.readLong();
        periodStart = (periodStartLong == -1) ? null : new Date(periodStartLong);
        planAdjustment = parcel.readLong();
        parcel.readList(usageSamples, Long.class.getClassLoader());
        parcel.readList(limitSamples, Long.class.getClassLoader());
        // deviceLimits is not parceled. getDeviceLimits rebuilds it on first use.
        parcel.readMap(deviceUsage, SharedPlanDevice.class.getClassLoader());
        category = parcel.readParcelable(UsageCategoryEnum.class.getClassLoader());
    }

    /**
     * Gets the adjusted usage.
     *
     * @return the adjusted usage
     */
    public final long getAdjustedUsage()
    {
        // Adds the adjustment to the base usage and floors the sum at 0. For example, base 300
        // with adjustment -500 gives 0.
        return Math.max(0, baseUsage + planAdjustment);
    }
    
    /* (non-Javadoc)
     * @see com.velnovel.android.da.client.common.data.UsageSeries#getTotalUsage(com.velnovel.android.da.common.sdk.entities.UsageFilterEnum)
     */
    @Override
    public final long getTotalUsage(UsageFilterEnum usageFilter)
    {
        // Ignores the filter, because this series keeps a single adjusted total.
        return getAdjustedUsage();
    }
    
    /**
     * Adds the usage.
     *
     * @param quantity the quantity
     */
    public final void addBaseUsage(long quantity)
    {
        baseUsage += quantity;
    }

    /**
     * Gets the devices.
     *
     * @return the devices
     */
    public final List<SharedPlanDevice> getDevices()
    {
        // The devices are the keys of deviceUsage. The result is a copy in HashMap order, so
        // changing it leaves the map unchanged.
        return new ArrayList<SharedPlanDevice>(deviceUsage.keySet());
    }

    /**
     * Gets the per device limits.
     *
     * @return the per device limits
     */
    public final Map<SharedPlanDevice, Long> getDeviceLimits()
    {
        // Limits are computed once and cached. Devices added to deviceUsage afterwards get no
        // limit. If there are no devices, the cache stays empty and the limits are recomputed on
        // every call.
        if (deviceLimits.isEmpty())
        {
            long quotaInMB = getPlanConfig().getUsageLimit();
            List<SharedPlanDevice> devices = getDevices();
            // A negative plan limit means unlimited, so every device gets -1.
            if (quotaInMB < 0)
            {
                for (SharedPlanDevice device : devices)
                {
                    deviceLimits.put(device, -1L);
                }
            }
            else
            {
                long totalSharedQuota = 0;
                for (SharedPlanDevice device : getDevices())
                {
                    totalSharedQuota += device.getQuota();
                }
                SharedPlanQuotaTypeEnum quotaType = SharedPlanQuotaTypeEnum.Unknown;
                if (totalSharedQuota != 0)
                {
                    // Get our quota type
                    for (SharedPlanDevice device : getDevices())
                    {
                        quotaType = device.getSharedPlanUser().getSharedPlanGroup().getQuotaType();
                        break;
                    }
                }
                
                for (SharedPlanDevice device : devices)
                {
                    SharedPlanGroup sharedPlanGroup = device.getSharedPlanUser().getSharedPlanGroup();
                    // For a non-negative limit, the plan config must be a SharedPlanPlanConfig, or
                    // this cast throws.
                    SharedPlanPlanConfig planConfig = (SharedPlanPlanConfig) getPlanConfig();
                    long limit = getUsageLimitForDevice(device, planConfig, sharedPlanGroup, devices);
                    deviceLimits.put(device, limit);
                }
            }
        }
        return deviceLimits;
    }

    /**
     * Gets the calculated usage limit for a device.
     *
     * @param device the device
     * @param planConfig the plan config
     * @param sharedPlanGroup the shared plan group of the device
     * @param devices all devices of the plan
     * @return the calculated usage limit, or -1 if there is no limit
     */
    private long getUsageLimitForDevice(SharedPlanDevice device, SharedPlanPlanConfig planConfig, SharedPlanGroup sharedPlanGroup, List<SharedPlanDevice> devices)
    {
        long quotaInMB = planConfig.getUsageLimit();
        
        // A negative limit means there is no limit
        if (quotaInMB < 0)
        {
            return -1;
        }
        
        // Remove the current plan adjustment from the limit
        long planAdjustment = planConfig.getPlanAdjustmentValueAtTime(new Date());
        // Subtracts the adjustment in effect now and floors the result at 0. For example, 2000
        // with adjustment 500 gives 1500.
        long adjustedQuota = Math.max(0, quotaInMB - planAdjustment);

        long deviceQuota = device.getQuota();
        SharedPlanQuotaTypeEnum quotaType = sharedPlanGroup.getQuotaType();
        // With no device quotas or an Unknown quota type, the quota is split evenly by percent.
        // Three devices get 33 each through integer division, so the shares total 99.
        if ((!DeviceQuotas.hasQuota(devices)) || (quotaType == SharedPlanQuotaTypeEnum.Unknown))
        {
            quotaType = SharedPlanQuotaTypeEnum.Relative;

            deviceQuota = 100 / (devices.size() == 0 ? 1 : devices.size());
        }

        switch (quotaType)
        {
            case Relative:
                // Relative: deviceQuota is a percent of the adjusted quota. For example, 25 of
                // 2000 gives 500.
                return (long) (((float) deviceQuota / 100) * adjustedQuota);
            case Absolute:
                // Absolute: deviceQuota is in plan units, scaled by adjusted over raw quota. For
                // example, 500 of 2000 with 1500 adjusted gives 375. A quota of 0 gives 0 and
                // avoids dividing by zero.
                return quotaInMB == 0 ? 0 : (long) (((float) deviceQuota / quotaInMB) * adjustedQuota);
            default:
                Logger.error("SharedPlanUtil", "We shouldn't be here!");
                return 0;
        }
    }

    /**
     * Gets the max per device limit.
     *
     * @return the max per device limit
     */
    public final long getMaxDeviceUsage()
    {
        // Starts at 0, so a -1 limit meaning unlimited never raises the maximum.
        long maxValue = 0;
        for (SharedPlanDevice device : getDevices())
        {
            Long usage = deviceUsage.get(device);
            Long limit = getDeviceLimits().get(device);
            long maxUsage = (limit == null) ? usage : Math.max(usage, limit);
            if (maxUsage > maxValue)
            {
                maxValue = maxUsage;
            }
        }
        return maxValue;
    }

    /**
     * Gets the period duration clamped to the period.
     *
     * @return the period duration
     */
    public final long getPeriodDuration()
    {
        // Time from the period start to the end boundary, capped at the plan period length and
        // floored at 0.
        return Math.max(
            0,
            Math.min(getPlanConfig().getPlanPeriodDuration(), getBoundary(PeriodBoundary.EndBoundary).getTime() - periodStart.getTime()));
    }

    /**
     * Gets the boundary.
     *
     * @param periodBoundary the period boundary
     * @return the boundary
     */
    public final Date getBoundary(PeriodBoundary periodBoundary)
    {
        return getPlanConfig().clampToPeriodBoundary(periodStart, periodBoundary);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /* (non-Javadoc)
     * @see com.velnovel.android.da.client.common.data.UsageSeries#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Writes the superclass fields first. The parcel constructor reads them first in the same
        // order.
        super.writeToParcel(dest, flags);
        dest.writeLong(baseUsage);
        dest.writeLong(peakUsage);
        dest.writeLong(pendingUsage);
        dest.writeLong((periodStart != null) ? periodStart.getTime() : -1);
        dest.writeLong(planAdjustment);
        dest.writeList(usageSamples);
        dest.writeList(limitSamples);
        dest.writeMap(deviceUsage);
        dest.writeParcelable(category, flags);
    }
    
    public static final Parcelable.Creator<SummarySeries> CREATOR = new Parcelable.Creator<SummarySeries>()
    {
        
        @Override
        public SummarySeries createFromParcel(Parcel source)
        {
            return new SummarySeries(source);
        }
        
        @Override
        public SummarySeries[] newArray(int size)
        {
            return new SummarySeries[size];
        }
        
    };

    /** The snapshot date. */
    public Date snapshotDate;
    
    /** The peak usage. */
    public long peakUsage = 0;

    /** The pending usage. */
    private long pendingUsage = 0;

    /** The base usage. */
    private long baseUsage = 0;

    /** The plan adjustment. */
    private long planAdjustment;
    
    /** The period start. */
    public Date periodStart;
    
    /** The usages. */
    public List<Usage> usages;
    
    /** The usage samples. */
    public List<Long> usageSamples;
    
    /** The limit samples. */
    public List<Long> limitSamples;
    
    /** The per device usage. */
    public Map<SharedPlanDevice, Long> deviceUsage;

    /** The per device limits. */
    private Map<SharedPlanDevice, Long> deviceLimits;

    /** The category. */
    public UsageCategoryEnum category;

}

package com.velnovel.android.da.client.common.data;

import com.velnovel.android.da.client.common.interfaces.IUsageStat;
import com.velnovel.android.da.common.sdk.entities.App;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.Usage;

import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

/**
 * Usage of one app at one time, built from a Usage record or copied from another stat. Bytes of a
 * roaming plan count as roaming usage, all other bytes as mobile usage.
 */
public final class UsageStat implements IUsageStat
{
    /**
     * Instantiates a new usage stat from a usage record.
     *
     * @param usage the usage
     */
    public UsageStat(Usage usage)
    {
        this.app = usage.getAppVersion() != null ? usage.getAppVersion().getApp() : null;
        this.date = usage.getUsageTimestamp();
        this.roaming = usage.getPlanConfig() != null && usage.getPlanConfig().getPlanModeType() == PlanModeTypeEnum.Roaming;
        setRxBytes(usage.getIngressUsage());
        setTxBytes(usage.getEgressUsage());
    }

    /**
     * Instantiates a copy of a usage stat.
     *
     * @param other the stat to copy
     */
    public UsageStat(IUsageStat other)
    {
        this.app = other.getApp();
        this.date = other.getDate();
        this.roaming = other.getRoamingUsage() > other.getMobileUsage();
        this.rxBytes = other.getRxBytes();
        this.txBytes = other.getTxBytes();
        this.mobileUsage = other.getMobileUsage();
        this.roamingUsage = other.getRoamingUsage();
        for (PlanModeTypeEnum planMode : PlanModeTypeEnum.values())
        {
            long bytes = other.getUsage(planMode);
            if (bytes != 0)
            {
                this.usageByPlanMode.put(planMode, bytes);
            }
        }
    }

    /**
     * Stats of the same app at the same time share a key.
     */
    @Override
    public String getKey()
    {
        String packageName = (app != null) ? app.getPackageName() : null;
        return packageName + "_" + ((date != null) ? date.getTime() : 0);
    }

    @Override
    public App getApp()
    {
        return app;
    }

    @Override
    public Date getDate()
    {
        return date;
    }

    @Override
    public long getRxBytes()
    {
        return rxBytes;
    }

    /**
     * Sets the received bytes; the change also goes to the mobile or roaming usage.
     */
    @Override
    public void setRxBytes(long rxBytes)
    {
        addToNetworkUsage(rxBytes - this.rxBytes);
        this.rxBytes = rxBytes;
    }

    @Override
    public long getTxBytes()
    {
        return txBytes;
    }

    /**
     * Sets the sent bytes; the change also goes to the mobile or roaming usage.
     */
    @Override
    public void setTxBytes(long txBytes)
    {
        addToNetworkUsage(txBytes - this.txBytes);
        this.txBytes = txBytes;
    }

    @Override
    public long getTotalBytes()
    {
        return rxBytes + txBytes;
    }

    @Override
    public long getMobileUsage()
    {
        return mobileUsage;
    }

    @Override
    public void setMobileUsage(long mobileUsage)
    {
        this.mobileUsage = mobileUsage;
    }

    @Override
    public long getRoamingUsage()
    {
        return roamingUsage;
    }

    @Override
    public void setRoamingUsage(long roamingUsage)
    {
        this.roamingUsage = roamingUsage;
    }

    /**
     * Mobile plus roaming usage; for merged stats this is the merged total.
     */
    @Override
    public long getTotalUsage()
    {
        return mobileUsage + roamingUsage;
    }

    @Override
    public long getUsage(PlanModeTypeEnum planMode)
    {
        Long bytes = usageByPlanMode.get(planMode);
        return (bytes != null) ? bytes : 0;
    }

    @Override
    public void addUsage(PlanModeTypeEnum planMode, long bytes)
    {
        usageByPlanMode.put(planMode, getUsage(planMode) + bytes);
    }

    /**
     * Orders by total usage, smallest first.
     */
    @Override
    public int compareTo(IUsageStat other)
    {
        long mine = getTotalUsage();
        long theirs = other.getTotalUsage();
        return mine < theirs ? -1 : (mine > theirs ? 1 : 0);
    }

    private void addToNetworkUsage(long bytes)
    {
        if (roaming)
        {
            roamingUsage += bytes;
        }
        else
        {
            mobileUsage += bytes;
        }
    }

    /** The app. */
    private final App app;

    /** The time of the usage. */
    private final Date date;

    /** Whether the bytes were used roaming. */
    private final boolean roaming;

    /** The received bytes. */
    private long rxBytes;

    /** The sent bytes. */
    private long txBytes;

    /** The bytes used not roaming. */
    private long mobileUsage;

    /** The bytes used roaming. */
    private long roamingUsage;

    /** The usage added per plan mode. */
    private final Map<PlanModeTypeEnum, Long> usageByPlanMode = new EnumMap<PlanModeTypeEnum, Long>(PlanModeTypeEnum.class);
}

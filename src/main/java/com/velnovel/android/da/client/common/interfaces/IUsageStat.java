package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.entities.App;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;

import java.util.Date;

/**
 * The usage of one app at one time: received and sent bytes, split into mobile (not roaming) and
 * roaming usage, plus the usage added per plan mode when stats of several series are merged.
 * Stats order by their total usage, smallest first.
 */
public interface IUsageStat extends Comparable<IUsageStat>
{
    String getKey();

    App getApp();

    Date getDate();

    long getRxBytes();

    void setRxBytes(long rxBytes);

    long getTxBytes();

    void setTxBytes(long txBytes);

    long getTotalBytes();

    long getMobileUsage();

    void setMobileUsage(long mobileUsage);

    long getRoamingUsage();

    void setRoamingUsage(long roamingUsage);

    long getTotalUsage();

    long getUsage(PlanModeTypeEnum planMode);

    void addUsage(PlanModeTypeEnum planMode, long bytes);
}

package com.velnovel.android.da.service.alert;

import android.content.Context;

import com.velnovel.android.da.common.sdk.entities.GeoRegion;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.Usage;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.PeriodBoundary;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collapses stored data usage into one entry per app, optionally restricted to a geographic
 * region.
 */
public final class UsageAggregator extends AppUsageBase
{
    /**
     * Sums the data usage per app for the given range, keyed by the start of the interval.
     */
    public static HashMap<Long, List<Usage>> aggregateUsage(Context context, long startDate, long endDate,
            List<PlanConfig> planConfigs, boolean includePackageAndInterface, IntervalTypeEnum intervalType,
            int intervalCount, Date resetDate, UsageFilterEnum usageFilterEnum)
    {
        initAppName(context);

        List<Usage> rawUsage = PersistentStoreManager.getInstance().getUsageForCategory(startDate, endDate,
                planConfigs, includePackageAndInterface, UsageCategoryEnum.Data, usageFilterEnum);

        // Ensure we always report a "uniform" key for all usage
        Date baseDate = resetDate != null ? resetDate : IntervalDates.getIntervalStart(new Date(startDate),
                intervalType, intervalCount, resetDate, PeriodBoundary.StartBoundary);

        return groupUsageByDate(rawUsage, baseDate);
    }

    /**
     * Merges raw rows into one Usage per app uid and files them under a single key, baseDate in
     * milliseconds. The result is empty when the input is null or empty, or when the thread is
     * interrupted.
     */
    private static HashMap<Long, List<Usage>> groupUsageByDate(List<Usage> rawUsage, Date baseDate)
    {
        HashMap<Long, List<Usage>> groupedUsage = new HashMap<Long, List<Usage>>();
        if (rawUsage != null && rawUsage.size() > 0)
        {
            List<Usage> usage = new ArrayList<Usage>();
            // LinkedHashMap keeps the uids in the order they first appear in rawUsage.
            Map<Integer, Usage> usageMap = new LinkedHashMap<Integer, Usage>();
            for (Usage aUsage : rawUsage)
            {
                // Thread.interrupted() also clears the flag. An empty map is returned rather than
                // partial totals.
                if (Thread.interrupted())
                {
                    Logger.format("Thread %s INTERRUPTED", Thread.currentThread().getName());
                    groupedUsage.clear();
                    return groupedUsage;
                }

                int usageUid = getAppUid(aUsage);

                Usage existingUsage = usageMap.get(usageUid);
                if (existingUsage == null)
                {
                    usageMap.put(usageUid, aUsage);
                }
                else
                {
                    // The first Usage seen for a uid is reused as the accumulator, so that element
                    // of rawUsage is changed in place.
                    existingUsage.addIngressUsage(aUsage.getIngressUsage());
                    existingUsage.addEgressUsage(aUsage.getEgressUsage());
                }
            }

            for (Map.Entry<Integer, Usage> aEntry : usageMap.entrySet())
            {
                usage.add(aEntry.getValue());
            }

            groupedUsage.put(baseDate.getTime(), usage);
        }
        return groupedUsage;
    }

    /**
     * Merges usage per uid and location, or per location only when appAgnostic. A null region
     * keeps every location. The result keeps first-seen order and is empty for null or empty
     * input.
     */
    public static List<Usage> filterUsageByRegion(List<Usage> usageList, GeoRegion region, boolean appAgnostic)
    {
        Map<Long, Usage> regionizedUsage = new LinkedHashMap<Long, Usage>();
        boolean allRegions = region == null;

        // Remembers only locations found outside the region, so each of them is tested with
        // contains() once.
        List<Integer> seenLocations = new ArrayList<Integer>();

        if (usageList != null && usageList.size() > 0)
        {
            for (Usage aUsage : usageList)
            {
                if (Thread.interrupted())
                {
                    Logger.format("Thread %s INTERRUPTED", Thread.currentThread().getName());
                    regionizedUsage.clear();
                    // Clearing before the break makes an interrupted run return an empty list.
                    break;
                }

                int locationId = aUsage.getLocation().getId();
                // Rows with location id -1 are never counted, even when all regions are requested.
                if (locationId == -1)
                {
                    continue;
                }

                // With uid 0 for every row, all apps at the same location merge into one entry.
                int uid = appAgnostic ? 0 : getAppUid(aUsage);
                // The uid goes in the high 32 bits and the location in the low 32. The mask stops
                // a negative location id from sign-extending over the uid. For example, uid 0x2749
                // and location 5 give 0x0000274900000005.
                long usageKey = (((long) uid) << Integer.SIZE) | (locationId & 0xFFFFFFFFL);
                Usage existingUsage = regionizedUsage.get(usageKey);
                if (existingUsage == null)
                {
                    boolean usageInRegion = allRegions;
                    // A location already in seenLocations leaves usageInRegion false, so the row
                    // is dropped.
                    if (!usageInRegion && !seenLocations.contains(locationId))
                    {
                        usageInRegion = region.contains(aUsage.getLocation().getLatitude(),
                                aUsage.getLocation().getLongitude());
                        if (!usageInRegion)
                        {
                            seenLocations.add(locationId);
                        }
                    }
                    if (usageInRegion)
                    {
                        regionizedUsage.put(usageKey, aUsage);
                        Logger.format("Key [%#016X]", usageKey);
                    }
                }
                else
                {
                    existingUsage.addIngressUsage(aUsage.getIngressUsage());
                    existingUsage.addEgressUsage(aUsage.getEgressUsage());
                }
            }
        }

        return new ArrayList<Usage>(regionizedUsage.values());
    }
}

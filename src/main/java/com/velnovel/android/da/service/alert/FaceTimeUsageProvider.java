/*
 * Reads FaceTime-category usage from the persistent store for a time range and merges it per app
 * uid into one bucket keyed by the interval's start time. getFaceTimeUsage loads the records and
 * works out the bucket start when none is given. groupUsageByApp then collapses records that share
 * a uid.
 */
package com.velnovel.android.da.service.alert;

import android.content.Context;

import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.Usage;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.PeriodBoundary;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The FaceTimeUsageProvider class provides FaceTime usage for the engine, grouped by app.
 *
 */
public final class FaceTimeUsageProvider extends AppUsageBase
{

    public static HashMap<Long, List<Usage>> getFaceTimeUsage(Context context, long startDate, long endDate, List<PlanConfig> planConfigs, IntervalTypeEnum type, int period, Date intervalStartBoundary)
    {
        initAppName(context);

        // Get FaceTime usage for the interval
        List<Usage> faceTimeUsage = PersistentStoreManager.getInstance().getUsageForCategory(startDate, endDate, planConfigs, false, UsageCategoryEnum.FaceTime, UsageFilterEnum.All);

        // Get the interval start boundary if we weren't given one
        // This is used as the bucket in the result list
        if (intervalStartBoundary == null) {
            // The boundary is derived from startDate, the interval type and the period only when
            // the caller passes none.
            intervalStartBoundary = IntervalDates.getIntervalStart(new Date(startDate), type, period, intervalStartBoundary, PeriodBoundary.StartBoundary);
        }

        // Group by application
        HashMap<Long, List<Usage>> groupedFaceTimeUsage = groupUsageByApp(faceTimeUsage, intervalStartBoundary);

        return groupedFaceTimeUsage;
    }

    /**
     * Returns a map with a single entry: the bucket start in milliseconds, mapped to one Usage per
     * uid in first-seen order kept by the LinkedHashMap. Only ingress usage is merged, and the
     * merge adds into the first record itself, so that input object is changed. For example, uids
     * 10, 20, 10 with ingress 5, 7, 3 give uid 10 with 8 and uid 20 with 7. An empty input still
     * yields the one key with an empty list.
     */
    private static HashMap<Long, List<Usage>> groupUsageByApp(List<Usage> allFaceTimeUsageForThisApp, Date intervalStartBoundary)
    {
        HashMap<Long, List<Usage>> faceTimeUsageByInterval = new HashMap<Long, List<Usage>>();

        Map<Integer, Usage> usageMap = new LinkedHashMap<Integer, Usage>();

        List<Usage> usageForThisInterval = new ArrayList<Usage>();
        for (Usage u : allFaceTimeUsageForThisApp)
        {
            Usage usage = null;

            int uidForUsage = getAppUid(u);

            usage = usageMap.get(uidForUsage);

            if (usage == null)
            {
                usageMap.put(uidForUsage, u);
            }
            else
            {
                usage.addIngressUsage(u.getIngressUsage());
            }
        }

        for (Map.Entry<Integer, Usage> entry : usageMap.entrySet())
        {
            usageForThisInterval.add(entry.getValue());
        }

        faceTimeUsageByInterval.put(intervalStartBoundary.getTime(), usageForThisInterval);

        return faceTimeUsageByInterval;
    }
}

package com.velnovel.android.da.common.util;

import android.os.RemoteException;
import android.text.format.DateUtils;

import com.velnovel.android.da.common.sdk.ISyncService;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

/**
 * Utility class for getting rollover byte amount.
 * 
 */
public final class DataRolloverUtil {


  // Key = <planId>|<periodStart>|<periodEnd>
  private static Hashtable<String, Long> rolloverCache = new Hashtable<String, Long>();

  /**
   * Clears the cache.
   */
  public static void clearCache(){
    // Cached values are not invalidated any other way, so a stored rollover is returned until this
    // is called.
    rolloverCache.clear();
  }
  
  /**
   * Returns the rollover in bytes for the plan period that the current time falls in.
   *          
   * @param planConfig the {@link IPlanConfig} to calculate the rollover bytes.
   * @param mSyncService a reference to the {@link ISyncService} 
   * @return the rollover in bytes at the current time for the given plan.
   */
  public static long getRolloverBytes(IPlanConfig planConfig,ISyncService mSyncService) {
    
    final long currentTimeMillis = System.currentTimeMillis();
    return getRolloverBytesAt(planConfig,mSyncService, currentTimeMillis);
  }
  
  /**
   * <pre>
   * Returns the rollover in bytes for the plan period that the given time falls in.
   * 
   * Only non-shared, configured, recurring plans with rollover have a rollover. The rollover is the
   * usage limit minus the usage (plus plan adjustment) of the previous period, if usage reaches
   * back into that period; it is never negative.
   * </pre>
   *          
   * @param planConfig the {@link IPlanConfig} to calculate the rollover bytes.
   * @param mSyncService a reference to the {@link ISyncService} 
   * @param calendarTimeMillis the calendar time in milliseconds.
   * @return the rollover in bytes for the plan period that the given time falls in.
   */
  public static long getRolloverBytesAt(IPlanConfig planConfig,ISyncService mSyncService,long calendarTimeMillis) {
      long rolloverBytes = 0;
      
      if (planConfig.getIsShared() || !planConfig.getIsConfigured() || !planConfig.getIsRollover() || !planConfig.getIsRecurring()) {
        return rolloverBytes;
      }

      // Despite its name, this holds the start of the current period, which is where the previous
      // period ends.
      Date periodEnd = planConfig.clampToPeriodBoundary(new Date(calendarTimeMillis), PeriodBoundary.StartBoundary);
      long periodEndMillis = periodEnd.getTime();

      // Stepping one second back lands in the previous period, so clamping gives that period's
      // start.
      Date periodStart =
          planConfig.clampToPeriodBoundary(new Date(periodEndMillis - DateUtils.SECOND_IN_MILLIS),
              PeriodBoundary.StartBoundary);
      long periodStartMillis = periodStart.getTime();

      // The key uses the previous period's bounds, so every time within one current period shares
      // an entry.
      String cacheKey =
          String.format("%d|%d|%d", planConfig.getId(), periodStartMillis, periodEndMillis);
      Long cachedRolloverBytes = rolloverCache.get(cacheKey);
      if (cachedRolloverBytes != null) {
        return cachedRolloverBytes.longValue();
      }

      
      boolean intervalWithinRollover = false;

      Date usageLimitAdjustmentDate = planConfig.getUsageLimitAdjustmentDate();
      if (usageLimitAdjustmentDate == null) {

        // 0 means no usage was found, so there is no rollover. A failed fetch returns
        // Long.MAX_VALUE, which is never before periodStart.
        long planFirstUsageDateMillis = getEarliestUsageDate(planConfig,mSyncService);
        if (planFirstUsageDateMillis != 0) {
          intervalWithinRollover = planFirstUsageDateMillis < periodStartMillis;
        }
      } else {
        // With an adjustment date, rollover applies only if that date lies before the current
        // period start.
        intervalWithinRollover = usageLimitAdjustmentDate.getTime() < periodEndMillis;
      }

      if (intervalWithinRollover) {

        try {
          long usage = mSyncService.fetchTotalUsage(periodStartMillis, periodEndMillis, Arrays.asList((PlanConfig)planConfig), UsageCategoryEnum.Data,
              UsageFilterEnum.NonZeroRatedOnly);
          // The plan adjustment is taken at the last second of the previous period.
          usage += planConfig.getPlanAdjustmentValueAtTime(new Date(periodEndMillis
              - DateUtils.SECOND_IN_MILLIS));

          // E.g. a 5 GB limit with 3.2 GB used gives 1.8 GB, and overuse gives 0. Only successful
          // fetches are cached; a RemoteException returns 0 without caching.
          rolloverBytes = Math.max(0, planConfig.getUsageLimit() - usage);
          rolloverCache.put(cacheKey, rolloverBytes);
        } catch (RemoteException e) {
          Logger.error("DataRolloverUtil",
              Logger.format("Error [%s]", e.getMessage()));
        }
      }
      return rolloverBytes;
  }

  private static long getEarliestUsageDate(IPlanConfig planConfig,ISyncService mSyncService) {
    long firstUsageDateInMillis = Long.MAX_VALUE;

    try {
      firstUsageDateInMillis = mSyncService.fetchEarliestUsageDate(Arrays.asList((PlanConfig)planConfig), UsageCategoryEnum.Data);
    } catch (RemoteException e) {
      Logger.error("DataRolloverUtil",
          Logger.format("Error [%s]", e.getMessage()));
    }
    
    return firstUsageDateInMillis;
  }

}

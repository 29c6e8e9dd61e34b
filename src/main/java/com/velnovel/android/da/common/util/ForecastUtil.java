package com.velnovel.android.da.common.util;

import android.text.format.DateUtils;

import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

import java.util.Date;

/**
 * ForecastUtil provides methods for prorating and extrapolating data usages based
 * on the current forecast algo.
 */
public final class ForecastUtil {

	/**
	 * Prorates the given {@code dayUsage} based on {@code intervalBoundary} and the plan configuration.
	 * 
	 * @param plan
	 *            plan config to use
	 * @param intervalBoundary
	 *            date to base proration from
	 * @param dayUsage
	 *            usage to prorate
	 * @return prorated usage.
	 */
	public static long prorateToPeriod(IPlanConfig plan, Date intervalBoundary, long dayUsage) {
		// -1 is returned unchanged rather than prorated.
		if (dayUsage != -1) {
			// get the day interval associated with the interval boundary
			final Date dayStart = IntervalDates.getIntervalStart(intervalBoundary, IntervalTypeEnum.Daily, 1, null,
					PeriodBoundary.StartBoundary);
			
			// get the usage period start date (max of interval start and the effective period start date)
			final long effectivePeriodStartMillis = Math.max(dayStart.getTime(), getPeriodStart(plan, intervalBoundary).getTime());
			
			// get the usage period end date (min of interval end and the actual day end)
			final long effectivePeriodEndMillis =  Math.min(dayStart.getTime() + DateUtils.DAY_IN_MILLIS, getPeriodEnd(plan, intervalBoundary).getTime());
			
			// get the milliseconds remaining in the current day (overlapped with the effective period)
			final long effectiveMillisInCurrentDay = effectivePeriodEndMillis - effectivePeriodStartMillis;
			
			// get the milliseconds remaining in the current period.
			final long effectiveMillisRemainingInPeriod = getTimeRemaining(plan, intervalBoundary) + (intervalBoundary.getTime() - effectivePeriodStartMillis);
			
			// calculate the proration factor (millis in day / total millis in period)
			final float proratingFactor = ((float) effectiveMillisInCurrentDay) / effectiveMillisRemainingInPeriod;
			
			// E.g. a whole day inside the period with 10 days remaining from its start gives a
			// factor of 0.1, so 500 MB becomes 50 MB. The cast truncates.
			dayUsage = (long) (proratingFactor * dayUsage);
		}
		return dayUsage;
	}

	/**
	 * Extrapolates the given {@code dayUsage} based on {@code intervalBoundary} and the plan configuration.
	 * 
	 * @param plan
	 *            plan config to use
	 * @param intervalBoundary
	 *            date to base extrapolation from
	 * @param dayUsage
	 *            usage to extrapolate
	 * @return extrapolated usage.
	 */
	public static long extrapolateUsage(IPlanConfig plan, Date intervalBoundary, long dayUsage) {
		// get the usage period start date
		final long startMillis = getPeriodStart(plan, intervalBoundary).getTime();
		// millis elapsed in the period, capped at the plan period duration, never negative
		long planPeriodDuration = Math.max(0, Math.min(plan.getPlanPeriodDuration(), intervalBoundary.getTime() - startMillis));
		// calulate the usage rate per millisecond
		double usagePerMillis = planPeriodDuration > 0 ? dayUsage / (double) planPeriodDuration : 0;
		// calculate time remaining in current period
		long planPeriodRemaining = getTimeRemaining(plan, intervalBoundary);
		// return projected usage (usage rate * time remaining)
		return (long) (dayUsage + usagePerMillis * planPeriodRemaining);
	}

	/**
	 * Returns forecasted usage.
	 * 
	 * @param plan
	 *            plan config being used.
	 * @param daySelectedUTC
	 *            date to base forecast from
	 * @param totalUsagePeriod
	 *            period usage to forecast from
	 * @param averageDailyUsageWithoutAjustment
	 *            the average usage rate to forecast with.
	 * @return forecast usage for the period.
	 */
	public static long getForecastUsage(IPlanConfig plan, Date daySelectedUTC, long totalUsagePeriod, double averageDailyUsageWithoutAjustment) {
		long forecastedUsage = 0;
		long timeRemainingInPlanPeriod = 0;

		// get the time remaining in the period.
		timeRemainingInPlanPeriod = getTimeRemaining(plan, daySelectedUTC);
		
		new StringBuilder("Forecast getForecastUsageWithoutAdjustment. averageUsage: ").append(averageDailyUsageWithoutAjustment)
				.append(". timeRemainingInPlanPeriod: ").append(timeRemainingInPlanPeriod).append(". totalUsageFromPlanStartDate: ").append(totalUsagePeriod);

		// The rate is multiplied by milliseconds remaining, so it must be per millisecond. E.g. 1
		// GB used plus 864,000,000 ms at 2 bytes/ms adds 1.728 GB.
		forecastedUsage = (long) (totalUsagePeriod + timeRemainingInPlanPeriod * averageDailyUsageWithoutAjustment);

		return forecastedUsage;
	}

	/**
	 * 
	 * Returns the adjusted forecate start date.
	 * 
	 * @param plan
	 *            the current plan
	 * @param daySelectedUTC
	 *            recompute date
	 * @param adjustedPlanStart
	 *            original plan start date
	 * 
	 * @return the actual estimated forecast start date.
	 */
	public static Date getAdjustedStartDate(IPlanConfig plan, Date daySelectedUTC, Date adjustedPlanStart) {

		Date effectivePlanStartDate = adjustedPlanStart;

		// whole days remaining (integer division) plus one
		long daysRemaining = Math.round(getTimeRemaining(plan, daySelectedUTC) / DateUtils.DAY_IN_MILLIS + 0.5);
		// get the adjusted plan start date (if the forecast is for the last 7 days of the period).
		Date first7 = new Date((IntervalDates.getDayEnd(daySelectedUTC).getTime() - DateUtils.WEEK_IN_MILLIS) + 1);
		// The result is never earlier than the day start of adjustedPlanStart.
		Date dayStart = IntervalDates.getDayStart(effectivePlanStartDate);
		effectivePlanStartDate = dayStart;
		// first7 is one week before the selected day's end plus 1 ms, so the window covers 7 whole
		// days ending with the selected day. Only plans starting at or before it are moved.
		if (dayStart.getTime() <= first7.getTime()) {
			if (daysRemaining > 7) {
				// E.g. 10.3 days remaining gives 11, so the start moves 11 days back from the
				// selected day's end, but not before the plan start.
				effectivePlanStartDate = new Date(Math.max(IntervalDates.getDayEnd(daySelectedUTC).getTime() - daysRemaining * DateUtils.DAY_IN_MILLIS, dayStart.getTime()));
			} else {
				// Otherwise the forecast starts 7 days back, at the first day of the window.
				effectivePlanStartDate = IntervalDates.getDayStart(first7);
			}
		}
		return effectivePlanStartDate;
	}

	/**
	 * Returns the given plan's time remaining.
	 * 
	 * @param plan
	 *            plan to get remaining time from
	 * @param usageDate
	 *            date to base remaining calculation from
	 * @return time remaining in milliseconds
	 * 
	 */
	private static long getTimeRemaining(IPlanConfig plan, Date usageDate) {
		// Clamped between 0 and the plan period duration, so a date past the period end yields 0.
		return Math.max(0, Math.min(plan.getPlanPeriodDuration(), getPeriodEnd(plan, usageDate).getTime() - usageDate.getTime()));
	}

	private static Date getPeriodStart(IPlanConfig plan, Date selectedDate) {
		return clampToBoundary(plan, selectedDate, PeriodBoundary.StartBoundary);
	}

	private static Date getPeriodEnd(IPlanConfig plan, Date selectedDate) {
		return clampToBoundary(plan, selectedDate, PeriodBoundary.EndBoundary);
	}

	private static Date clampToBoundary(IPlanConfig plan, Date selectedDate, PeriodBoundary periodBoundary) {
		// All period boundaries here come from the plan's own clampToPeriodBoundary.
		return plan.clampToPeriodBoundary(selectedDate, periodBoundary);
	}
}

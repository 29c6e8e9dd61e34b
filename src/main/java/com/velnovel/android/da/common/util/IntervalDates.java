package com.velnovel.android.da.common.util;

import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helper class for dealing with Dates, Calendars, and conversions
 */
public final class IntervalDates {
	/**
	 * Adjusts a Calendar to the first day of the month at midnight
	 * @param cal calendar to modify
	 */
	private static void resetToMonthStart(Calendar cal) {
		cal.set(Calendar.DATE, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Adjusts the Calendar to the day of week starting the week, at midnight
	 * @param cal calendar to modify
	 */
	private static void resetToWeekStart(Calendar cal) {
		// our week starts on Monday - hard-code it in case the system by default
		// uses a Sunday-based week, such as done for the en_US locale
		// but before we do that, ensure that cal is NOT moved into the following week
		int calWeekFirstDayOffset = weekdayOffset(cal.get(Calendar.DAY_OF_WEEK), cal.getFirstDayOfWeek());
		// Offsets count from the locale's first weekday, 0..6. With a Sunday-first locale and cal
		// on Sunday, Sunday is 0 and Monday is 1, so setting MONDAY would jump forward. Stepping
		// back 7 days first makes Sunday map to the preceding Monday.
		int mondayOffset = weekdayOffset(Calendar.MONDAY, cal.getFirstDayOfWeek());
		if (mondayOffset > calWeekFirstDayOffset)
			cal.add(Calendar.DAY_OF_MONTH, -7);
		cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}


	/**
	 * Helper function to move to start of day.
	 * @param calendar
	 */
	public static void truncateToDay(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Adjusts Calendar to the beginning of the current hour,
	 * compensating for a change in the DST offset caused by the truncation
	 * @param cal calendar to modify
	 */
	private static void truncateToHour(Calendar cal) {
	 	// Truncation can cross a DST change. Removing the offset change keeps the result an exact
	 	// number of elapsed minutes below the original.
	 	int origMS  = cal.get(Calendar.DST_OFFSET); 

		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

	 	int  deltaMS = origMS - cal.get(Calendar.DST_OFFSET); 
		if (deltaMS != 0) 
			cal.add(Calendar.MILLISECOND, -deltaMS); 
	} 

	/**
	 * Returns the last day (actual end date of the month, e.g. Jan 31, or Feb 28)
	 * @param refDate date in the month
	 * @return date on the last day of the reference month, with the time of day of refDate
	 */
	public static Date getMonthEnd(Date refDate)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(refDate);
		// getActualMaximum follows the real month length, e.g. 29 for February in a leap year.
		cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
		return cal.getTime();
	}

	/**
	 * Gets the nearest Period Boundary Start for a specified date.
	 * @param config
	 * @param refDate Reference date
	 * @return Period Start on the interval reset date for plans or first day of the current month for other configs
	 */
	public static Date getPeriodStart(IPlanConfig config, Date refDate) {
		 if (config.getIsConfigured())
			 return config.clampToPeriodBoundary(refDate, PeriodBoundary.StartBoundary);
		  else if(config.isActiveAtTime(refDate))
			  return config.clampToPeriodBoundary(refDate, PeriodBoundary.StartBoundary);
		  else {
			  Calendar cal = Calendar.getInstance();
			  // The fallback is the first day of the current month at midnight.
			  cal.set(Calendar.DATE, cal.getActualMinimum(Calendar.DATE));
			  truncateToDay(cal);
			  return cal.getTime();
		  }
	}

	/**
	 * Gets the Period Start on the interval reset date for plans, or first day of month for other configs.
	 * @param config
	 * @return Period start for today
	 */
	public static Date getPeriodStart(IPlanConfig config) {
		return getPeriodStart(config, new Date());
	}
		
	/**
	 * Gets the Period End for plans, or last day of the month for other configs.
	 * @param config
	 * @return Period End for today
	 */
	public static Date getPeriodEnd(IPlanConfig config)
	{
		Date todaysDate = new Date();
		  if (config.getIsConfigured())
			  return config.clampToPeriodBoundary(todaysDate, PeriodBoundary.EndBoundary);
		  else if(config.isActiveAtTime(todaysDate))
			  return config.clampToPeriodBoundary(todaysDate, PeriodBoundary.EndBoundary);
		  else {
			  Calendar cal = Calendar.getInstance();
			  // The fallback is midnight at the end of the last day of the current month.
			  cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
			  truncateToDay(cal);
			  cal.add(Calendar.DATE, 1);
			  return cal.getTime();
		  }
	}

	
	/** 
	 * Reports the number of days between two Calendars
	 * @param cal1
	 * @param cal2
	 * @return number of days between the Calendars 
	 */
	public static int daysBetween(Calendar cal1, Calendar cal2) {
		Calendar calEarlier;
		Calendar calLater;
		int dayDelta = 0;
	
		// Equal calendars take the else branch and return 0. The inputs are cloned and never
		// modified.
		if (cal1.before(cal2)) {
			dayDelta = 1;
			calEarlier = (Calendar)cal1.clone();
			calLater = (Calendar)cal2.clone();
		} else {
			dayDelta = -1;
			calEarlier = (Calendar)cal2.clone();
			calLater = (Calendar)cal1.clone();
		}
	
		int days = 0;
		// Counts whole days by stepping one day at a time. Example: Mon 10:00 to Wed 09:00 gives
		// 1, because Wed 10:00 is already after the later date.
		while (true) {
			calEarlier.add(Calendar.DAY_OF_MONTH, 1);
			if (calEarlier.after(calLater)) 
				break;
	
			++days;
		}
	
		return days * dayDelta;
	}

	private static boolean isLeapYear (int year)
	{
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		// A year counts as leap when it has more than 365 days.
		return ((cal.getActualMaximum(Calendar.DAY_OF_YEAR) > 365));
	}
	
	/**
	 * Useful for when a date is being passed in as the start or end date.  
	 * @param beginTime date which should be turned to represent either a starting or ending boundary. 
	 * @param intervalType desired interval type
	 * @param intervalNTimes number of intervals to shift beginTime by before clamping
	 * @param boundary
	 * @return starting or ending boundary of the interval containing the shifted beginTime date
	 */
	public static Date getIntervalStart(Date beginTime, IntervalTypeEnum intervalType, int intervalNTimes, PeriodBoundary boundary)
	{
		new StringBuilder("clampDateToIntervalBoundaryWithoutReferenceDate. [")
		.append(beginTime).append(", ").append(intervalType).append(",").append(intervalNTimes)
		.append(", ").append(boundary).append("]");
		
		Date bogusRefDate = null;
		Calendar beginTimeCal = Calendar.getInstance();
		beginTimeCal.setTime(beginTime);
		switch (intervalType) {
			// The shift happens before clamping. The clamp call passes a null refDate, so its
			// interval count of 1 is not used.
			case Hourly:  beginTimeCal.add(Calendar.HOUR, intervalNTimes); break;
			case Daily:   beginTimeCal.add(Calendar.DATE, intervalNTimes); break;
			case Weekly:  beginTimeCal.add(Calendar.DATE, intervalNTimes * 7); break;
			case Monthly: beginTimeCal.add(Calendar.MONTH, intervalNTimes); break;
		}
		
		Date retval = getIntervalStart(beginTimeCal.getTime(), intervalType, 1, bogusRefDate, boundary);
		new StringBuilder("  result: ").append(retval);
		return retval;
	}

	
	/**
	 * Useful for when a date is being passed in as the start or end date.  
	 * @param beginTime date which should be turned to represent either a starting or ending boundary. 
	 * @param intervalType desired interval type
	 * @param intervalNTimes desired number of interval types to include in a period before rolling over
	 * @param refDate reference date the periods are counted from, or null to clamp to the plain interval
	 * @param boundary
	 * @return starting or ending boundary of the interval containing beginTime date
	 */
	public static Date getIntervalStart(Date beginTime, IntervalTypeEnum intervalType, int intervalNTimes, Date refDate, PeriodBoundary boundary)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(beginTime);
		// This is captured before any truncation so it reflects beginTime's own offset.
		int origDstOffsetMS = cal.get(Calendar.DST_OFFSET);

		if (refDate == null)
		{
			// no reference date is specified, not looking up based on time periods, 
			// clamp to the boundary of the interval
			switch (boundary) {
				case StartBoundary:
					switch (intervalType) {
						case Hourly:  truncateToHour(cal); break;
						case Daily:   truncateToDay(cal); break;
						case Weekly:  resetToWeekStart(cal); break;
						case Monthly: resetToMonthStart(cal); break;
					}
					break;
				case EndBoundary:
					switch (intervalType) {
						// Each end is the start of the next interval. An input already on a
						// boundary, e.g. exactly midnight for Daily, yields the following
						// boundary.
						case Hourly:  cal.add(Calendar.HOUR, 1); truncateToHour(cal); break;
						case Daily:   cal.add(Calendar.DATE, 1); truncateToDay(cal); break;
						case Weekly:  cal.add(Calendar.DATE, 7); resetToWeekStart(cal); break;
						case Monthly: cal.add(Calendar.MONTH, 1); resetToMonthStart(cal); break;
					}
					break;
			}
			return cal.getTime();
		}

		
		// normalize interval N times to be at least 1
		if (intervalNTimes <= 0)
			intervalNTimes = 1;
			
	
		// deal with a DST offset difference between the reference date and beginTime
		Calendar refDateCal = Calendar.getInstance();
		refDateCal.setTime(refDate);
		int refDstOffsetMS = refDateCal.get(Calendar.DST_OFFSET);
		int deltaMS = origDstOffsetMS - refDstOffsetMS; // retrieve the delta from origTS to referenceTS
		// Truncating both to the hour makes minutes and seconds irrelevant to the period count.
		truncateToHour(cal);
		truncateToHour(refDateCal);

		Calendar boundaryCal = Calendar.getInstance();
		boundaryCal.setTime(refDateCal.getTime());
	

		// calculate how many seconds are in a N interval types
		int secondsInPeriod = 0;
		int nMonths = 0; // if this is monthly, keep track of how many months are in the period (month ranges differ)
		switch (intervalType) {
			case Hourly:  secondsInPeriod = intervalNTimes * 3600; break;
			case Daily:   secondsInPeriod = intervalNTimes * (3600 * 24); break;
			case Weekly:  secondsInPeriod = intervalNTimes * (3600 * 24 * 7); break;
			case Monthly: 
				// compute the number of seconds that are in the interval specified
				// notice that changing reference date will alter number of seconds because months and dates in the month are different ranges
				Calendar calEarlier;
				Calendar calLater;
				int dayDelta = 0;
			
				if (refDateCal.before(cal)) {
					dayDelta = 1;
					calEarlier = (Calendar)refDateCal.clone();
					calLater = (Calendar)cal.clone();
				} else {
					dayDelta = -1;
					calEarlier = (Calendar)cal.clone();
					calLater = (Calendar)refDateCal.clone();
				}
				int days = 0;
				while (true) {
					int days_in_month = calEarlier.getActualMaximum(Calendar.DATE);
					calEarlier.add(Calendar.MONTH, 1);
					if (calEarlier.after(calLater)) 
						break;
					++nMonths;
					days += days_in_month;
				}
				// Sums the real lengths of the whole months between the two dates. Example: ref
				// Jan 15 and begin Mar 20 in a non-leap year gives 31 + 28 = 59 days, or 5,097,600
				// seconds. The result is negative when beginTime is before refDate.
				secondsInPeriod = days * dayDelta * (3600 * 24);
				break;
		}
		
		
		// Adding the DST delta counts periods in wall-clock terms, so a date just past a DST
		// change is not counted as an hour short of a period. The long difference fits the int
		// cast only within about ±68 years.
		int deltaSeconds = (int)((cal.getTime().getTime() - refDateCal.getTime().getTime() + deltaMS) / 1000);
		switch (intervalType) {
			case Hourly: 
				// for hourly, the DST offset delta is not applied
				deltaSeconds = (int)((cal.getTime().getTime() - refDateCal.getTime().getTime()) / 1000);
				break;
		}
	
		int periodsFromBoundary = 0;
		// For Monthly, secondsInPeriod stays 0 when the two dates are less than a whole month
		// apart. This guard then leaves periodsFromBoundary at 0 instead of dividing by zero.
		if (secondsInPeriod != 0) {
			// Integer division truncates toward zero, so a beginTime 1.5 periods before refDate
			// gives -1, not -2. The start boundary case below makes up for that.
			periodsFromBoundary = deltaSeconds / secondsInPeriod; // get how many periods away from boundary is this beginTime parameter
		}
	
		// save the original components of reference date (type, date) for boundary condition
		int refMonthIdx = refDateCal.get(Calendar.MONTH);
		int refDayOfTheMonth = refDateCal.get(Calendar.DAY_OF_MONTH);
		int refHourOfTheDay = refDateCal.get(Calendar.HOUR_OF_DAY);
	
		// save the original components of the parameter date (type, date)
		// this is used for the following boundary condition:
		int beginTimeYear = cal.get(Calendar.YEAR);
		int beginTimeMonthOfTheYear = cal.get(Calendar.MONTH);
		int beginTimeDayOfTheMonth = cal.get(Calendar.DAY_OF_MONTH);
		int beginTimeHourOfTheDay = cal.get(Calendar.HOUR_OF_DAY);
	
		switch (boundary) {
			case StartBoundary: {
				
				if (deltaSeconds < 0 && secondsInPeriod > 0 && deltaSeconds % secondsInPeriod != 0)
					--periodsFromBoundary;
				if (periodsFromBoundary >= 0) {
					// this case gets the start boundary where boundary <= date range
					if (intervalType == IntervalTypeEnum.Monthly)
					{
						// intervalNTimes is at least 1 here because of the normalisation above.
						// Monthly periods only support exactly one month.
						if (intervalNTimes != 1)
							throw new UnsupportedOperationException("Multi-month clamping not supported");
						
						// The monthly boundary keeps refDate's day and hour and takes beginTime's
						// year. Only the month, and sometimes the date, is chosen below.
						boundaryCal.set(Calendar.YEAR, beginTimeYear);
						
						// The month indexes are 0-based, so 0 is January and 2 is March. A
						// reference day of Jan 29 (non-leap year), 30 or 31 has no February
						// counterpart. On Mar 1 before the reference hour, the boundary therefore
						// stays in January of beginTime's year.
						if (refMonthIdx == 0 &&
								(refDayOfTheMonth == 29 && !isLeapYear(beginTimeYear) ||
								 refDayOfTheMonth >= 30 ) && 
								refHourOfTheDay > beginTimeHourOfTheDay &&
								beginTimeMonthOfTheYear == 2 &&
								beginTimeDayOfTheMonth == 1)
						{
							// leave the month of the reference date so that you aren't off by one day
						}
						else if (refDayOfTheMonth == 31 &&
								refHourOfTheDay > beginTimeHourOfTheDay &&
								refDateCal.getActualMaximum(Calendar.DATE) == 31 &&
								cal.getActualMaximum(Calendar.DATE) == 31)
						{
							Calendar prevhighestTSMonthCal = Calendar.getInstance();
							prevhighestTSMonthCal.setTime(beginTime);
							prevhighestTSMonthCal.set(Calendar.MONTH, beginTimeMonthOfTheYear - 1);
							if (prevhighestTSMonthCal.getActualMaximum(Calendar.DATE) == 30 &&
									beginTimeDayOfTheMonth == 1)
							{
								// Calendar is lenient here, so a month of -1 or -2 rolls back into
								// the previous year, e.g. begin in January with -1 gives December.
								boundaryCal.set(Calendar.MONTH, beginTimeMonthOfTheYear - 2);
							}
							else if (beginTimeMonthOfTheYear == 2)
							{
								// February has no 30th or 31st, so the cycle that would start
								// there is pinned to March 1 at the reference hour.
								boundaryCal.set(Calendar.MONTH, 2);
								boundaryCal.set(Calendar.DATE, 1);
							}
							else
							{
								boundaryCal.set(Calendar.MONTH, beginTimeMonthOfTheYear - 1);
							}
						}
						else if (refDayOfTheMonth*100+refHourOfTheDay > beginTimeDayOfTheMonth*100+beginTimeHourOfTheDay)
						{
							if (beginTimeMonthOfTheYear == 2 &&
								refDayOfTheMonth >= 30)
							{
								boundaryCal.set(Calendar.MONTH, 2);
								boundaryCal.set(Calendar.DATE, 1);
							}
							else
							{
								boundaryCal.set(Calendar.MONTH, beginTimeMonthOfTheYear - 1);
							}
						}
						else
						{
							boundaryCal.set(Calendar.MONTH, beginTimeMonthOfTheYear);
						}

					}
					else
					{
						boundaryCal.add(Calendar.SECOND, (secondsInPeriod * periodsFromBoundary));
						switch (intervalType) {
						case Hourly:
							// for hourly, we are not interested in messing with hour component of boundary, here...
							break;
						default:
							// compensate for a DST offset change since the reference date
							boundaryCal.add(Calendar.SECOND, ((boundaryCal.get(Calendar.DST_OFFSET) - refDstOffsetMS) * -1 / 1000));
							break;
						}
					}
					break;
				}
				// periodsFromBoundary is < 0: step back that many periods
				boundaryCal.add(Calendar.SECOND, secondsInPeriod * periodsFromBoundary);
				break;
			}
			
			case EndBoundary: {
				// The end boundary needs beginTime to be no more than one whole period before
				// refDate.
				if (periodsFromBoundary < 0)
					throw new UnsupportedOperationException("Should not be here!");
			
				// this case gets the end boundary where boundary > date range
				if (intervalType == IntervalTypeEnum.Monthly)
				{
					if (intervalNTimes != 1)
						throw new UnsupportedOperationException("Multi-month clamping not supported");
					
					boundaryCal.set(Calendar.YEAR, beginTimeYear);
					
					// get the smallest day and hour from the refCal and the largest from the highestCal
					if (refMonthIdx == 0 &&
							(refDayOfTheMonth == 29 && !isLeapYear(beginTimeYear) ||
							 refDayOfTheMonth >= 30 ) && 
							refHourOfTheDay > beginTimeHourOfTheDay &&
							beginTimeMonthOfTheYear == 2 &&
							beginTimeDayOfTheMonth == 1)
					{
						boundaryCal.set(Calendar.MONTH, beginTimeMonthOfTheYear);
						boundaryCal.set(Calendar.DATE, beginTimeDayOfTheMonth);
					}
					else if (refDayOfTheMonth == 31 &&
							 refHourOfTheDay > beginTimeHourOfTheDay &&
							 refDateCal.getActualMaximum(Calendar.DATE) == 31 &&
							 cal.getActualMaximum(Calendar.DATE) == 31)
					{
						Calendar prevhighestTSMonthCal = Calendar.getInstance();
						prevhighestTSMonthCal.setTime(beginTime);
						prevhighestTSMonthCal.set(Calendar.MONTH, beginTimeMonthOfTheYear - 1);
						if (prevhighestTSMonthCal.getActualMaximum(Calendar.DATE) == 30 &&
								beginTimeDayOfTheMonth == 1)
						{
							boundaryCal.set(Calendar.MONTH, beginTimeMonthOfTheYear);
							boundaryCal.set(Calendar.DATE, 1);
						}
						else
						{
							boundaryCal.set(Calendar.MONTH, beginTimeMonthOfTheYear);
						}
					}					
					else if (refDayOfTheMonth*100+refHourOfTheDay <= beginTimeDayOfTheMonth*100+beginTimeHourOfTheDay)
					{
						if ((refDayOfTheMonth == 29 && !isLeapYear(beginTimeYear) ||
							   refDayOfTheMonth >= 30) && 
							  beginTimeMonthOfTheYear == 0 &&
							  beginTimeDayOfTheMonth >= 30)
						{
							// A 30th or 31st reference cycle that begins in late January
							// ends on March 1, because February lacks that day.
							boundaryCal.set(Calendar.MONTH, 2);
							boundaryCal.set(Calendar.DATE, 1);
						}
						else
						{
							boundaryCal.set(Calendar.MONTH, beginTimeMonthOfTheYear + 1);
						}
					}
					else
					{
						if (beginTimeMonthOfTheYear == 1 &&
						    refDayOfTheMonth >= 30)
						{
							// Month 1 is February. When February has no reference day, the end
							// boundary is March 1.
							boundaryCal.set(Calendar.MONTH, 2);
							boundaryCal.set(Calendar.DATE, 1);
						}
						else 
						{
							boundaryCal.set(Calendar.MONTH, beginTimeMonthOfTheYear);
						}
					}
				}
				else
				{
					// Ends are exclusive, so the end is the start of the period after the one
					// containing beginTime.
					++periodsFromBoundary; // shift the window over by one to get a boundary which is in a subsequent time range compared to the parameter
					boundaryCal.add(Calendar.SECOND, (secondsInPeriod * periodsFromBoundary));
					switch (intervalType) {
					case Hourly:
						// for hourly, we are not interested in messing with hour component of boundary, here...
						break;
					default:
						// compensate for a DST offset change since the reference date
						boundaryCal.add(Calendar.SECOND, ((boundaryCal.get(Calendar.DST_OFFSET) - refDstOffsetMS) * -1 / 1000));
						break;
					}
				}
			}
		}
		
		return boundaryCal.getTime();
	}


	
	/**
	 * Reports the time when the current Hour begins
	 * @return today's Hour's start time
	 */
	public static Date getCurrentHourStart() {
		return getHourStart(new Date());
	}
	
	/**
	 * Reports the time when the current Day begins
	 * @return today's Day's start time
	 */
	public static Date getCurrentDayStart() {
		return getDayStart(new Date());
	}
	
	/**
	 * Gets the calendar Hour in which the specified date falls.
	 * Hour start is defined as minute 00:00 of that hour
	 * @param date - A specified date
	 * @return The Hour start Date value for the specified date
	 */
	public static Date getHourStart(Date date) {
		Date hourStart = getIntervalStart(date, IntervalTypeEnum.Hourly, 1, null, PeriodBoundary.StartBoundary);
		return hourStart;
	}
	
	/**
	 * Gets the calendar day in which the specified date falls.
	 * Day start is defined as midnight
	 * @param date - A specified date
	 * @return The Day start Date value for the specified date
	 */
	public static Date getDayStart(Date date) {
		Date dayStart = getIntervalStart(date, IntervalTypeEnum.Daily, 1, null, PeriodBoundary.StartBoundary);
		return dayStart;
	}
	
	/**
	 * Gets the calendar week in which the specified date falls.
	 * Week start is defined as Monday at midnight
	 * @param date - A specified date
	 * @return The Week start Date value for the specified date
	 */
	public static Date getWeekStart(Date date) {
		Date weekStart = getIntervalStart(date, IntervalTypeEnum.Weekly, 1, null, PeriodBoundary.StartBoundary);
		return weekStart;
	}
	
	
	/**
	 * Reports UTC (GMT 0:00) midnight of the day of a given date.
	 * @param currentTime Input date
	 * @return UTC Date 
	 */
	public static Date getUtcMidnight(Date currentTime)
	{
		long ONE_DAY_MS = (24 * 60 * 60 * 1000);
		long curDayTimestamp = currentTime.getTime();
		// Removing the remainder of whole days gives UTC midnight, e.g. 172,805,000 becomes
		// 172,800,000. Before 1970 the remainder is negative, so the result is the following UTC
		// midnight.
		curDayTimestamp -= curDayTimestamp % ONE_DAY_MS;
		Date utcMidnightForTheDay = new Date(curDayTimestamp);
		return utcMidnightForTheDay;
	}
	
	/**
	 * Get the end of the calendar day in which the specified date falls.
	 * Day end is defined as midnight at the start of the following day
	 * @param date - A specified date
	 * @return The Day end Date value for the specified date.
	 */
	public static Date getDayEnd(Date date) {
		Date dayEnd = getIntervalStart(date, IntervalTypeEnum.Daily, 1, null, PeriodBoundary.EndBoundary);
		return dayEnd;
	}

	
	/**
	 * Reports a Calendar which is on the UTC (GMT 0:00) timezone.
	 * @return UTC Calendar which populates current UTC's date, time, ms
	 */
	public static Calendar getUtcCalendar()
	{
		return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Formats a date into a UTC string.
	 * @param date date to convert to a string
	 * @return String representation of date in "yyyy-MM-dd HH:mm:ss.S" format, or null if you provide null
	 */
	public static String formatUtcTimestamp(Date date) {
		String retval = null;
		
		if (date != null) {
			// A single "S" prints milliseconds without padding, e.g. 5 ms gives ".5" and 50 ms
			// gives ".50". parseUtcTimestamp uses the same pattern, so the two round-trip.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.ENGLISH);
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			retval = dateFormat.format(date);
		}
		
		return retval;
	}

	/**
	 * Reports the current offset of the local time zone from UTC.
	 * @return offset in seconds
	 */
	public static int getTimeZoneOffsetSeconds() {
		GregorianCalendar cal = new GregorianCalendar();
		TimeZone tz = cal.getTimeZone();
		// The offset includes any DST in effect at this moment.
		return (int)(tz.getOffset(cal.getTime().getTime()) / 1000);
	}


	/**
	 * Parses a Date from a String.
	 * @param utcTimestampString String formatted in UTC Date format
	 * @return Date if it succeeds, otherwise null
	 */
	public static Date parseUtcTimestamp(String utcTimestampString) {
		Date retval = null;
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.ENGLISH);
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			// A parse failure is swallowed, and the method returns null.
			retval = dateFormat.parse(utcTimestampString);
		} catch (ParseException e) {
		}
		
		return retval;
	}

	/**
	 * Whether the specific date is within the range of the start/end dates(inclusive first and exclusive the second) or not.
	 * @param config
	 * @param timestamp
	 * @return true if the date is within the range of the start/end dates. 
	 */
	public static boolean isWithinPeriod(IPlanConfig config, Date timestamp) {
		if (timestamp == null) {
			return false;
		} else {
			Date start = getPeriodStart(config);
			Date end = getPeriodEnd(config);
			// The range is half-open: start is included and end is excluded.
			return timestamp.getTime() >= start.getTime() && timestamp.getTime() < end.getTime();
		}
	}
	

	private static int weekdayOffset(int weekDay, int weekStart) {
		// For Calendar weekday constants 1..7 the result is 0..6. Example: Sunday (1) with a
		// Monday start (2) gives -1 + 7 = 6.
		int dayOffset = weekDay - weekStart;
		if (dayOffset < 0)
			dayOffset += 7;
		
		return dayOffset;
	}

}

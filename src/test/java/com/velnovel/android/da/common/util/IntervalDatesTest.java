package com.velnovel.android.da.common.util;

import static org.junit.Assert.assertEquals;

import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import java.util.Calendar;
import java.util.Date;
import org.junit.Test;

public class IntervalDatesTest {

    private static Date date(int year, int month, int day, int hour) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day, hour, 0, 0);
        return cal.getTime();
    }

    private static Date clamp(Date when, Date planStart, PeriodBoundary boundary) {
        return IntervalDates.getIntervalStart(when, IntervalTypeEnum.Monthly, 1, planStart, boundary);
    }

    @Test
    public void monthlyPlanStartingOnThe31stFollowsShortMonths() {
        Date planStart = date(2023, 1, 31, 0);

        assertEquals(date(2023, 1, 31, 0), clamp(date(2023, 2, 10, 5), planStart, PeriodBoundary.StartBoundary));
        assertEquals(date(2023, 3, 1, 0), clamp(date(2023, 2, 10, 5), planStart, PeriodBoundary.EndBoundary));
        // February has no 31st: that cycle starts on March 1 and runs to March 31.
        assertEquals(date(2023, 3, 1, 0), clamp(date(2023, 3, 15, 12), planStart, PeriodBoundary.StartBoundary));
        assertEquals(date(2023, 3, 31, 0), clamp(date(2023, 3, 15, 12), planStart, PeriodBoundary.EndBoundary));
        assertEquals(date(2023, 3, 31, 0), clamp(date(2023, 4, 15, 12), planStart, PeriodBoundary.StartBoundary));
    }

    @Test
    public void withoutPlanStartTheCalendarMonthIsUsed() {
        assertEquals(date(2023, 4, 1, 0), clamp(date(2023, 4, 15, 12), null, PeriodBoundary.StartBoundary));
        assertEquals(date(2023, 5, 1, 0), clamp(date(2023, 4, 15, 12), null, PeriodBoundary.EndBoundary));
    }

    @Test
    public void weeklyStartIsNotLaterThanATimeJustBeforeThePlanStart() {
        Date planStart = date(2023, 6, 10, 0);

        assertEquals(date(2023, 6, 3, 0), IntervalDates.getIntervalStart(date(2023, 6, 9, 12),
                IntervalTypeEnum.Weekly, 1, planStart, PeriodBoundary.StartBoundary));
    }
}

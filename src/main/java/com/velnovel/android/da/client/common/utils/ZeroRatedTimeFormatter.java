/*
 * Formats zero-rated time slots for display, using localized labels loaded once in the
 * constructor, a clock format chosen by the device's 12/24-hour setting, and a description of the
 * slot's days. Days form a bit mask where Sunday is 1 and each following day doubles, up to
 * Saturday at 64.
 */
package com.velnovel.android.da.client.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;

import com.velnovel.android.da.R;
import com.velnovel.android.da.common.sdk.entities.ZeroRatedTimeSlot;
import com.velnovel.android.da.common.util.StringUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class ZeroRatedTimeFormatter {
	public DecimalFormat durationFormat;	
	public String hoursLabel;
	private String weekendsLabel;
	private String weekdaysLabel;
	private String dailyLabel;
	private boolean is24Hour;
	private SimpleDateFormat timeFormat;
    public ZeroRatedTimeFormatter(Context context) {
		Resources resources = context.getResources();
        hoursLabel = resources.getString(R.string.ZeroRatedTime_Hours);
        weekendsLabel = resources.getString(R.string.ZeroRatedTime_Weekends);
        weekdaysLabel = resources.getString(R.string.ZeroRatedTime_Weekdays);
        dailyLabel = resources.getString(R.string.ZeroRatedTime_Daily);
        // Read only once here, so a change to the device setting afterwards is not seen by this
        // instance.
        is24Hour = DateFormat.is24HourFormat(context);
    }
    public SimpleDateFormat getTimeFormat() {
    	// Built once and reused. It formats in UTC, so a Date shows its UTC clock time rather than
    	// the device zone's. "hh" gives hours 01 to 12.
    	if (timeFormat == null) {
    		timeFormat = new SimpleDateFormat();
    		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    		if (is24Hour) {
    			timeFormat.applyPattern("HH:mm");
    		} else {
    			timeFormat.applyPattern("hh:mm a");
    		}
    	}
    	return timeFormat;
    }
    public String describeDays(ZeroRatedTimeSlot time) {
        int days = time.getDays();
        // Whole-set masks are checked first: 62 is 2+4+8+16+32, 65 is 1+64, and 127 is all seven
        // bits.
        if (days == 62) { // Monday-Friday
        	return weekdaysLabel;
        } else if (days == 65) { // Sunday&Saturday
        	return weekendsLabel;
        } else if (days == 127) { // Sunday-Saturday
        	return dailyLabel;
        }
        // Other masks list each day whose isDay check passes by its short name, Monday first and
        // Sunday last, joined with commas; Monday and Wednesday alone give Mon, Wed in an English
        // locale.
        Calendar cal = Calendar.getInstance();
        List<String> dayList = new ArrayList<>();
        if (time.isDay(2)) {
        	addDayName(dayList, cal, Calendar.MONDAY);
        }
        if (time.isDay(4)) {
        	addDayName(dayList, cal, Calendar.TUESDAY);
        }
        if (time.isDay(8)) {
        	addDayName(dayList, cal, Calendar.WEDNESDAY);
        }
        if (time.isDay(16)) {
        	addDayName(dayList, cal, Calendar.THURSDAY);
        }
        if (time.isDay(32)) {
        	addDayName(dayList, cal, Calendar.FRIDAY);
        }
        if (time.isDay(64)) {
        	addDayName(dayList, cal, Calendar.SATURDAY);
        }
        if (time.isDay(1)) {
        	addDayName(dayList, cal, Calendar.SUNDAY);
        }
        String result = StringUtils.join(dayList, ", ");
        return result;
    }
    /**
     * One Calendar is reused for all days; setting DAY_OF_WEEK only chooses which weekday's short
     * name is read in the default locale.
     */
    private static void addDayName(List<String> dayList, Calendar cal, int day) {
    	cal.set(Calendar.DAY_OF_WEEK, day);
    	String name = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
    	dayList.add(name);
    }
}

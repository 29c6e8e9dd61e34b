package com.velnovel.android.da.client.common.fragment;

import android.support.v7.widget.AppCompatRadioButton;
import android.view.View;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.CalendarPeriod;
import com.velnovel.android.da.client.common.data.PlanSetupAction;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.da.common.util.IntervalDates;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Calendar of a weekly plan: the day of the week on which the plan renews, one row per day
 * starting with the locale's first day of the week.
 */
public final class WeeklyCalendarFragment extends PlanSetupFragment {

    private final Map<Integer, View> dayRows = new HashMap<Integer, View>();

    public static WeeklyCalendarFragment newInstance(PlanModeTypeEnum planModeType) {
        WeeklyCalendarFragment fragment = new WeeklyCalendarFragment();
        fragment.setArguments(createArguments(planModeType));
        return fragment;
    }

    @Override
    protected void createViews() {
        addHeaderRow(container, R.string.PlanConfigScreen_Plan_Start);

        String[] weekdays = new DateFormatSymbols().getWeekdays();
        int firstDay = Calendar.getInstance().getFirstDayOfWeek();
        for (int i = 0; i < 7; i++) {
            final int dayOfWeek = (firstDay - Calendar.SUNDAY + i) % 7 + Calendar.SUNDAY;
            View row = addRow(container, R.layout.row_radio, weekdays[dayOfWeek]);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isInputLocked()) {
                        applyDay(dayOfWeek);
                    }
                }
            });
            dayRows.put(dayOfWeek, row);
        }
    }

    @Override
    protected void bindViews() {
        IPlanConfig plan = getPlanConfig();
        int selectedDay = -1;
        if (plan.getStartDate() != null && periodOf(plan) == CalendarPeriod.Weekly) {
            Calendar start = Calendar.getInstance();
            start.setTime(plan.getStartDate());
            selectedDay = start.get(Calendar.DAY_OF_WEEK);
        }

        for (Map.Entry<Integer, View> entry : dayRows.entrySet()) {
            ((AppCompatRadioButton) entry.getValue().findViewById(R.id.radio)).setChecked(entry.getKey() == selectedDay);
        }
    }

    /**
     * The plan renews every week on the day; it starts on the last such day, today included.
     */
    private void applyDay(int dayOfWeek) {
        Calendar start = Calendar.getInstance();
        IntervalDates.truncateToDay(start);
        while (start.get(Calendar.DAY_OF_WEEK) != dayOfWeek) {
            start.add(Calendar.DAY_OF_YEAR, -1);
        }

        IPlanConfig plan = getPlanConfig();
        plan.setStartDate(start.getTime());
        plan.setIsRecurring(true);
        plan.setIntervalType(IntervalTypeEnum.Weekly);
        plan.setIntervalCount(1);

        updateViews();
        listener.onManualStepCompleted(PlanSetupAction.Recurrence, planModeType);
    }
}

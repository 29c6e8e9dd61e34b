package com.velnovel.android.da.client.common.fragment;

import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TimePicker;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.PlanSetupAction;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.da.common.util.IntervalDates;

import java.util.Calendar;

/**
 * Calendar of a daily plan: the hour at which the plan renews every day.
 */
public final class DailyCalendarFragment extends PlanSetupFragment {

    private View startRow;

    public static DailyCalendarFragment newInstance(PlanModeTypeEnum planModeType) {
        DailyCalendarFragment fragment = new DailyCalendarFragment();
        fragment.setArguments(createArguments(planModeType));
        return fragment;
    }

    @Override
    protected void createViews() {
        startRow = addRow(container, R.layout.row_text, getString(R.string.PlanConfigScreen_Plan_Start_Time));
        startRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isInputLocked()) {
                    pickHour();
                }
            }
        });
    }

    @Override
    protected void bindViews() {
        IPlanConfig plan = getPlanConfig();
        setDescription(startRow, plan.getStartDate() != null ? describeRenewal(plan) : "");
    }

    private void pickHour() {
        Calendar start = Calendar.getInstance();
        IPlanConfig plan = getPlanConfig();
        if (plan.getStartDate() != null) {
            start.setTime(plan.getStartDate());
        }

        new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                applyHour(hourOfDay);
            }
        }, start.get(Calendar.HOUR_OF_DAY), 0, DateFormat.is24HourFormat(getActivity())).show();
    }

    /**
     * The plan renews every day at the hour; it starts at the last time that hour passed.
     */
    private void applyHour(int hourOfDay) {
        Calendar now = Calendar.getInstance();
        Calendar start = Calendar.getInstance();
        IntervalDates.truncateToDay(start);
        start.set(Calendar.HOUR_OF_DAY, hourOfDay);
        if (start.after(now)) {
            start.add(Calendar.DAY_OF_YEAR, -1);
        }

        IPlanConfig plan = getPlanConfig();
        plan.setStartDate(start.getTime());
        plan.setIsRecurring(true);
        plan.setIntervalType(IntervalTypeEnum.Daily);
        plan.setIntervalCount(1);

        updateViews();
        listener.onManualStepCompleted(PlanSetupAction.Recurrence, planModeType);
    }
}

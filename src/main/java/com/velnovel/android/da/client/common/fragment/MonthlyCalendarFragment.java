package com.velnovel.android.da.client.common.fragment;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.NumberPicker;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.PlanSetupAction;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.da.common.util.IntervalDates;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar of a monthly plan: the day of the month on which the plan renews.
 */
public final class MonthlyCalendarFragment extends PlanSetupFragment {

    private View dayRow;

    public static MonthlyCalendarFragment newInstance(PlanModeTypeEnum planModeType) {
        MonthlyCalendarFragment fragment = new MonthlyCalendarFragment();
        fragment.setArguments(createArguments(planModeType));
        return fragment;
    }

    @Override
    protected void createViews() {
        dayRow = addRow(container, R.layout.row_text, getString(R.string.PlanConfigScreen_Plan_Start));
        dayRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isInputLocked()) {
                    pickDay();
                }
            }
        });
    }

    @Override
    protected void bindViews() {
        IPlanConfig plan = getPlanConfig();
        setDescription(dayRow, plan.getStartDate() != null ? describeRenewal(plan) : "");
    }

    /**
     * Sets the start date of the plan, e.g. the default the host picked, and shows it.
     */
    public void setStartDate(Date startDate) {
        if (listener != null) {
            getPlanConfig().setStartDate(startDate);
        }
        updateViews();
    }

    private void pickDay() {
        final NumberPicker dayPicker = new NumberPicker(getActivity());
        dayPicker.setMinValue(1);
        dayPicker.setMaxValue(31);

        Calendar start = Calendar.getInstance();
        IPlanConfig plan = getPlanConfig();
        if (plan.getStartDate() != null) {
            start.setTime(plan.getStartDate());
        }
        dayPicker.setValue(start.get(Calendar.DAY_OF_MONTH));

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.PlanConfigScreen_Plan_Start)
                .setView(dayPicker)
                .setPositiveButton(R.string.Continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        applyDay(dayPicker.getValue());
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    /**
     * The plan renews every month on the day; it starts on the last such day, today included.
     * Months without the day use their last day.
     */
    private void applyDay(int dayOfMonth) {
        Calendar today = Calendar.getInstance();
        IntervalDates.truncateToDay(today);

        Calendar start = (Calendar) today.clone();
        start.set(Calendar.DAY_OF_MONTH, Math.min(dayOfMonth, start.getActualMaximum(Calendar.DAY_OF_MONTH)));
        if (start.after(today)) {
            start.set(Calendar.DAY_OF_MONTH, 1);
            start.add(Calendar.MONTH, -1);
            start.set(Calendar.DAY_OF_MONTH, Math.min(dayOfMonth, start.getActualMaximum(Calendar.DAY_OF_MONTH)));
        }

        IPlanConfig plan = getPlanConfig();
        plan.setStartDate(start.getTime());
        plan.setIsRecurring(true);
        plan.setIntervalType(IntervalTypeEnum.Monthly);
        plan.setIntervalCount(1);

        updateViews();
        listener.onManualStepCompleted(PlanSetupAction.Recurrence, planModeType);
    }
}

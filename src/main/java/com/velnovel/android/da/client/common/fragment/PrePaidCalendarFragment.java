package com.velnovel.android.da.client.common.fragment;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import com.velnovel.android.da.R;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.da.common.util.IntervalDates;

import java.util.Calendar;

/**
 * Calendar of a prepaid plan: the first and the last day it runs, or a default length of 30 days.
 * Tapping a date asks the host to start picking it; the host then calls
 * {@link #showStartDateSelection()} or {@link #showEndDateSelection(PlanModeTypeEnum, boolean)}.
 * With both dates picked the host is told the dates are set.
 */
public final class PrePaidCalendarFragment extends PlanSetupFragment {

    /**
     * The date being picked, as the recurrence step tracks it.
     */
    public RecurrenceFragment.DateSelectionState linkedSelection;

    private View startRow;

    private View endRow;

    private View durationRow;

    /**
     * A picker asked for before the views existed: 1 start, 2 end.
     */
    private int pendingPicker;

    public static PrePaidCalendarFragment newInstance(PlanModeTypeEnum planModeType) {
        PrePaidCalendarFragment fragment = new PrePaidCalendarFragment();
        fragment.setArguments(createArguments(planModeType));
        return fragment;
    }

    @Override
    protected void createViews() {
        startRow = addRow(container, R.layout.row_text, getString(R.string.PlanConfigScreen_Plan_Start));
        startRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isInputLocked()) {
                    listener.onDateSelectionStarted(planModeType, true);
                }
            }
        });

        endRow = addRow(container, R.layout.row_text, getString(R.string.PlanConfigScreen_Plan_End));
        endRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isInputLocked()) {
                    listener.onDateSelectionStarted(planModeType, false);
                }
            }
        });

        // The default length instead of an end date
        durationRow = addRow(container, R.layout.row_text, getString(R.string.PlanConfigScreen_Cycle_Duration));
        durationRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isInputLocked() && getPlanConfig().getStartDate() != null) {
                    listener.onDefaultIntervalSelected(planModeType);
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (pendingPicker == 1) {
            pickStart();
        } else if (pendingPicker == 2) {
            pickEnd();
        }
        pendingPicker = 0;
    }

    @Override
    protected void bindViews() {
        IPlanConfig plan = getPlanConfig();
        boolean hasStart = plan.getStartDate() != null;

        setDescription(startRow, hasStart ? formatDate(plan.getStartDate()) : "");
        setDescription(endRow, hasStart ? formatDate(getEndDate(plan)) : "");
        setDescription(durationRow, String.format(getString(R.string.Days_format), String.valueOf(Math.max(1, plan.getIntervalCount()))));

        startRow.setActivated(linkedSelection == RecurrenceFragment.DateSelectionState.SelectStartDate);
        endRow.setActivated(linkedSelection == RecurrenceFragment.DateSelectionState.SelectEndDate);
    }

    /**
     * Opens the picker for the first day of the plan.
     */
    public void showStartDateSelection() {
        if (getView() == null) {
            pendingPicker = 1;
        } else {
            pickStart();
        }
    }

    /**
     * Goes on with the last day of the plan. With the default length the host has already set the
     * plan's length, so the dates are complete; otherwise the picker for the last day opens.
     */
    public void showEndDateSelection(PlanModeTypeEnum planModeType, boolean defaultInterval) {
        if (defaultInterval) {
            updateViews();
            listener.onDatesSelected(planModeType);
        } else if (getView() == null) {
            pendingPicker = 2;
        } else {
            pickEnd();
        }
    }

    private void pickStart() {
        Calendar start = Calendar.getInstance();
        IPlanConfig plan = getPlanConfig();
        if (plan.getStartDate() != null) {
            start.setTime(plan.getStartDate());
        }

        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                applyStart(year, month, dayOfMonth);
            }
        }, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void applyStart(int year, int month, int dayOfMonth) {
        Calendar start = Calendar.getInstance();
        start.set(year, month, dayOfMonth);
        IntervalDates.truncateToDay(start);

        IPlanConfig plan = getPlanConfig();
        plan.setStartDate(start.getTime());
        plan.setIsRecurring(false);
        plan.setIntervalType(IntervalTypeEnum.Daily);
        if (plan.getIntervalCount() < 1) {
            plan.setIntervalCount(1);
        }
        updateViews();

        // The last day is picked next
        listener.onDateSelectionStarted(planModeType, false);
    }

    private void pickEnd() {
        IPlanConfig plan = getPlanConfig();
        if (plan.getStartDate() == null) {
            // There is no end without a start
            listener.onDateSelectionStarted(planModeType, true);
            return;
        }

        Calendar end = Calendar.getInstance();
        end.setTime(getEndDate(plan));

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                applyEnd(year, month, dayOfMonth);
            }
        }, end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMinDate(plan.getStartDate().getTime());
        dialog.show();
    }

    /**
     * The plan runs from its start through the picked day, so its length is the days between
     * plus one.
     */
    private void applyEnd(int year, int month, int dayOfMonth) {
        IPlanConfig plan = getPlanConfig();

        Calendar start = Calendar.getInstance();
        start.setTime(plan.getStartDate());
        Calendar end = Calendar.getInstance();
        end.set(year, month, dayOfMonth);
        IntervalDates.truncateToDay(end);

        plan.setIntervalType(IntervalTypeEnum.Daily);
        plan.setIsRecurring(false);
        plan.setIntervalCount(Math.max(1, IntervalDates.daysBetween(start, end) + 1));
        updateViews();

        listener.onDatesSelected(planModeType);
    }
}

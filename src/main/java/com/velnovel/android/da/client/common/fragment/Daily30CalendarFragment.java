package com.velnovel.android.da.client.common.fragment;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.PlanSetupAction;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.da.common.util.IntervalDates;

import java.util.Calendar;

/**
 * Calendar of a plan that renews every 30 days: the day its current cycle started.
 */
public final class Daily30CalendarFragment extends PlanSetupFragment {

    private static final int INTERVAL_COUNT = 30;

    private View startRow;

    public static Daily30CalendarFragment newInstance(PlanModeTypeEnum planModeType) {
        Daily30CalendarFragment fragment = new Daily30CalendarFragment();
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
                    pickStart();
                }
            }
        });
    }

    @Override
    protected void bindViews() {
        IPlanConfig plan = getPlanConfig();
        setDescription(startRow, plan.getStartDate() != null ? formatDate(plan.getStartDate()) : "");
    }

    private void pickStart() {
        Calendar start = Calendar.getInstance();
        IPlanConfig plan = getPlanConfig();
        if (plan.getStartDate() != null) {
            start.setTime(plan.getStartDate());
        }

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                applyStart(year, month, dayOfMonth);
            }
        }, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        // The current cycle cannot start in the future
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dialog.show();
    }

    private void applyStart(int year, int month, int dayOfMonth) {
        Calendar start = Calendar.getInstance();
        start.set(year, month, dayOfMonth);
        IntervalDates.truncateToDay(start);

        IPlanConfig plan = getPlanConfig();
        plan.setStartDate(start.getTime());
        plan.setIsRecurring(true);
        plan.setIntervalType(IntervalTypeEnum.Daily);
        plan.setIntervalCount(INTERVAL_COUNT);

        updateViews();
        listener.onManualStepCompleted(PlanSetupAction.Recurrence, planModeType);
    }
}

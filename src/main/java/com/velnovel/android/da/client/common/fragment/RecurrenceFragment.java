package com.velnovel.android.da.client.common.fragment;

import android.support.v7.widget.AppCompatRadioButton;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.CalendarPeriod;
import com.velnovel.android.da.client.common.data.PlanSetupAction;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

import java.util.EnumMap;
import java.util.Map;

/**
 * Step 2 of a plan: its cycle. The user picks a kind of cycle (daily, weekly, monthly, every 30
 * days or prepaid dates), or asks for the carrier's plan; the host then shows the calendar that
 * fits the choice, and the calendar sets the start of the cycle. A summary row says when the plan
 * renews; tapping it opens the choices again.
 */
public final class RecurrenceFragment extends PlanSetupFragment {

    /**
     * Which of the dates of a prepaid plan is being picked.
     */
    public enum DateSelectionState {
        SelectStartDate, SelectEndDate, BothSelected
    }

    /**
     * Length of the 30-day cycle.
     */
    private static final int DAILY30_INTERVAL_COUNT = 30;

    /**
     * The row holding the cycle choices. The host shows it directly when a setup flow starts.
     */
    public View contentView;

    /**
     * Set when the user entered the cycle by hand (or it came from the carrier) rather than it
     * being left as it was.
     */
    public boolean manualEntry;

    /**
     * Set by the host while a single-plan setup flow is running.
     */
    public boolean setupFlowActive;

    /**
     * The prepaid date being picked; the prepaid calendar follows it.
     */
    public DateSelectionState selection;

    /**
     * The chosen kind of cycle, or null when none is chosen.
     */
    private CalendarPeriod period;

    /**
     * Whether the choices are open.
     */
    private boolean editing;

    private boolean editingInitialized;

    private View summaryRow;

    private final Map<CalendarPeriod, View> periodRows = new EnumMap<CalendarPeriod, View>(CalendarPeriod.class);

    public static RecurrenceFragment newInstance(PlanModeTypeEnum planModeType) {
        RecurrenceFragment fragment = new RecurrenceFragment();
        fragment.setArguments(createArguments(planModeType));
        return fragment;
    }

    @Override
    protected void createViews() {
        addHeaderRow(container, R.string.PlanConfigScreen_Billing_Cycle);

        summaryRow = addRow(container, R.layout.row_text, "");
        summaryRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isInputLocked()) {
                    editing = true;
                    updateViews();
                    listener.onEditStep(PlanSetupAction.Recurrence, planModeType);
                }
            }
        });

        LinearLayout choices = new LinearLayout(getActivity());
        choices.setOrientation(LinearLayout.VERTICAL);
        container.addView(choices);
        contentView = choices;

        addPeriodRow(choices, CalendarPeriod.Daily, getString(R.string.OnBoarding_Selector_Daily));
        addPeriodRow(choices, CalendarPeriod.Weekly, getString(R.string.OnBoarding_Selector_Weekly));
        addPeriodRow(choices, CalendarPeriod.Monthly, getString(R.string.OnBoarding_Selector_Monthly));
        addPeriodRow(choices, CalendarPeriod.Daily30,
                String.format(getString(R.string.Days_format), String.valueOf(DAILY30_INTERVAL_COUNT)));
        addPeriodRow(choices, CalendarPeriod.PrePaid, getString(R.string.PlanConfigScreen_Type_Title_PrePaid));

        // The carrier's own plan instead of a cycle entered by hand
        View carrierRow = addRow(choices, R.layout.row_text, getString(R.string.DataBuffer_PhoneVerification_SelectCarrier));
        carrierRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isInputLocked()) {
                    listener.onCarrierPlanRequested(planModeType);
                }
            }
        });
    }

    private void addPeriodRow(LinearLayout parent, final CalendarPeriod rowPeriod, String title) {
        View row = addRow(parent, R.layout.row_radio, title);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isInputLocked()) {
                    selectPeriod(rowPeriod);
                }
            }
        });
        periodRows.put(rowPeriod, row);
    }

    /**
     * Sets the plan's kind of cycle and lets the host show the matching calendar, where the start
     * of the cycle is picked.
     */
    private void selectPeriod(CalendarPeriod newPeriod) {
        period = newPeriod;
        applyPeriod(getPlanConfig(), newPeriod);
        updateViews();
        listener.onCalendarPeriodSelected(planModeType, newPeriod);
    }

    private static void applyPeriod(IPlanConfig plan, CalendarPeriod newPeriod) {
        switch (newPeriod) {
            case Daily:
                plan.setIsRecurring(true);
                plan.setIntervalType(IntervalTypeEnum.Daily);
                plan.setIntervalCount(1);
                break;
            case Weekly:
                plan.setIsRecurring(true);
                plan.setIntervalType(IntervalTypeEnum.Weekly);
                plan.setIntervalCount(1);
                break;
            case Daily30:
                plan.setIsRecurring(true);
                plan.setIntervalType(IntervalTypeEnum.Daily);
                plan.setIntervalCount(DAILY30_INTERVAL_COUNT);
                break;
            case PrePaid:
                // A prepaid plan runs for a number of days from its start, once
                plan.setIsRecurring(false);
                plan.setIntervalType(IntervalTypeEnum.Daily);
                if (plan.getIntervalCount() < 1) {
                    plan.setIntervalCount(DAILY30_INTERVAL_COUNT);
                }
                break;
            case Monthly:
            default:
                plan.setIsRecurring(true);
                plan.setIntervalType(IntervalTypeEnum.Monthly);
                plan.setIntervalCount(1);
                break;
        }
    }

    @Override
    protected void bindViews() {
        IPlanConfig plan = getPlanConfig();

        if (!editingInitialized) {
            editingInitialized = true;
            editing = !plan.getIsConfigured();
        }

        if (period == null && plan.getIsConfigured()) {
            period = periodOf(plan);
        }

        // The summary says when the plan renews, once there is something to say
        String renewal = period != null ? describeRenewal(plan) : "";
        ((TextView) summaryRow.findViewById(R.id.title)).setText(renewal);
        summaryRow.setVisibility(renewal.length() > 0 ? View.VISIBLE : View.GONE);

        contentView.setVisibility(editing || setupFlowActive ? View.VISIBLE : View.GONE);

        for (Map.Entry<CalendarPeriod, View> entry : periodRows.entrySet()) {
            ((AppCompatRadioButton) entry.getValue().findViewById(R.id.radio)).setChecked(entry.getKey() == period);
        }
    }

    /**
     * Gets the step ready to be shown: the choice follows the plan and the choices open. A shared
     * plan's cycle is the group's and cannot be chosen, so the step is complete as it is.
     *
     * @return true when nothing needs choosing and the next step can follow
     */
    public boolean prepareRecurrence(PlanModeTypeEnum planModeType) {
        if (listener == null) {
            return false;
        }

        IPlanConfig plan = listener.getPlanConfig(planModeType);

        if (plan.getStartDate() != null && (plan.getIsConfigured() || manualEntry)) {
            period = periodOf(plan);
        }

        if (plan.getIsShared()) {
            editing = false;
            editingInitialized = true;
            return true;
        }

        editing = true;
        editingInitialized = true;
        return false;
    }

    /**
     * Takes over the cycle the plan already has (from the carrier or the shared group); the
     * choices close.
     */
    public void applyPlanMode(PlanModeTypeEnum planModeType) {
        if (listener != null) {
            period = periodOf(listener.getPlanConfig(planModeType));
        }
        editing = false;
        editingInitialized = true;
    }

    /**
     * Starts a plan with dates of the user's own: the prepaid kind, whose calendar the host shows.
     */
    public void beginCustomPlan(PlanModeTypeEnum planModeType) {
        manualEntry = true;
        editing = true;
        editingInitialized = true;

        if (period != CalendarPeriod.PrePaid && listener != null) {
            period = CalendarPeriod.PrePaid;
            applyPeriod(listener.getPlanConfig(planModeType), CalendarPeriod.PrePaid);
            listener.onCalendarPeriodSelected(planModeType, CalendarPeriod.PrePaid);
        }

        updateViews();
    }

    public void setSelectionState(DateSelectionState state) {
        selection = state;
    }

    /**
     * Back to no choice made.
     */
    public void reset() {
        period = null;
        selection = null;
        editing = true;
        editingInitialized = true;
        updateViews();
    }
}

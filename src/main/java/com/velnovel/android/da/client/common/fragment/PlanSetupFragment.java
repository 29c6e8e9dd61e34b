package com.velnovel.android.da.client.common.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.CalendarPeriod;
import com.velnovel.android.da.client.common.fragments.BaseFragment;
import com.velnovel.android.da.client.common.interfaces.OnBoardingListener;
import com.velnovel.android.da.client.common.utils.RowViewFactory;
import com.velnovel.android.da.client.common.utils.ViewHelper;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.da.common.util.BinaryUnitType;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Base of the on-boarding step fragments. Each works on the plan of one plan mode, which the host
 * (an {@link OnBoardingListener}) owns; the fragment reads it through the host every time, so a
 * plan swapped by the host (individual or shared) is picked up. Views are rows built from the
 * shared row layouts inside a vertical container.
 */
public abstract class PlanSetupFragment extends BaseFragment {

    protected static final String ARG_PLAN_MODE_TYPE = "ARG_PLAN_MODE_TYPE";

    protected PlanModeTypeEnum planModeType = PlanModeTypeEnum.Mobile;

    protected OnBoardingListener listener;

    protected LayoutInflater inflater;

    /**
     * The vertical container the rows are added to.
     */
    protected LinearLayout container;

    protected static Bundle createArguments(PlanModeTypeEnum planModeType) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_PLAN_MODE_TYPE, planModeType);
        return args;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (OnBoardingListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnBoardingListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_PLAN_MODE_TYPE)) {
            planModeType = (PlanModeTypeEnum) args.getParcelable(ARG_PLAN_MODE_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.linear_layout_vertical, parent, false);
        container = (LinearLayout) rootView.findViewById(R.id.root);
        createViews();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateViews();
    }

    /**
     * Builds the rows of this step into {@link #container}.
     */
    protected abstract void createViews();

    /**
     * Shows the current plan state in the rows.
     */
    protected abstract void bindViews();

    /**
     * Brings the rows up to date with the plan. Does nothing before the views exist, so the host
     * may call it at any time.
     */
    public void updateViews() {
        if (getView() != null && listener != null && isAdded()) {
            bindViews();
        }
    }

    /**
     * Same as {@link #updateViews()}; the name the host uses for calendar and limit steps.
     */
    public void refresh() {
        updateViews();
    }

    /**
     * The plan this step edits, as the host holds it now.
     */
    protected IPlanConfig getPlanConfig() {
        return listener != null ? listener.getPlanConfig(planModeType) : null;
    }

    /**
     * Taps are ignored while the host is switching steps.
     */
    protected final boolean isInputLocked() {
        return listener == null || listener.isNavigationLocked();
    }

    // --------------------------------------------------------------------------------------------
    // Row helpers
    // --------------------------------------------------------------------------------------------

    protected final View addHeaderRow(ViewGroup parent, int titleRes) {
        View row = RowViewFactory.createHeaderRowFromResource(getActivity(), titleRes, inflater, parent);
        parent.addView(row);
        return row;
    }

    /**
     * Adds a row of the given row layout (row_text, row_radio, row_checkbox, row_alarm) with its
     * title set.
     */
    protected final View addRow(ViewGroup parent, int layoutRes, String title) {
        View row = inflater.inflate(layoutRes, parent, false);
        ((TextView) row.findViewById(R.id.title)).setText(title);
        parent.addView(row);
        return row;
    }

    /**
     * Shows text in a row's description line, or hides the line for empty text.
     */
    protected static void setDescription(View row, String description) {
        TextView descriptionView = (TextView) row.findViewById(R.id.description);
        if (description == null || description.length() == 0) {
            descriptionView.setVisibility(View.GONE);
        } else {
            descriptionView.setText(description);
            descriptionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A value row (row_alarm): a number field with MB and GB switches for its unit.
     */
    protected static final class AmountInput {

        final EditText editText;

        private final TextView megabyteSwitch;

        private final TextView gigabyteSwitch;

        private final int selectedColor;

        private BinaryUnitType unit = BinaryUnitType.Gibibyte;

        AmountInput(View row, int selectedColor) {
            this.selectedColor = selectedColor;
            editText = (EditText) row.findViewById(R.id.edit_text);
            megabyteSwitch = (TextView) row.findViewById(R.id.switch_text_one);
            gigabyteSwitch = (TextView) row.findViewById(R.id.switch_text_two);

            megabyteSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setUnit(BinaryUnitType.Mebibyte);
                }
            });
            gigabyteSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setUnit(BinaryUnitType.Gibibyte);
                }
            });

            setUnit(unit);
        }

        void setUnit(BinaryUnitType unit) {
            this.unit = unit;
            markSwitch(megabyteSwitch, unit == BinaryUnitType.Mebibyte);
            markSwitch(gigabyteSwitch, unit == BinaryUnitType.Gibibyte);
        }

        private void markSwitch(TextView unitSwitch, boolean selected) {
            unitSwitch.setSelected(selected);
            unitSwitch.setBackgroundColor(selected ? selectedColor : 0);
        }

        /**
         * Shows an amount in GB from one GB up, otherwise in MB. Zero leaves the field empty.
         */
        void setBytes(Context context, long bytes) {
            setUnit(bytes >= BinaryUnitType.Gibibyte.bytes ? BinaryUnitType.Gibibyte : BinaryUnitType.Mebibyte);
            editText.setText(bytes > 0 ? BinaryUnitType.formatWithUnit(context, bytes, unit, false) : "");
        }

        /**
         * The entered amount in bytes; 0 for an empty or unreadable field.
         */
        long getBytes() {
            String text = editText.getText().toString().trim();
            return text.length() == 0 ? 0L : BinaryUnitType.parseBytes(text, unit);
        }

        void setEnabled(boolean enabled) {
            editText.setEnabled(enabled);
            megabyteSwitch.setEnabled(enabled);
            gigabyteSwitch.setEnabled(enabled);
        }
    }

    // --------------------------------------------------------------------------------------------
    // Plan descriptions
    // --------------------------------------------------------------------------------------------

    /**
     * The calendar period a plan's recurrence corresponds to: non-recurring plans are prepaid,
     * daily plans of more than one day are the 30-day kind, and anything else is monthly.
     */
    public static CalendarPeriod periodOf(IPlanConfig plan) {
        if (!plan.getIsRecurring()) {
            return CalendarPeriod.PrePaid;
        }

        if (plan.getIntervalType() == IntervalTypeEnum.Daily) {
            return plan.getIntervalCount() > 1 ? CalendarPeriod.Daily30 : CalendarPeriod.Daily;
        }

        if (plan.getIntervalType() == IntervalTypeEnum.Weekly) {
            return CalendarPeriod.Weekly;
        }

        return CalendarPeriod.Monthly;
    }

    /**
     * One-line description of the plan: its limit and its kind of cycle, e.g. "2 GB monthly
     * mobile plan".
     */
    protected final String describePlan(IPlanConfig plan) {
        return describePlan(plan, plan.getUsageLimit());
    }

    /**
     * The same for the plan with another limit (-1 for unlimited).
     */
    protected final String describePlan(IPlanConfig plan, long usageLimit) {
        String limit = usageLimit < 0 ? getString(R.string.PlanConfigScreen_Unlimited_Data)
                : BinaryUnitType.formatBytes(getActivity(), usageLimit);
        boolean roaming = planModeType == PlanModeTypeEnum.Roaming;

        int format;
        switch (periodOf(plan)) {
            case Daily:
                format = roaming ? R.string.OnBoarding_Caption_PlanHeader_DescriptionRoamingDaily_SingleLine
                        : R.string.OnBoarding_Caption_PlanHeader_DescriptionMobileDaily_SingleLine;
                break;
            case Weekly:
                format = roaming ? R.string.OnBoarding_Caption_PlanHeader_DescriptionRoamingWeekly_SingleLine
                        : R.string.OnBoarding_Caption_PlanHeader_DescriptionMobileWeekly_SingleLine;
                break;
            case Daily30:
                return String.format(getString(roaming ? R.string.XDayRecurringRoaming_Format_SingleLine
                        : R.string.XDayRecurringMobile_Format_SingleLine), limit, String.valueOf(plan.getIntervalCount()));
            case PrePaid:
                format = roaming ? R.string.OnBoarding_Caption_PlanHeader_DescriptionRoamingPrepaid_SingleLine
                        : R.string.OnBoarding_Caption_PlanHeader_DescriptionMobilePrepaid_SingleLine;
                break;
            case Monthly:
            default:
                format = roaming ? R.string.OnBoarding_Caption_PlanHeader_DescriptionRoamingMonthly_SingleLine
                        : R.string.OnBoarding_Caption_PlanHeader_DescriptionMobileMonthly_SingleLine;
                break;
        }

        return String.format(getString(format), limit);
    }

    /**
     * When the plan renews, e.g. "Renews on the 5 of each month". Prepaid plans give their dates.
     */
    protected final String describeRenewal(IPlanConfig plan) {
        Date start = plan.getStartDate();
        if (start == null) {
            return "";
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);

        switch (periodOf(plan)) {
            case Daily:
                return String.format(getString(R.string.OnBoarding_Caption_DailyRenewal_Description),
                        DateFormat.getTimeInstance(DateFormat.SHORT).format(start));
            case Weekly:
                return String.format(getString(R.string.OnBoarding_Caption_Renewal_Description_Weekly),
                        ViewHelper.formatDayOfWeek(start));
            case Daily30:
                return String.format(getString(R.string.Days_format), String.valueOf(plan.getIntervalCount()));
            case PrePaid:
                return formatDate(start) + " - " + formatDate(getEndDate(plan));
            case Monthly:
            default:
                return String.format(getString(R.string.OnBoarding_Caption_Renewal_Description),
                        ViewHelper.getOrdinalDay(getActivity(), calendar.get(Calendar.DAY_OF_MONTH)));
        }
    }

    /**
     * Last day of a prepaid plan: the start plus its length in days, less one day.
     */
    protected static Date getEndDate(IPlanConfig plan) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(plan.getStartDate());
        calendar.add(Calendar.DAY_OF_YEAR, Math.max(1, plan.getIntervalCount()) - 1);
        return calendar.getTime();
    }

    protected static String formatDate(Date date) {
        return ViewHelper.formatShortDate(date);
    }
}

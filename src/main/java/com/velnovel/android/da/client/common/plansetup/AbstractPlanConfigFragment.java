/*
 * Drives a plan configuration screen built on BaseSetPlanFragment. It covers the plan type
 * (recurring or prepaid), the billing cycle (monthly, weekly, daily or a custom day count), the
 * custom duration field, and the voice and text limit rows with their unlimited checkboxes, which
 * a usage-type radio group shows one panel at a time. Subclasses call the init and setup methods
 * to create the rows, then bindConfig to copy a PlanConfig into them. Each setter takes an animate
 * flag: false only mirrors the model into the views, while true marks a user change and also
 * writes to planStateController's planConfig, which is the shared model. Menu, checkbox, radio and
 * click callbacks route back into these setters by group id or view tag.
 */
package com.velnovel.android.da.client.common.plansetup;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.adapter.SimpleTextWatcher;
import com.velnovel.android.da.client.common.controller.PlanStateController;
import com.velnovel.android.da.client.common.dialog.WeekdayPickerDialogFragment;
import com.velnovel.android.da.client.common.utils.ViewHelper;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Abstract base class for often-shared behaviour between screens that configure plans.
 */
public abstract class AbstractPlanConfigFragment extends BaseSetPlanFragment implements PopupMenu.OnMenuItemClickListener,
                                                                                        View.OnClickListener,
                                                                                        CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener,
                                                                                        WeekdayPickerDialogFragment.OnWeekdaySetListener,
                                                                                        DatePickerDialog.OnDateSetListener,
                                                                                        TimePickerDialog.OnTimeSetListener {
    // ------------------------------------------------------------------------
    // Widgets
    // ------------------------------------------------------------------------

    // Cycle configuration rows
    protected BaseSetPlanFragment.DropdownRow      planTypeRow, billingCycleRow;
    /**
     * Day-count field shown only for the custom cycle (3); every edit goes through
     * cycleDurationWatcher into syncIntervalCount.
     */
    protected BaseSetPlanFragment.EditUnitRow      cycleDurationRow;

    /**
     * Limit rows are hidden while the matching unlimited flag is set; their text is parsed into
     * the model on every edit.
     */
    private BaseSetPlanFragment.EditUnitRow        voiceLimitRow, textLimitRow;
    private BaseSetPlanFragment.CheckBoxRow        voiceUnlimitedRow, textUnlimitedRow;
    /**
     * Its checked button id decides which one of the data, voice and text panels is visible.
     */
    private RadioGroup            usageTypeGroup;
    /**
     * selectedUsageView is the panel currently shown; it stays null until setUsageType first runs.
     */
    private View dataUsageView, voiceUsageView, textUsageView, selectedUsageView;

    // ------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------

    /**
     * Used to populate plan type dropdown.
     */
    protected SparseArray<String>             planTypeLabels     = new SparseArray<>();

    /**
     * Used to populate billing cycle type dropdown.
     */
    protected SparseArray<String>             billingCycleLabels = new SparseArray<>();

    // Whether voice and text usage are unlimited.
    private boolean                    voiceUnlimited, textUnlimited;

    // Watches the custom cycle duration field.
    private TextWatcher         cycleDurationWatcher;

    // Preset hour for the start time picker; negative if unset.
    public int                  startHour          = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                final ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    // ------------------------------------------------------------------------
    // Date logic
    // ------------------------------------------------------------------------

    @Override
    protected final void updateCycleDateText(Date start, boolean animate) {
        // The base class fills the date text; for the custom cycle this also fills the day-count
        // field. Its setText fires cycleDurationWatcher once setupCycleStartRow has attached it,
        // so syncIntervalCount runs as well.
        super.updateCycleDateText(start, animate);

        // Populate the daily custom interval if there is a live one
        if (cycleType == 3) {
            EditText intervalView = cycleDurationRow.editText;
            PlanStateController state = planStateController;
            int interval = state.planConfig.getIntervalCount();

            // The interval is shown only when both dailyCountSet and dailyIntervalActive are true;
            // for example, a count of 10 with both set shows "10", and otherwise the field is
            // emptied.
            String text = String.valueOf(state.dailyCountSet && state.dailyIntervalActive
                        ? String.valueOf(interval) : "");
            intervalView.setText(text);
        }
    }

    // ------------------------------------------------------------------------
    // Cycle configuration
    // ------------------------------------------------------------------------

    protected void setPlanType(int planType, boolean animate) {
        // A user reselecting the current mode is a no-op, but a non-animated call always
        // re-applies, so binding can force the views even when planMode already matches.
        if (planType == planMode && animate) {
            return;
        }

        switch (planType) {
        // Recurring shows the billing cycle row, hides the end date (clearing its text only on
        // user changes) and re-applies the current cycleType, so the custom duration row comes
        // back if that cycle was set.
        case 0: // recurring
            setViewVisibleAnimated(billingCycleRow.container, true, animate);
            setViewVisibleAnimated(endDateRow.container, false, animate);
            if (animate) {
                endDateRow.dropdown.setText("");
            }
            setBillingCycle(cycleType, animate);
            break;
        // Prepaid hides both cycle rows and resets the cycle to monthly; on a user change that
        // call writes a Monthly interval first, which the Daily default below then overrides, so
        // this order matters.
        case 1: // prepaid
            setViewVisibleAnimated(billingCycleRow.container, false, animate);
            setViewVisibleAnimated(cycleDurationRow.container, false, animate);

            setViewVisibleAnimated(endDateRow.container, true, animate);
            setBillingCycle(0, animate);
            break;
        // Unknown types leave planMode, the model and the dropdown label untouched.
        default:
            return;
        }

        // For user-initiated changes, update the model as well
        planMode = planType;
        // Model defaults are applied only on user changes: recurring resets the start date and
        // takes Monthly, while prepaid takes Daily, a zero usage adjustment and a cleared
        // expirationDateSet flag, before updateDisplayState refreshes derived state.
        if (animate) {
            PlanStateController state = planStateController;

            boolean recurring = (planMode == 0);
            state.planConfig.setIsRecurring(recurring);
            if (recurring) {
                // Defaults for recurring plans
                state.resetStartDateForInterval();
                state.setInterval(IntervalTypeEnum.Monthly, -1);
            } else {
                // Defaults for prepaid
                state.setInterval(IntervalTypeEnum.Daily, -1);
                state.planConfig.setUsageLimitAdjustment(0);
                state.expirationDateSet = false;
            }
            state.updateDisplayState();
        }

        // Runs in both modes; the label lookup needs initPlanTypeSpinner to have filled
        // planTypeLabels first.
        updateCycleDateText(planStateController.getCycleStartDate(false), false);
        planTypeRow.dropdown.setText(planTypeLabels.get(planType));
    }

    /**
     * Cycle ids are 0 monthly, 1 weekly, 2 daily and 3 custom, matching the billingCycleLabels
     * keys and therefore the menu item ids.
     */
    private void setBillingCycle(int cycle, boolean animate) {
        // As in setPlanType, only a repeated user selection is skipped, so bindConfig can always
        // re-apply.
        if (cycleType == cycle && animate) {
            return; // Already selected.
        }

        // Show optional custom day count field if appropriate
        boolean customInterval = false;
        // Daily titles the start row as a start time, and every other cycle titles it as a start
        // date; only custom shows the day-count row.
        switch (cycle) {
        case 2: // daily
            startDateRow.titleView.setText(getString(R.string.PlanConfigScreen_Plan_Start_Time));
            break;
        case 3: // custom
            customInterval = true;
            startDateRow.titleView.setText(getString(R.string.PlanConfigScreen_Plan_Start));
            break;
        default:
            startDateRow.titleView.setText(getString(R.string.PlanConfigScreen_Plan_Start));
        }
        setViewVisibleAnimated(cycleDurationRow.container, customInterval, animate);

        // cycleType is stored before the model update so that updateCycleDateText, which checks
        // cycleType == 3, sees the new cycle.
        cycleType = cycle;
        billingCycleRow.dropdown.setText(billingCycleLabels.get(cycle));

        // User changes write the interval: Monthly or Weekly with count -1, Daily with count 1,
        // or, for custom, Daily with the day count parsed from the field.
        if (animate) {
            // After the switch, the start date text is refreshed, passing true to
            // getCycleStartDate only for the custom cycle.
            switch (cycle) {
            case 0:
                planStateController.setInterval(IntervalTypeEnum.Monthly, -1);
                break;
            case 1:
                planStateController.setInterval(IntervalTypeEnum.Weekly, -1);
                break;
            case 2:
                planStateController.setInterval(IntervalTypeEnum.Daily, 1);
                break;
            case 3:
                PlanStateController state = planStateController;
                state.setInterval(IntervalTypeEnum.Daily, PlanStateController.parseIntervalDays(cycleDurationRow.editText.getText().toString()));
                break;
            // An unknown id still has cycleType and the label set above, but it skips the model
            // write and the date refresh.
            default:
                return;
            }

            // Refresh the start date for the new billing cycle
            updateCycleDateText(planStateController.getCycleStartDate(
                        cycle == 3), false);
        }
    }

    // ------------------------------------------------------------------------
    // General settings
    // ------------------------------------------------------------------------

    private void setUsageType(int type, boolean animate) {
        // Maps a radio button id to its panel; any other id returns without changing the visible
        // panel.
        View usageView = null;
        switch (type) {
            case R.id.btn_data:
                usageView = dataUsageView;
                break;
            case R.id.btn_voice:
                usageView = voiceUsageView;
                break;
            case R.id.btn_text:
                usageView = textUsageView;
                break;
            default:
                return;
        }

        // Only on an actual change are all three panels hidden and the chosen one shown, so
        // exactly one stays visible; the keyboard is hidden only for user taps.
        if (selectedUsageView == null || usageView != selectedUsageView) {
            dataUsageView.setVisibility(View.GONE);
            voiceUsageView.setVisibility(View.GONE);
            textUsageView.setVisibility(View.GONE);
            usageView.setVisibility(View.VISIBLE);
            selectedUsageView = usageView;
            if (animate)
                ViewHelper.hideKeyboard(context);
        }
    }

    /**
     * Called from cycleDurationWatcher on each edit of the custom day-count field.
     */
    protected final void syncIntervalCount() {
        PlanStateController state = planStateController;

        // Avoid thrashing model and UI, so we only propagate the value if it's useable.
        int interval = PlanStateController.parseIntervalDays(cycleDurationRow.editText.getText().toString());
        // A non-negative parse result is stored as intervalCount and marks the interval active; a
        // negative one only marks it inactive and keeps the last stored count.
        if (interval >= 0) {
            state.planConfig.setIntervalCount(interval);
            state.dailyIntervalActive = true;
        }
        else {
            state.dailyIntervalActive = false;
        }
        state.updateDisplayState();

        // Leave an empty field alone so the user can keep typing
        if (!cycleDurationRow.editText.getText().toString().isEmpty()) {
            // Reset text to the value the model accepted
            cycleDurationRow.editText.removeTextChangedListener(cycleDurationWatcher);
            // The watcher is detached around this setText, so the rewrite does not re-enter
            // syncIntervalCount; if the parse failed, the field snaps back to the previous stored
            // count.
            String validText = String.valueOf(planStateController.planConfig.getIntervalCount());
            cycleDurationRow.editText.setText(validText);
            // setText resets the selection, so the cursor is moved back to the end to let typing
            // continue.
            cycleDurationRow.editText.setSelection(validText.length()); // Put cursor at end
            cycleDurationRow.editText.addTextChangedListener(cycleDurationWatcher);
        }
    }

    /**
     * Runs on every voice field edit, and when unlimited is unchecked, so the typed value replaces
     * the -1 unlimited marker in the model.
     */
    private void applyVoiceLimit() {
        PlanStateController state = planStateController;
        String limit = voiceLimitRow.editText.getText().toString();
        state.planConfig.setVoiceLimit(PlanStateController.parseIntOrZero(limit));
    }

    /**
     * -1 is the unlimited marker, the same value bindConfig tests for.
     */
    private void setVoiceUnlimited(boolean unlimited, boolean animate) {
        voiceUnlimited = unlimited;
        setViewVisibleAnimated(voiceLimitRow.container, !voiceUnlimited, animate);
        // During binding, setChecked fires onCheckedChanged when the state flips, which re-enters
        // here with animate true and writes the model.
        if (!animate) {
            voiceUnlimitedRow.checkBox.setChecked(voiceUnlimited);
        }

        // On user changes, checking writes -1 and hides the keyboard, and unchecking restores
        // whatever number is in the field.
        if (animate) {
            if (voiceUnlimited) {
                planStateController.planConfig.setVoiceLimit(-1);
                ViewHelper.hideKeyboard(context);
            }
            else {
                applyVoiceLimit();
            }
        }
    }

    /**
     * Text counterpart of applyVoiceLimit, run on every edit of the text field and when text
     * unlimited is unchecked.
     */
    private void applyTextLimit() {
        PlanStateController state = planStateController;
        String limit = textLimitRow.editText.getText().toString();
        state.planConfig.setTextLimit(PlanStateController.parseIntOrZero(limit));
    }

    /**
     * Same flow as setVoiceUnlimited, using -1 as the unlimited marker for texts.
     */
    private void setTextUnlimited(boolean unlimited, boolean animate) {
        textUnlimited = unlimited;
        setViewVisibleAnimated(textLimitRow.container, !textUnlimited, animate);
        if (!animate) {
            textUnlimitedRow.checkBox.setChecked(textUnlimited);
        }

        if (animate) {
            if (textUnlimited) {
                planStateController.planConfig.setTextLimit(-1);
                ViewHelper.hideKeyboard(context);
            }
            else {
                applyTextLimit();
            }
        }
    }

    // ------------------------------------------------------------------------
    // Configuration
    // ------------------------------------------------------------------------

    /**
     * Binds the given plan config to the views.
     */
    protected void bindConfig(PlanConfig config) {

        // A recurring interval maps to a cycle: Monthly to 0, Weekly to 1, Daily with count 1 to
        // 2, and any other daily count (for example 14 days) to custom 3. setPlanType(0) then
        // re-applies that cycle.
        if (config.getIsRecurring()) {
            switch (config.getIntervalType()) {
            case Monthly:
                setBillingCycle(0, false);
                break;
            case Weekly:
                setBillingCycle(1, false);
                break;
            case Daily:
                switch (config.getIntervalCount()) {
                case 1:
                    setBillingCycle(2, false);
                    break;
                default:
                    setBillingCycle(3, false);
                    config.getIntervalCount();
                }
                break;
            }
            setPlanType(0, false);
        } else {
            // Prepaid forces the cycle back to monthly before setPlanType(1) hides the cycle rows,
            // then fills the end date from the controller.
            setBillingCycle(0, false);
            setPlanType(1, false);
            updateEndDateText(planStateController.getCycleEndDate(), false);
        }

        // Start day fields
        updateCycleDateText(planStateController.getCycleStartDate(false), true);

        // Usage limits
        setUnlimitedData(config.getUsageLimit() == -1L, false);
        // unlimited is the inherited flag read after setUnlimitedData; -1L marks unlimited data,
        // so a limit is filled in only otherwise.
        if (!unlimited) {
            setDataLimit(config.getUsageLimit());
        }
        setUsedThisCycle(planStateController.getUsedThisCycle());
        // The start date text is refreshed again, without animation, after the usage rows are set
        // up.
        updateCycleDateText(planStateController.getCycleStartDate(false), false);

        // The data panel is the one shown first after binding.
        setUsageType(R.id.btn_data, false);

        // Only positive limits are written to the field: 250 shows "250", while 0 or a negative
        // other than -1 leaves it empty. The setText fires the field watcher, which writes the
        // parsed value back into the model.
        setVoiceUnlimited(config.getVoiceLimit() == -1, false);
        if (!voiceUnlimited) {
            long limit = config.getVoiceLimit();
            voiceLimitRow.editText.setText(limit > 0 ? String.valueOf(limit) : "");
        }

        setTextUnlimited(config.getTextLimit() == -1, false);
        if (!textUnlimited) {
            long limit = config.getTextLimit();
            textLimitRow.editText.setText(limit > 0 ? String.valueOf(limit) : "");
        }
    }

    // ------------------------------------------------------------------------
    // OnCreateView subroutines
    // ------------------------------------------------------------------------

    protected final void initUsageViews() {
        // Needs rootView to exist; this fragment becomes the radio listener that drives
        // setUsageType.
        usageTypeGroup = (RadioGroup)rootView.findViewById(R.id.usage_type_group);
        usageTypeGroup.setOnCheckedChangeListener(this);
        dataUsageView = rootView.findViewById(R.id.usage_type_data);
        voiceUsageView = rootView.findViewById(R.id.usage_type_voice);
        textUsageView = rootView.findViewById(R.id.usage_type_text);

        // A single four-character cap (at most 9999) is shared by both limit fields; setFilters
        // replaces each field's whole InputFilter array, so any filters installed on it earlier
        // are dropped.
        InputFilter filterLength4 = new InputFilter.LengthFilter(4);
        InputFilter[] filters = new InputFilter[1];
        filters[0] = filterLength4;

        // voice limit row
        voiceLimitRow = new EditUnitRow(R.id.row_voice_limit, R.string.PlanConfigScreen_Header_VoiceLimit,
                   context.getResources().getQuantityString(R.plurals.Summary_Usage_Voice_Quantity,100));
        ViewHelper.hideKeyboardOnDone(voiceLimitRow.editText);
        ViewHelper.setMaxLengthFilter(voiceLimitRow.editText);
        // Fires on every change, including programmatic setText during binding, so the model
        // tracks the field text.
        voiceLimitRow.editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                applyVoiceLimit();
            }
        });
        voiceLimitRow.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewHelper.hideKeyboardOnDone(voiceLimitRow.editText);
        ViewHelper.setMaxLengthFilter(voiceLimitRow.editText);

        // unlimited voice data row
        voiceUnlimitedRow = new CheckBoxRow(R.id.row_voice_unlimited, R.string.PlanConfigScreen_Unlimited_Voice);
        // The checkbox is tagged with its row id, which onCheckedChanged uses to route the change
        // to setVoiceUnlimited.
        setupCheckBox(this, voiceUnlimitedRow.id, voiceUnlimitedRow.checkBox);
        voiceLimitRow.editText.setFilters(filters);

        // text limit row
        textLimitRow = new EditUnitRow(R.id.row_text_limit, R.string.PlanConfigScreen_Header_TextLimit,
                   context.getResources().getQuantityString(R.plurals.Summary_Usage_Text_Quantity,100));
        ViewHelper.hideKeyboardOnDone(textLimitRow.editText);
        ViewHelper.setMaxLengthFilter(textLimitRow.editText);
        textLimitRow.editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                applyTextLimit();
            }
        });
        textLimitRow.editText.setInputType(InputType.TYPE_CLASS_NUMBER);

        // unlimited text data row
        textUnlimitedRow = new CheckBoxRow(R.id.row_text_unlimited, R.string.PlanConfigScreen_Unlimited_Text);
        setupCheckBox(this, textUnlimitedRow.id, textUnlimitedRow.checkBox);
        textLimitRow.editText.setFilters(filters);
    }

    /**
     * Initializes plan type dropdown.
     */
    protected final void initPlanTypeSpinner() {
        // Label keys 0 (recurring) and 1 (prepaid) become menu item ids, which onMenuItemClick
        // hands to setPlanType.
        planTypeRow = new DropdownRow(R.id.row_plan_type,
                    R.string.PlansAndAlarms_PlanType);

        // Populate plan type dropdown.
        planTypeLabels.put(0, getString(R.string.PlanConfigScreen_Type_Title_Recurring));
        planTypeLabels.put(1, getString(R.string.PlanConfigScreen_Type_Title_PrePaid));
        populateMenu(this, planTypeRow.id, planTypeRow.dropdown, planTypeLabels);
    }

    protected final void initBillingCycleSpinner() {
        billingCycleRow = new DropdownRow(R.id.row_billing_cycle,
                    R.string.PlanConfigScreen_Billing_Cycle);

        // Keys 0 to 3 are the cycle ids that setBillingCycle switches on.
        billingCycleLabels.put(0, getString(R.string.OnBoarding_Selector_Monthly));
        billingCycleLabels.put(1, getString(R.string.OnBoarding_Selector_Weekly));
        billingCycleLabels.put(2, getString(R.string.OnBoarding_Selector_Daily));
        billingCycleLabels.put(3, getString(R.string.Custom_Lowercase));
        populateMenu(this, billingCycleRow.id, billingCycleRow.dropdown, billingCycleLabels);
    }

    // ------------------------------------------------------------------------
    // UI initialization subroutines
    // ------------------------------------------------------------------------

    @Override
    protected final void setupCycleStartRow() {
        // The watcher is kept in a field so syncIntervalCount can detach it while it rewrites the
        // text.
        super.setupCycleStartRow();

        cycleDurationRow = new EditUnitRow(R.id.row_cycle_duration, R.string.PlanConfigScreen_Cycle_Duration,
                R.string.PlanConfigScreen_DurationInDaysPlaceholder);
        cycleDurationRow.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewHelper.hideKeyboardOnDone(cycleDurationRow.editText);
        ViewHelper.setMaxLengthFilter(cycleDurationRow.editText);
        cycleDurationWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                syncIntervalCount();
            }
        };
        cycleDurationRow.editText.addTextChangedListener(cycleDurationWatcher);

        endDateRow = new DropdownRow(R.id.row_cycle_end_date, R.string.PlanConfigScreen_Plan_End);
        // End date taps come to onClick, which matches the row_cycle_end_date tag.
        endDateRow.dropdown.setOnClickListener(this);
    }

    @Override
    protected final void populateMenu(final PopupMenu.OnMenuItemClickListener listener, final int id,
                final View v, SparseArray<String> labels) {
        // Each label becomes a menu item whose group is the row id and whose item id and order are
        // its key, which is how onMenuItemClick tells the rows apart.
        final PopupMenu menu = new PopupMenu(context, v);
        for (int i = 0; i < labels.size(); i++) {
           final int key = labels.keyAt(i);
           menu.getMenu().add(id, key, key, labels.valueAt(i));
        }
        menu.setOnMenuItemClickListener(listener);
        // This replaces any click listener already on the anchor view, so a tap shows the menu.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View notUsed) {
                menu.show();
            }
        });
    }

    @Override
    protected final void setupCheckBox(CompoundButton.OnCheckedChangeListener listener, int rowId, CheckBox box) {
        // The row id is stored as a boxed Integer, which onCheckedChanged casts back.
        box.setTag(rowId);
        box.setOnCheckedChangeListener(listener);
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        // Group ids are the row ids given in populateMenu; other groups are left to the base
        // class.
        int groupId = item.getGroupId();
        switch (groupId) {
        case R.id.row_plan_type:
            setPlanType(item.getItemId(), true);
            break;
        case R.id.row_billing_cycle:
            setBillingCycle(item.getItemId(), true);
            break;
        default:
            return super.onMenuItemClick(item);
        }
        return true;
    }

    // ------------------------------------------------------------------------
    // Listener impl
    // ------------------------------------------------------------------------

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Untagged buttons are ignored; unlimited data goes to the inherited setUnlimitedData, and
        // unknown tags fall through doing nothing.
        if (buttonView.getTag() == null) {
            return;
        }

        switch ((Integer) buttonView.getTag()) {
        case R.id.row_data_unlimited:
            setUnlimitedData(isChecked, true);
            break;
        case R.id.row_voice_unlimited:
            setVoiceUnlimited(isChecked, true);
            break;
        case R.id.row_text_unlimited:
            setTextUnlimited(isChecked, true);
            break;
        }
    }

    @Override
    public void onClick(View v) {
        // Tagged rows are handled here; untagged views, unmatched tags and start-date cases that
        // break all reach super.onClick.
        if (v.getTag() != null) {
            switch ((Integer)v.getTag()) {
            case R.id.row_cycle_start_date:
                switch (cycleType) {
                case 1: // weekly
                    Date startDate = planStateController.getCycleStartDate(false);
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    // Any weekday picker already showing under the same tag is dismissed, so two
                    // never stack.
                    WeekdayPickerDialogFragment previous = (WeekdayPickerDialogFragment) fm
                                .findFragmentByTag("week_picker");
                    if (previous != null) {
                        previous.dismiss();
                    }
                    WeekdayPickerDialogFragment newFragment = new WeekdayPickerDialogFragment();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(startDate);
                    // DAY_OF_WEEK runs from 1 (Sunday) to 7, so the picker gets 0 to 6; for
                    // example, Wednesday (4) becomes 3.
                    newFragment.selectedDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                    newFragment.listener = this;
                    pendingPickerTag = "week_picker";
                    newFragment.show(fm, "week_picker");
                    return;
                case 2: // daily
                    // A recurring daily cycle picks a time of day; otherwise a date picker is
                    // shown.
                    if (planMode == 0) {
                        // Time picker for the daily start time
                        Calendar c = Calendar.getInstance();
                        // A preset startHour wins for the hour, with the minute field cleared;
                        // otherwise the picker starts at the controller's cycle start.
                        if (startHour >= 0) {
                            c.set(Calendar.HOUR_OF_DAY, startHour);
                            c.clear(Calendar.MINUTE);
                        }
                        else {
                            c.setTime(planStateController.getCycleStartDate(false));
                        }
                        TimePickerDialog tpd = TimePickerDialog.newInstance(AbstractPlanConfigFragment.this,
                                    c.get(Calendar.HOUR_OF_DAY),
                                    c.get(Calendar.MINUTE),
                                    DateFormat.is24HourFormat(context));

                        // Every second of the day is selectable.
                        List<Timepoint> validPoints = new ArrayList<>();
                        // 24 × 60 × 60 = 86,400 timepoints are built and sorted, so every second
                        // of the day is selectable.
                        for (int h = 0; h < 24; h++) {
                            for (int m = 0; m < 60; m++) {
                                for (int s = 0; s < 60; s++) {
                                    validPoints.add(new Timepoint(h, m, s));
                                }
                            }
                        }
                        final Timepoint[] selectableTimes = validPoints.toArray(new Timepoint[validPoints.size()]);
                        Arrays.sort(selectableTimes);
                        tpd.setSelectableTimes(selectableTimes);

                        tpd.vibrate(false);
                        tpd.setOnTimeSetListener(AbstractPlanConfigFragment.this);

                        if (darkTheme) {
                            tpd.setThemeDark(true);
                        }

                        pendingPickerTag = "start_date";
                        tpd.show(getActivity().getFragmentManager(), "start_date");
                        break;
                    }
                    showDatePicker(planStateController.getCycleStartDate(false), null, "start_date");
                    break;
                default:
                    break;
                }
                break;
            // Opens a date picker at the current end date, passing the start date as the second
            // argument, and returns without the base handler.
            case R.id.row_cycle_end_date:
                showDatePicker(planStateController.getCycleEndDate(),
                            planStateController.getCycleStartDate(true), "end_date");
                return;
            }
        }
        super.onClick(v);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only the usage type group is routed, to setUsageType as a user change.
        switch (group.getId()) {
        case R.id.usage_type_group:
            setUsageType(checkedId, true);
            break;
        }
    }
}

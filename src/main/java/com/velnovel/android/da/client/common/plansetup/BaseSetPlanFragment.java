/*
 * Base fragment for the plan setup screens. It builds the data limit, unlimited, cycle start and
 * used-this-cycle rows inside the inflated layout, shows unit menus and date, time, weekday and
 * day-of-month pickers, and writes each choice into the PlanStateController it gets from the host
 * activity. Subclasses give the layout id and must call the setup methods after the view exists,
 * because every row looks up its views in rootView. Edits reach the controller through text
 * watchers and menu, checkbox and click callbacks, each of which changes planConfig and then calls
 * updateDisplayState. planMode and cycleType decide how dates are shown and which picker opens,
 * and pendingPickerTag lets onDetach remove a picker that is still open.
 */
package com.velnovel.android.da.client.common.plansetup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.adapter.SimpleTextWatcher;
import com.velnovel.android.da.client.common.controller.PlanStateController;
import com.velnovel.android.da.client.common.data.Theme;
import com.velnovel.android.da.client.common.dialog.BaseDialogFragment;
import com.velnovel.android.da.client.common.dialog.DialogType;
import com.velnovel.android.da.client.common.dialog.WeekdayPickerDialogFragment;
import com.velnovel.android.da.client.common.utils.LocalizedDateFormats;
import com.velnovel.android.da.client.common.utils.ViewHeightAnimation;
import com.velnovel.android.da.client.common.utils.ViewHelper;
import com.velnovel.android.da.client.common.view.DisableableScrollView;
import com.velnovel.android.da.client.common.view.IcomoonIconButton;
import com.velnovel.android.da.common.util.BinaryUnitType;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

/**
 * Provides common UI interaction and rendering for plans.
 *
 * The hosting activity must implement {@link BaseSetPlanFragment.PlanSetupHost},
 * which provides the shared {@link PlanStateController}.
 */
public abstract class BaseSetPlanFragment extends Fragment implements
        PopupMenu.OnMenuItemClickListener, CompoundButton.OnCheckedChangeListener,
        View.OnClickListener, WeekdayPickerDialogFragment.OnWeekdaySetListener,
        DatePickerDialog.OnDateSetListener, com.wdullaer.materialdatetimepicker.date.c_2.a_2,
        com.wdullaer.materialdatetimepicker.date.c_2.b_2, TimePickerDialog.OnTimeSetListener {

    /**
     * Key under which createArguments stores the PlanConfig and getPlanConfig reads it back.
     */
    public static final String EXTRA_PLAN_CONFIG = "extra.plan.config";

    /**
     * Fragment tags for the two date pickers. onDateSet switches on the dialog tag to tell the
     * start date from the end date.
     */
    public static final String END_DATE_PICKER = "end_date";
    public static final String START_DATE_PICKER = "start_date";

    /**
     * Unit menu labels keyed by BinaryUnitType ordinal. A key becomes a menu item id in
     * populateMenu, and onMenuItemClick turns it back into a unit with values()[id]. It is filled
     * in setupDataLimitRow.
     */
    protected SparseArray<String> unitLabels = new SparseArray<>();

    /**
     * Both are set in onAttach from the hosting activity and cleared in onDetach, so they are only
     * usable while the fragment is attached.
     */
    protected PlanSetupHost setupHost;
    protected PlanStateController planStateController;

    public DisableableScrollView rootScroll;
    protected ViewGroup rootView;
    protected CheckBoxRow unlimitedRow;
    protected EditRow dataLimitRow;
    protected DropdownRow startDateRow;
    protected EditRow usedThisCycleRow;
    protected DropdownRow endDateRow;

    protected Context context;
    protected boolean darkTheme;

    /**
     * Local UI state that mirrors what was last applied. cycleType values 0 to 3 and planMode
     * values 0 and 1 are the cases handled in updateCycleDateText and onClick.
     */
    protected boolean unlimited;
    protected int cycleType;
    protected int planMode;
    /**
     * Default units before any value is loaded: used data is shown in Mebibyte and the data limit
     * in Gibibyte.
     */
    protected BinaryUnitType usedUnit = BinaryUnitType.Mebibyte;
    protected BinaryUnitType dataLimitUnit = BinaryUnitType.Gibibyte;

    // tag of a picker that is still shown, so it can be removed on detach
    protected String pendingPickerTag;
    /**
     * Set only when the start date comes from the full date picker. It tells updateCycleDateText
     * to clear the end date once, and is then reset.
     */
    protected boolean startDatePicked;

    /**
     * Time format used for cycleType 2 in updateCycleDateText.
     */
    private SimpleDateFormat dateFormat;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared format is cloned so this fragment has its own SimpleDateFormat instance. That
        // class is mutable and not thread-safe.
        dateFormat = (SimpleDateFormat) LocalizedDateFormats
                .getFormat("h:mm", Locale.getDefault()).clone();

        // context is already set here, because onAttach runs before onCreate. The stored theme
        // index is compared with Theme.Dark's ordinal to decide whether pickers use the dark
        // theme.
        final SharedPreferences preferences =
                context.getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE);
        darkTheme = preferences.getInt("ThemeIndex", 0) == Theme.Dark.ordinal();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        // rootView is kept because every PlanRow constructor calls findViewById on it, so rows can
        // only be created after this returns.
        rootView = (ViewGroup) inflater.inflate(getLayoutId(), container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout must contain R.id.root_scroll as a DisableableScrollView, or the cast fails.
        rootScroll = (DisableableScrollView) view.findViewById(R.id.root_scroll);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        this.context = context;

        // The host must implement PlanSetupHost. Otherwise attaching fails at once, instead of
        // failing later when the controller is first used.
        if (context instanceof PlanSetupHost) {
            setupHost = (PlanSetupHost) context;
            planStateController = ((PlanSetupHost) context).getPlanStateController();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IPlanSetup");
        }
    }

    @Override
    public void onDetach() {
        final Fragment frag;
        final android.app.Fragment picker;
        // if we have a pending picker when we detach, clear it out.
        if (pendingPickerTag != null && (frag = getFragmentManager().findFragmentByTag(pendingPickerTag)) != null) {
            // commitAllowingStateLoss is used because detach can happen after state has been
            // saved, and a plain commit would throw then.
            getFragmentManager().beginTransaction().remove(frag).commitAllowingStateLoss();
            pendingPickerTag = null;
        }
        // the date and time pickers of the picker library are framework dialogs
        if (pendingPickerTag != null && (picker = getActivity().getFragmentManager().findFragmentByTag(pendingPickerTag)) != null) {
            getActivity().getFragmentManager().beginTransaction().remove(picker).commitAllowingStateLoss();
            pendingPickerTag = null;
        }
        super.onDetach();

        // References to the host are dropped after super.onDetach, so nothing here keeps the
        // activity alive.
        context = null;
        setupHost = null;
        planStateController = null;
    }

    /**
     * Packs the configuration under EXTRA_PLAN_CONFIG, for subclasses to pass to setArguments when
     * creating an instance.
     */
    protected static Bundle createArguments(final PlanConfig configuration) {
        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_PLAN_CONFIG, configuration);
        return args;
    }

    /**
     * Returns null and logs an error when there are no arguments or the key is absent, so callers
     * must handle a null config.
     */
    protected final PlanConfig getPlanConfig() {
        final Bundle args = getArguments();
        final PlanConfig planConfig;
        if (args == null || !args.containsKey(EXTRA_PLAN_CONFIG)) {
            Logger.error("BaseSetPlanFragment", "EXTRA_PLAN_CONFIG expected");
            planConfig = null;
        } else {
            planConfig = args.getParcelable(EXTRA_PLAN_CONFIG);
        }
        return planConfig;
    }

    abstract int getLayoutId();

    /**
     * Wraps one row container found by id in rootView. Each row's layout must contain a R.id.title
     * TextView, which gets the given string resource.
     */
    protected class PlanRow {
        public TextView titleView;
        public int id;
        public ViewGroup container;

        public PlanRow(final int id, final int titleId) {
            this.id = id;
            container = (ViewGroup) rootView.findViewById(id);
            titleView = (TextView) container.findViewById(R.id.title);
            titleView.setText(titleId);
        }
    }

    protected final class EditUnitRow extends PlanRow {

        public EditText editText;
        public TextView unitText;

        /**
         * Passing -1 leaves the layout's unit text unchanged, because only a positive resource id
         * is applied.
         */
        public EditUnitRow(final int id, final int titleId) {
            this(id, titleId, -1);
        }

        public EditUnitRow(final int id, final int titleId,
                final int unitTitleId) {
            super(id, titleId);
            editText = (EditText) container.findViewById(R.id.edit_text);
            unitText = (TextView) container.findViewById(R.id.unit);
            // The row id is stored as the view tag so shared listeners can tell which row raised
            // an event.
            editText.setTag(id);

            if (unitTitleId > 0) {
                unitText.setText(unitTitleId);
            }
        }

        public EditUnitRow(final int id, final int titleId,
                final String unitText) {
            super(id, titleId);
            editText = (EditText) container.findViewById(R.id.edit_text);
            this.unitText = (TextView) container.findViewById(R.id.unit);
            editText.setTag(id);

            this.unitText.setText(unitText);
        }
    }

    protected final class EditRow extends PlanRow {

        public IcomoonIconButton dropdown;
        public EditText editText;

        /**
         * Both the field and its unit dropdown carry the row id as a tag. onClick reads the
         * dropdown's tag, and populateMenu uses the id as the menu group id.
         */
        public EditRow(final int id, final int titleId) {
            super(id, titleId);
            editText = (EditText) container.findViewById(R.id.edit_text);
            dropdown = (IcomoonIconButton) container.findViewById(R.id.dropdown);

            editText.setTag(id);
            dropdown.setTag(id);
        }
    }

    protected final class CheckBoxRow extends PlanRow {
        public CheckBox checkBox;

        /**
         * Unlike the other rows, the checkbox tag is not set here. setupCheckBox sets it, and
         * onCheckedChanged needs it.
         */
        public CheckBoxRow(final int id, final int titleId) {
            super(id, titleId);
            checkBox = (CheckBox) container.findViewById(R.id.checkbox);
        }
    }

    protected final class DropdownRow extends PlanRow {

        public IcomoonIconButton dropdown;

        /**
         * The dropdown is tagged with the row id so onClick can route by tag. The start date row
         * relies on this.
         */
        public DropdownRow(final int id, final int titleId) {
            super(id, titleId);

            dropdown = (IcomoonIconButton) container.findViewById(R.id.dropdown);
            dropdown.setTag(id);
        }
    }

    /**
     * Updates the cycle start date display and, when saving, the start date in the plan state controller.
     */
    protected void updateCycleDateText(final Date cycleDate, boolean isSave) {
        // Builds the start date text and, when isSave is true, stores the date. For planMode 0 the
        // text depends on cycleType: 0 puts the ordinal day into a month-renewal format string, 1
        // shows the weekday, 2 shows the time with dateFormat, and 3 shows a short date. Any other
        // cycleType gives empty text.
        final String cycleDateText;
        final String monthNum;
        final Calendar cycleCalendar = Calendar.getInstance();

        cycleCalendar.setTime(cycleDate);

        // In planMode 0 the controller is updated on every call, even when isSave is false,
        // because the daily flag depends only on cycleType.
        if (planMode == 0) {
            final String dayText;
            String dateText = "";
            boolean dailyCount = false;

            switch (cycleType) {
                case 0:
                    dateText = getString(R.string.PlanConfigScreen_Cycle_Renewal_Month);
                    dayText = String.valueOf(ViewHelper.getOrdinalDay(getActivity(), cycleCalendar.get(Calendar.DAY_OF_MONTH)));
                    break;
                case 1:
                    dateText = ViewHelper.formatDayOfWeek(cycleCalendar.getTime());
                    dayText = "";
                    break;
                case 2:
                    dateText = dateFormat.format(cycleCalendar.getTime());
                    dayText = "";
                    break;
                case 3:
                    dateText = ViewHelper.formatShortDate(cycleCalendar.getTime());
                    dayText = "";
                    dailyCount = true;
                    break;
                default:
                    dayText = "";
                    break;
            }
            // Only cycleType 3 counts as daily. Any other type forces the interval count back to 1
            // and switches off the daily interval, so a leftover daily setting cannot stay active.
            planStateController.dailyCountSet = dailyCount;

            if (dailyCount == false) {
                planStateController.planConfig.setIntervalCount(1);
                planStateController.dailyIntervalActive = false;
            }
            planStateController.updateDisplayState();
            // For cycleType 0, dayText is put into the localized month string. For the other types
            // dayText is empty and the formatted text is used as is.
            cycleDateText = String.format(dateText, dayText);
        } else {
            // Outside planMode 0 the start date is shown as a month abbreviation, then the day of
            // month and the year, for example abbreviation, 5, and the four-digit year.
            SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
            monthNum = monthFormat.format(cycleCalendar.getTime());
            cycleDateText = String.format("%s %d, %d", monthNum,
                    cycleCalendar.get(Calendar.DAY_OF_MONTH),
                    cycleCalendar.get(Calendar.YEAR));
        }

        startDateRow.dropdown.setText(cycleDateText);

        if (isSave) {
            planStateController.setStartDate(cycleDate);

            // a newly picked start date clears the end date
            if (planMode == 1 && startDatePicked) {
                endDateRow.dropdown.setText("");
                planStateController.applyDateSelection(cycleDate);
                startDatePicked = false;
            }
        }
    }


    /**
     * The end date is shown only in planMode 1, with the same month, day and year layout as the
     * start date. In other modes the row text is cleared. With isSave true the date goes to
     * applyDateSelection.
     */
    protected final void updateEndDateText(final Date cycleDate, boolean isSave) {
        final String endDateText;
        final Calendar cycleCalendar = Calendar.getInstance();
        cycleCalendar.setTime(cycleDate);

        if (planMode == 1) {
            SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
            final String monthNum = monthFormat.format(cycleCalendar.getTime());
            endDateText = String.format("%s %d, %d", monthNum,
                    cycleCalendar.get(Calendar.DAY_OF_MONTH),
                    cycleCalendar.get(Calendar.YEAR));
        } else {
            endDateText = "";
        }

        endDateRow.dropdown.setText(endDateText);

        if (isSave) {
            planStateController.applyDateSelection(cycleDate);
        }
    }

    /**
     * The dropdown label comes from unitLabels, so setupDataLimitRow must have filled them first,
     * or the label lookup returns null. Saving re-parses the typed amount in the new unit.
     */
    private void setDataLimitUnit(final BinaryUnitType unitType, final boolean isSave) {
        dataLimitUnit = unitType;
        dataLimitRow.dropdown.setText(unitLabels.get(unitType.ordinal()));
        if (isSave) {
            applyDataLimit();
        }
    }

    /**
     * Shows the given data limit in the data limit row.
     */
    protected final void setDataLimit(final long dataLimit) {
        // A zero limit and any unit other than Mebibyte are both shown in Gibibyte, so the data
        // limit row only ever shows MB or GB.
        BinaryUnitType unitType;
        if (dataLimit == 0) {
            unitType = BinaryUnitType.Gibibyte;
        } else {
            unitType = BinaryUnitType.unitFor(dataLimit);
            if (unitType != BinaryUnitType.Mebibyte) {
                unitType = BinaryUnitType.Gibibyte;
            }
        }

        setDataLimitUnit(unitType, false);
        // A limit of zero or less leaves the field empty instead of showing a number. Once
        // setupDataLimitRow has attached its watcher, this setText also runs applyDataLimit.
        dataLimitRow.editText.setText(dataLimit > 0 ? BinaryUnitType.formatWithUnit(null, dataLimit, unitType, false)
                : "");
    }

    /**
     * Re-parses the current text in dataLimitUnit on every keystroke or unit change. For example,
     * text 2 with Gibibyte stores whatever parseBytes returns for two gibibytes as the usage
     * limit.
     */
    protected final void applyDataLimit() {
        planStateController.planConfig.setUsageLimit(
                BinaryUnitType.parseBytes(dataLimitRow.editText.getText().toString(), dataLimitUnit));
        planStateController.updateDisplayState();
    }

    protected final void setUnlimitedData(final boolean unlimitedData, final boolean isSave) {
        unlimited = unlimitedData;

        // The limit row is hidden while unlimited is on. The change is animated only for user
        // changes (isSave), and applied at once when restoring state.
        setViewVisibleAnimated(dataLimitRow.container, !unlimited, isSave);

        // On restore, the checkbox is synced to the loaded value and the limit unit is reset to
        // Gibibyte.
        if (!isSave) {
            unlimitedRow.checkBox.setChecked(unlimited);
            setDataLimitUnit(BinaryUnitType.Gibibyte, false);
        }

        if (isSave) {
            if (unlimited) {
                // A usage limit of -1 records unlimited data. Turning unlimited off instead
                // re-applies the limit text still in the hidden row.
                planStateController.planConfig.setUsageLimit(-1L);
                planStateController.updateDisplayState();
                ViewHelper.hideKeyboard(this.context);
            } else {
                applyDataLimit();
            }
        }
    }

    /**
     * Opens the date picker with selectedDate, or today when it is null. minDate, when given,
     * stops earlier dates from being chosen, and the end date picker uses this with the start
     * date.
     */
    protected final void showDatePicker(final Date selectedDate, final Date minDate, final String tag) {
        // Initialize current calendar
        final Calendar calendar = Calendar.getInstance();
        if (selectedDate != null) {
            calendar.setTime(selectedDate);
        }

        // Create new DatePickerDialog and show it
        final DatePickerDialog dialog = DatePickerDialog
                .newInstance(this, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                );

        // Set callback listener
        dialog.setOnDateSetListener(this);

        if (minDate != null) {
            Calendar minCalendar = Calendar.getInstance();
            minCalendar.setTime(minDate);
            dialog.setMinDate(minCalendar);
        }

        // Apply theme if necessary
        if (darkTheme) {
            dialog.setThemeDark(true);
        }

        // save the tag so the picker can be removed on detach
        pendingPickerTag = tag;
        // The picker is shown through the activity's framework FragmentManager, which is where
        // onDetach looks for it on the second lookup.
        dialog.show(getActivity().getFragmentManager(), tag);
    }

    /**
     * Like setDataLimit, but with no special case for zero: any unit other than Mebibyte is shown
     * as Gibibyte. The setText then runs applyUsedAdjustment through the row's watcher.
     */
    protected final void setUsedThisCycle(final long usedThisCycle) {
        BinaryUnitType unitType = BinaryUnitType.unitFor(usedThisCycle);
        if (unitType != BinaryUnitType.Mebibyte) {
            unitType = BinaryUnitType.Gibibyte;
        }

        setUsedUnit(unitType, false);
        usedThisCycleRow.editText.setText(BinaryUnitType.formatWithUnit(null, usedThisCycle, unitType, false));
    }

    /**
     * Converts the used-this-cycle field into a usage adjustment relative to the measured
     * cycleUsage, and records whether the user really changed it (adjustDateOnSave).
     */
    protected final void applyUsedAdjustment() {
        if (TextUtils.isEmpty(usedThisCycleRow.editText.getText().toString())) {
            final PlanStateController controller = planStateController;
            // An empty field means no adjustment. The adjustment is reset to 0, and the display
            // unit and text are rebuilt from cycleUsage alone.
            controller.planConfig.setUsageLimitAdjustment(0L);
            controller.usageUnit = BinaryUnitType.unitFor(
                    controller.planConfig.getUsageLimitAdjustment() + controller.cycleUsage);
            controller.usageDisplay = BinaryUnitType.formatWithUnit(null,
                    controller.planConfig.getUsageLimitAdjustment() + controller.cycleUsage,
                    controller.usageUnit, false);
            controller.adjustDateOnSave = false;
            controller.updateDisplayState();
        } else {
            final PlanStateController controller = planStateController;
            final String usedText = usedThisCycleRow.editText.getText().toString();
            final BinaryUnitType unitType = usedUnit;
            String.format(Locale.ENGLISH, "setDataUsageLimitAdjustment(%s, %s)", usedText, unitType.name());
            // only a changed value or unit counts as a user adjustment
            if (unitType.equals(controller.usageUnit) && usedText.equals(controller.usageDisplay)) {
                controller.adjustDateOnSave = false;
            } else {
                // The stored adjustment is the typed amount minus cycleUsage, so adjustment plus
                // cycleUsage gives back the typed value. For example, parsed 3,000,000 bytes with
                // cycleUsage 1,000,000 stores 2,000,000.
                final long usedBytes = BinaryUnitType.parseBytes(usedText, unitType);
                controller.planConfig.setUsageLimitAdjustment(usedBytes - controller.cycleUsage);
                controller.usageDisplay = usedText;
                controller.usageUnit = unitType;
                controller.adjustDateOnSave = true;
            }
            controller.updateDisplayState();
        }
    }

    /**
     * Changing the unit with isSave true re-runs applyUsedAdjustment. A different unit no longer
     * matches usageUnit, so it counts as a user adjustment even if the digits stay the same.
     */
    private void setUsedUnit(final BinaryUnitType unitType, boolean isSave) {
        usedUnit = unitType;
        usedThisCycleRow.dropdown.setText(unitLabels.get(unitType.ordinal()));
        if (isSave) {
            applyUsedAdjustment();
        }
    }

    /**
     * Sets up the behavior for the data limit row.
     */
    protected final void setupDataLimitRow() {
        dataLimitRow = new EditRow(R.id.row_data_limit,
                R.string.PlanConfigScreen_Header_DataLimit);
        // The watcher writes the limit to the controller after every text change, so there is no
        // separate save step for this field.
        ViewHelper.hideKeyboardOnDone(dataLimitRow.editText);
        ViewHelper.setMaxLengthFilter(dataLimitRow.editText);
        dataLimitRow.editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                applyDataLimit();
            }
        });
        dataLimitRow.editText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // The labels are filled here, and setupUsedThisCycleRow reuses them. populateMenu copies
        // them into menu items when it is called, so this method must run before
        // setupUsedThisCycleRow, or that menu stays empty.
        unitLabels.put(BinaryUnitType.Gibibyte.ordinal(), getString(R.string.UnitOfMeasure_GB));
        unitLabels.put(BinaryUnitType.Mebibyte.ordinal(), getString(R.string.UnitOfMeasure_MB));

        populateMenu(this, dataLimitRow.id, dataLimitRow.dropdown, unitLabels);

        unlimitedRow = new CheckBoxRow(R.id.row_data_unlimited,
                R.string.PlanConfigScreen_Unlimited_Data
        );
        // The checkbox is tagged with the row id so onCheckedChanged can route it to
        // setUnlimitedData.
        setupCheckBox(this, unlimitedRow.id, unlimitedRow.checkBox);
    }


    /**
     * Sets up the behavior for the cycle start date row.
     */
    protected void setupCycleStartRow() {
        startDateRow = new DropdownRow(R.id.row_cycle_start_date,
                R.string.PlanConfigScreen_Plan_Start
        );

        // This makes onClick handle taps on the start date. It dispatches on the dropdown's tag
        // and on cycleType to choose the picker.
        startDateRow.dropdown.setOnClickListener(this);
    }

    /**
     * Sets up the behavior for the used this cycle row.
     */
    protected final void setupUsedThisCycleRow() {
        usedThisCycleRow = new EditRow(R.id.row_used_this_cycle,
                R.string.PlanConfigScreen_Data_Used
        );

        ViewHelper.hideKeyboardOnDone(usedThisCycleRow.editText);
        ViewHelper.setMaxLengthFilter(usedThisCycleRow.editText);

        usedThisCycleRow.editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                applyUsedAdjustment();
            }
        });

        // If the field loses focus while empty, it is refilled from the controller's used amount
        // instead of being left blank.
        usedThisCycleRow.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (TextUtils.isEmpty(usedThisCycleRow.editText.getText().toString())) {
                        refreshUsedThisCycle();
                    }
                }
            }
        });

        usedThisCycleRow.editText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // Shares unitLabels with the data limit menu. The group id differs, so onMenuItemClick can
        // tell the two menus apart.
        populateMenu(this, usedThisCycleRow.id, usedThisCycleRow.dropdown,
                unitLabels
        );
    }

    protected void setupOptionalInfoRow() {
        View optionalInfoButton = rootView.findViewById(R.id.optional_info);
        // The button has no tag, so onClick handles it in its id-based branch.
        optionalInfoButton.setOnClickListener(this);
    }

    /**
     * Builds a popup menu with one item per label: the group id is the row id, the item id and
     * order are the label key, and the title is the label. The anchor then opens it when tapped.
     */
    protected void populateMenu(
            final PopupMenu.OnMenuItemClickListener listener,
            final int id, final View anchor,
            final SparseArray<String> itemLabels) {
        final PopupMenu menu = new PopupMenu(
                context, anchor
        );

        for (int i = 0; i < itemLabels.size(); i++) {
            final int labelKey = itemLabels.keyAt(i);

            menu.getMenu().add(
                    id, labelKey, labelKey,
                    itemLabels.valueAt(i)
            );
        }

        menu.setOnMenuItemClickListener(listener);
        anchor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.show();
            }
        });
    }

    protected void setupCheckBox(
            final CompoundButton.OnCheckedChangeListener listener,
            final int id,
            final CheckBox checkbox
    ) {
        checkbox.setTag(id);
        checkbox.setOnCheckedChangeListener(listener);
    }

    /**
     * With shouldAnimate false the visibility is set at once. With it true, nothing happens if the
     * view is already in the target state, so repeated toggles do not restart the animation.
     */
    protected static void setViewVisibleAnimated(final View view, boolean visible, boolean shouldAnimate) {
        final int targetVisibility = visible ? View.VISIBLE : View.GONE;
        if (!shouldAnimate) {
            view.setVisibility(targetVisibility);
            return;
        } else if (view.getVisibility() == targetVisibility) {
            return;
        }

        ViewHeightAnimation animation;
        if (targetVisibility == View.VISIBLE) {
            // The view is measured with unspecified specs so its natural height is known before it
            // grows from a hidden state. When hiding, the last measured height is used as the
            // start height.
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            animation = new ViewHeightAnimation(view, 0);
        } else {
            animation = new ViewHeightAnimation(view, 1);
        }
        animation.startHeight = view.getMeasuredHeight();
        view.startAnimation(animation);
    }

    @Override
    public final void a(com.wdullaer.materialdatetimepicker.date.c_2 view, int day) {
        pendingPickerTag = null;
        String text =
                "You picked the following day: " + day;
        new StringBuilder().append(view.getTag()).
                append(" - ").
                append(text);
        final Calendar cal = Calendar.getInstance();
        IntervalDates.truncateToDay(cal);
        cal.set(Calendar.YEAR, 2013);
        cal.set(Calendar.MONTH, 11);
        cal.set(Calendar.DAY_OF_MONTH, day);

        updateCycleDateText(cal.getTime(), true);
    }

    @Override
    public final String b(int day) {
        return ViewHelper.getOrdinalDay(getActivity(), day);
    }

    @Override
    public final void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        pendingPickerTag = null;
        String text =
                "You picked the following date: " + dayOfMonth + "/" + (monthOfYear + 1) + "/" + year;
        new StringBuilder().append(view.getTag()).
                append(" - ").
                append(text);
        // The calendar is truncated to the day first, so only the picked year, month and day come
        // from the dialog. monthOfYear is zero-based, as Calendar expects.
        final Calendar cal = Calendar.getInstance();
        IntervalDates.truncateToDay(cal);
        cal.set(year, monthOfYear, dayOfMonth);

        switch (view.getTag()) {
            case START_DATE_PICKER:
                // startDatePicked must be set before updateCycleDateText runs, so that in planMode
                // 1 the saved start date clears the end date.
                startDatePicked = true;
                updateCycleDateText(cal.getTime(), true);
                break;
            case END_DATE_PICKER:
                updateEndDateText(cal.getTime(), true);
                break;
        }
    }

    @Override
    public final void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        pendingPickerTag = null;
        String text =
                "You picked the following time: " + hourOfDay + "h" + minute;

        new StringBuilder().append(text);
        // Only the hour and minute come from the dialog. For cycleType 2 the start text is
        // formatted with the h:mm pattern, so the fixed date part does not show.
        final Calendar cal = Calendar.getInstance();
        IntervalDates.truncateToDay(cal);
        cal.set(Calendar.YEAR, 2013);
        cal.set(Calendar.MONTH, 11);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);


        updateCycleDateText(cal.getTime(), true);
    }

    @Override
    public final void onWeekdaySet(int weekDay) {
        pendingPickerTag = null;
        final Calendar cal = Calendar.getInstance();
        IntervalDates.truncateToDay(cal);
        cal.set(Calendar.YEAR, 2013);
        cal.set(Calendar.MONTH, 11);
        // The weekday value is used as a day of month in a fixed month. For cycleType 1 the start
        // row then shows that date's weekday through formatDayOfWeek.
        cal.set(Calendar.DAY_OF_MONTH, weekDay);

        updateCycleDateText(cal.getTime(), true);

        String day = String.valueOf(weekDay);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean handled = true;

        // The group id is the row id given to populateMenu, and the item id is a BinaryUnitType
        // ordinal. For example, choosing the MB item in the data limit menu calls
        // setDataLimitUnit(Mebibyte, true).
        switch (item.getGroupId()) {
            case R.id.row_data_limit:
                setDataLimitUnit(BinaryUnitType.values()[item.getItemId()], true);
                break;
            case R.id.row_used_this_cycle:
                setUsedUnit(BinaryUnitType.values()[item.getItemId()], true);
                break;
            default:
                handled = false;
                break;
        }
        return handled;

    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (button.getTag() != null) {
            // Only the unlimited row is handled. A checkbox with any other tag is ignored.
            switch ((int) button.getTag()) {
                case R.id.row_data_unlimited:
                    setUnlimitedData(isChecked, true);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() != null) {
            switch ((int) v.getTag()) {
                case R.id.row_cycle_start_date:
                    // For a monthly cycle outside planMode 1, the day-of-month picker opens from
                    // the current start date, or today if there is none. In planMode 1 the case
                    // falls through to the full date picker used for cycleType 3. Cycle types 1
                    // and 2 open nothing here.
                    switch (cycleType) {
                        case 0:
                            if (planMode != 1) {
                                // day of month picker
                                final Date cycleDate = planStateController.getCycleStartDate(false);
                                final Calendar cal = Calendar.getInstance();
                                if (cycleDate != null) {
                                    cal.setTime(cycleDate);
                                }

                                final com.wdullaer.materialdatetimepicker.date.c_2 dialog =
                                        com.wdullaer.materialdatetimepicker.date.c_2.a(
                                                this, this,
                                                cal.get(Calendar.DAY_OF_MONTH)
                                        );
                                // Set callback listener
                                dialog.a = this;

                                // Apply theme if necessary
                                if (darkTheme) {
                                    dialog.k();
                                }

                                // The tag is recorded before showing, so onDetach can remove this
                                // picker from the support FragmentManager if it is still open.
                                pendingPickerTag = START_DATE_PICKER;
                                dialog.show(getActivity().getSupportFragmentManager(), START_DATE_PICKER);
                                break;
                            }
                            // otherwise falls through to the full date picker
                        case 3:
                            showDatePicker(planStateController.getCycleStartDate(true), null, START_DATE_PICKER);
                            break;
                        default:
                            break;
                    }
                    break;
                case R.id.row_cycle_end_date:
                    // The end date picker starts at the current end date and cannot go earlier
                    // than the cycle start date.
                    showDatePicker(planStateController.getCycleEndDate(), planStateController.getCycleStartDate(true), END_DATE_PICKER);
                    break;
            }
        } else {
            // Views without a tag, such as the info buttons, are routed by view id instead.
            switch (v.getId()) {

                case R.id.optional_info:
                    final Bundle bundle = new Bundle();
                    // The plan matcher message appears only with the plan recommender available,
                    // for a mobile plan in planMode 0 whose config is not marked shared.
                    bundle.putBoolean("display_plan_matcher_msg", (
                            planStateController.planRecommenderAvailable
                                    && planStateController.planConfig.getPlanModeType()
                                    == PlanModeTypeEnum.Mobile
                                    && planMode == 0
                                    && !planStateController.planConfig.getIsShared()
                    ));
                    // The optional info and shared plan info dialogs are shown by the host
                    // activity, not by this fragment.
                    setupHost.showDialog(BaseDialogFragment.createWithBundle(DialogType.SetPlanOptionalInfoDialog, bundle));
                    break;
                case R.id.info_shared_plan:
                    setupHost.showDialog(BaseDialogFragment.create(DialogType.SharedPlanPinInfoDialog));
                    break;
            }
        }
    }

    boolean changed = false;

    public final boolean isChanged() {
        return changed;
    }

    /**
     * Reloads the used amount from the controller. Through setUsedThisCycle this resets the unit
     * and text, and the watcher then marks them as not user-adjusted.
     */
    public final void refreshUsedThisCycle() {
        setUsedThisCycle(planStateController.getUsedThisCycle());
    }

    /**
     * Provides access to common controllers required by subclasses.
     */
    public interface PlanSetupHost {
        void showDialog(final BaseDialogFragment dialogFragment);

        PlanStateController getPlanStateController();

        Currency getCurrency();

        float getMyPlanCost();
    }
}

package com.velnovel.android.da.client.common.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.utils.RowViewFactory;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.da.common.util.AlertRuleNames;
import com.velnovel.android.da.common.util.BinaryUnitType;

/** Set of checkboxes to toggle the different alert rules */
public final class AlarmRulesFragment extends AlarmsBaseFragment
{
    /** List of rule views */
    private SparseArray<View> ruleViews = new SparseArray<View>();

    /** Root layout */
    private LinearLayout rootLayout;

    /** Create a new {@link AlarmRulesFragment} instance */
    public static AlarmRulesFragment newInstance()
    {
        // Instantiate a new fragment and return it
        return new AlarmRulesFragment();
    }

    /**
     * Must run before refreshRules(), which uses rootLayout and would fail while it is still null.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Do the normal thing
        super.onViewCreated(view, savedInstanceState);

        // Root layout
        rootLayout = (LinearLayout)rootView.findViewById(R.id.root);

        // Make the fragment visible
        rootView.setVisibility(View.VISIBLE);
    }

    /** Refresh the list of rules */
    public void refreshRules()
    {
        // Whether the rules can be toggled
        boolean isPlanActivated = delegate.isAlertingEnabled();

        // Indexes for each of the views so that they display in order
        // NOTE: On non-WiFi plans the legacy rules start at 6 so that they show after the automatic rules
        int planRulesIndex = 0;
        // Automatic rules use fixed indexes 0 to 5, so on non-WiFi plans legacy rows start at 6.
        // For example, the second valid legacy rule gets 6 + 1 = 7. On WiFi plans legacy rows
        // start at 0.
        int legacyRulesOffset = (PlanModeTypeEnum.Wifi == delegate.getPlanMode()) ? 0 : 6;

        // Clear all previous rule views
        ruleViews.clear();

        // Loop through each rule and create a corresponding check box
        for (IAlertRule alertRule : delegate.getAlertRules())
        {
            // The label and checkbox index to assign to the rule
            String label = null;
            // Only used when a label is set. Rules left without a label never get a row, so this
            // default index is never stored for them.
            int checkboxIndex = 0;
            String subtitle = null;

            // Extract the rule name
            AlertRuleNames ruleName = AlertRuleNames.parseRule(alertRule.getRuleName());

            // Check against all rules, and generate the corresponding views
            switch (ruleName)
            {
                // Legacy rules with a threshold of zero or less get no label and no row. They also
                // don't use up a legacy index.
                case LEGACY_RULE_DAILY:
                case LEGACY_RULE_PLAN_UPPER:
                case LEGACY_RULE_PLAN_LOWER:

                    // Get the byte count
                    long byteCount = alertRule.getThresholdAsByteCount();

                    // If it's a valid byte count, generate the text for it
                    if (byteCount > 0)
                    {
                        // Legacy rules are placed after the offset, in the order they are found
                        checkboxIndex = legacyRulesOffset + planRulesIndex;

                        // Increment the index for the next legacy rule
                        planRulesIndex++;

                        // Generate the label based on the rule name
                        label = String.format((ruleName == AlertRuleNames.LEGACY_RULE_DAILY) ? res.getString(R.string.AlarmsScreen_Title_CustomDailyAlert) : res.getString(R.string.AlarmsScreen_Title_CustomCycleAlert), BinaryUnitType.formatBytes(context, byteCount));

                        // Add a subtitle when the rule disables data
                        if (alertRule.getDisableData())
                        {
                            // Only legacy rules ever get a subtitle. Automatic rules pass null.
                            subtitle = res.getString(R.string.AlarmsScreen_Title_Custom_DisableData);
                        }
                    }
                    break;

                case AUTOMATIC_RULE_PLAN:
                    label = res.getString(R.string.AlarmsScreen_Title_PlanLimitReached);
                    // ruleViews is keyed by this index, and rows are added in ascending key order.
                    // Rules therefore display by index, not in the order the delegate returns
                    // them. A later rule with the same index replaces the earlier row.
                    checkboxIndex = 0;
                    break;

                case AUTOMATIC_RULE_PLAN_THRESHOLD:
                    // The percentage is fixed here, not read from the rule, and is formatted as
                    // "90%" into the label.
                    int defaultPlanLimitPercentage = 90;
                    label = String.format(res.getString(R.string.AlarmsScreen_Title_90PercentOfLimit), String.format("%d%%", defaultPlanLimitPercentage));
                    checkboxIndex = 1;
                    break;

                case AUTOMATIC_RULE_DAILY:
                    label = res.getString(R.string.AlarmsScreen_Title_DailyBudgetReached);
                    checkboxIndex = 2;
                    break;

                case AUTOMATIC_RULE_PLAN_FORECAST:
                    label = res.getString(R.string.AlarmsScreen_Title_ForecastUsageWarning);
                    checkboxIndex = 3;
                    break;

                case AUTOMATIC_RULE_PLAN_BILLING_CYCLE_SUMMARY:
                    label = res.getString(R.string.AlarmsScreen_Title_BillCycleSummary);
                    // Index 5 places the bill cycle summary after the lots-of-data row (4),
                    // whatever the order of the cases.
                    checkboxIndex = 5;
                    break;

                case AUTOMATIC_RULE_PLAN_LOTS_OF_DATA:
                    label = res.getString(R.string.Alarm_Title_LotsOfDataLeft);
                    checkboxIndex = 4;
                    break;

                default:
                    // Nothing to do
            }

            // Only build the check box if there is a label
            if (!TextUtils.isEmpty(label))
            {
                // Generate the row view
                View rowView = RowViewFactory.createCheckboxRow(label, subtitle, this.inflater);

                // Get the checkbox and set the on/off state
                CheckBox checkBox = (CheckBox)rowView.findViewById(R.id.checkbox);
                // The checked state always mirrors the rule, even when the plan is inactive and
                // the box can't be changed.
                checkBox.setChecked(alertRule.getEnabled());
                checkBox.setEnabled(isPlanActivated);

                // Add the rule as a tag so we can toggle it later
                rowView.setTag(alertRule);

                // Set the alpha
                rowView.setAlpha(isPlanActivated ? 1.0f : 0.25f);
                // Inactive plans show rows at 0.25 alpha and disabled. No click listener is
                // attached to them below.
                rowView.setEnabled(isPlanActivated);

                // Add the rule row to the view set
                ruleViews.put(checkboxIndex, rowView);
            }
        }

        // === Now that all the views have been generated, add them in sequence. ===

        // Clear current set of views
        rootLayout.removeAllViews();

        // Add the rows back as necessary
        for (int i = 0; i < ruleViews.size(); i++)
        {
            // Get the rule view
            View ruleView = ruleViews.valueAt(i);

            // Add it back
            rootLayout.addView(ruleView);
        }

        // Remove any listeners before attaching again
        for (int i = 0; i < ruleViews.size(); i++)
        {
            // Get the rule view
            View ruleView = ruleViews.valueAt(i);
            ruleView.setOnClickListener(null);
        }

        // Assign an on click listener
        if (isPlanActivated)
        {
            // Create a click listener
            View.OnClickListener clickListener = new View.OnClickListener()
            {
                // The row, not the checkbox, handles the click. The box is flipped by hand, and
                // its new state is what the delegate receives.
                @Override
                public void onClick(View view)
                {
                    // Get the rule from the associated row tag
                    IAlertRule ruleToToggle = (IAlertRule)view.getTag();

                    // Toggle the checkbox within as well
                    CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkbox);
                    checkBox.setChecked(!checkBox.isChecked());

                    // Tell the delegate to toggle the rule
                    delegate.setAlertRuleEnabled(ruleToToggle, checkBox.isChecked());
                }
            };

            // Update the listeners
            for (int i = 0; i < ruleViews.size(); i++)
            {
                // Get the rule view
                View ruleView = ruleViews.valueAt(i);
                // One listener serves every row because the rule comes from each row's tag.
                ruleView.setOnClickListener(clickListener);
            }
        }
    }
}

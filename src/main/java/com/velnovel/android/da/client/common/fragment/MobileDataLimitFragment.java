package com.velnovel.android.da.client.common.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.activity.OnBoardingActivity;
import com.velnovel.android.da.client.common.data.PlanSetupAction;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

/**
 * Step 1 of a plan: its data limit. While editing, it shows an amount field with MB / GB
 * switches and an unlimited option; once the limit is set, a summary row describing the plan,
 * which can be tapped to edit the limit again.
 */
public final class MobileDataLimitFragment extends PlanSetupFragment {

    /**
     * Plan handed over by the host to be shown; null to show the host's current plan.
     */
    private IPlanConfig boundPlan;

    /**
     * Whether the amount field is shown rather than the summary.
     */
    private boolean editing;

    private boolean editingInitialized;

    private View summaryRow;

    /**
     * Hint under the amount field saying what plan the entered limit makes; the host dismisses it
     * as a tooltip.
     */
    private TextView tooltipView;

    private LinearLayout editContainer;

    private AmountInput amountInput;

    private CheckBox unlimitedCheckBox;

    private Button continueButton;

    public static MobileDataLimitFragment newInstance(PlanModeTypeEnum planModeType) {
        MobileDataLimitFragment fragment = new MobileDataLimitFragment();
        fragment.setArguments(createArguments(planModeType));
        return fragment;
    }

    @Override
    protected void createViews() {
        addHeaderRow(container, planModeType == PlanModeTypeEnum.Roaming ? R.string.Title_SetRoamingPlan
                : R.string.Title_SetMobilePlan);

        // Summary of the set plan; tapping it goes back to editing the limit
        summaryRow = addRow(container, R.layout.row_text, "");
        summaryRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isInputLocked()) {
                    returnToLimit();
                }
            }
        });

        editContainer = new LinearLayout(getActivity());
        editContainer.setOrientation(LinearLayout.VERTICAL);
        container.addView(editContainer);

        View amountRow = addRow(editContainer, R.layout.row_alarm, getString(R.string.PlanConfigScreen_Header_DataLimit));
        amountInput = new AmountInput(amountRow, getThemeAttributeValue(R.attr.color_primary_1));
        tooltipView = (TextView) amountRow.findViewById(R.id.description);
        amountInput.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateContinueButton();
                updateTooltip();
            }
        });

        final View unlimitedRow = addRow(editContainer, R.layout.row_checkbox, getString(R.string.PlanConfigScreen_Unlimited_Data));
        unlimitedCheckBox = (CheckBox) unlimitedRow.findViewById(R.id.checkbox);
        unlimitedRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unlimitedCheckBox.setChecked(!unlimitedCheckBox.isChecked());
                amountInput.setEnabled(!unlimitedCheckBox.isChecked());
                updateContinueButton();
                updateTooltip();
            }
        });

        continueButton = new Button(getActivity());
        continueButton.setText(R.string.Continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isInputLocked()) {
                    completeLimit();
                }
            }
        });
        editContainer.addView(continueButton);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listener.onPlanModeShown(planModeType);
    }

    @Override
    protected IPlanConfig getPlanConfig() {
        return boundPlan != null ? boundPlan : super.getPlanConfig();
    }

    @Override
    protected void bindViews() {
        IPlanConfig plan = getPlanConfig();

        // A new plan, or a plan opened for its own setup, starts with the amount field
        if (!editingInitialized) {
            editingInitialized = true;
            editing = !plan.getIsConfigured() || listener.getSetupMode() != OnBoardingActivity.SetupMode.AllPlans;
        }

        if (editing) {
            summaryRow.setVisibility(View.GONE);
            editContainer.setVisibility(View.VISIBLE);

            boolean unlimited = plan.getIsConfigured() && plan.getUsageLimit() < 0;
            unlimitedCheckBox.setChecked(unlimited);
            amountInput.setEnabled(!unlimited);
            amountInput.setBytes(getActivity(), plan.getIsConfigured() ? Math.max(0L, plan.getUsageLimit()) : 0L);
            updateContinueButton();
        } else {
            editContainer.setVisibility(View.GONE);
            summaryRow.setVisibility(View.VISIBLE);
            ((TextView) summaryRow.findViewById(R.id.title)).setText(describePlan(plan));
        }
    }

    /**
     * Shows what plan the entered limit makes, e.g. "2 GB monthly mobile plan"; nothing while no
     * limit is entered.
     */
    private void updateTooltip() {
        long limit = unlimitedCheckBox.isChecked() ? -1L : amountInput.getBytes();
        if (limit == 0 || getPlanConfig() == null) {
            tooltipView.setVisibility(View.GONE);
        } else {
            tooltipView.setText(describePlan(getPlanConfig(), limit));
            tooltipView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The amount must be above zero unless the plan is unlimited.
     */
    private void updateContinueButton() {
        continueButton.setEnabled(unlimitedCheckBox.isChecked() || amountInput.getBytes() > 0);
    }

    /**
     * Stores the limit in the host's plan and hands the step over to the host.
     */
    private void completeLimit() {
        long limit = unlimitedCheckBox.isChecked() ? -1L : amountInput.getBytes();
        if (limit == 0) {
            return;
        }

        // The host's own plan is edited, whatever was bound for display
        IPlanConfig plan = super.getPlanConfig();
        plan.setUsageLimit(limit);
        boundPlan = plan;

        editing = false;
        updateViews();

        listener.onStepCompleted(PlanSetupAction.Limit, planModeType);
    }

    /**
     * Shows the given plan, e.g. the shared plan once the host has reloaded it.
     */
    public void bindPlan(IPlanConfig plan) {
        boundPlan = plan;
        updateViews();
    }

    /**
     * Back to an unset limit step: the host's plan is shown again, in editing.
     */
    public void reset() {
        boundPlan = null;
        editingInitialized = true;
        editing = true;
        updateViews();
    }

    /**
     * Goes back from a later step to editing the limit.
     */
    public void returnToLimit() {
        editingInitialized = true;
        editing = true;
        updateViews();
        listener.onEditStep(PlanSetupAction.Limit, planModeType);
    }

    /**
     * The hint under the amount field, for the host to dismiss; null before the views exist.
     */
    public View getTooltipView() {
        return tooltipView;
    }
}

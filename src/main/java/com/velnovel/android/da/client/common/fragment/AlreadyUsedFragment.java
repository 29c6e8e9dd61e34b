package com.velnovel.android.da.client.common.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.PlanSetupAction;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

import java.util.Date;

/**
 * Step 3 of a plan: how much data is already used in the current cycle. The field starts with
 * the usage measured in the cycle (ARG_CYCLE_USAGE) plus any adjustment the plan has; what the
 * user enters is stored as the difference to the measured usage.
 */
public final class AlreadyUsedFragment extends PlanSetupFragment {

    private static final String ARG_CYCLE_USAGE = "ARG_CYCLE_USAGE";

    /**
     * Usage measured in the current cycle.
     */
    private long cycleUsage;

    private boolean inputEnabled = true;

    private AmountInput amountInput;

    private Button continueButton;

    public static AlreadyUsedFragment newInstance(PlanModeTypeEnum planModeType, long cycleUsage) {
        AlreadyUsedFragment fragment = new AlreadyUsedFragment();
        Bundle args = createArguments(planModeType);
        args.putLong(ARG_CYCLE_USAGE, cycleUsage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reloadArguments();
    }

    /**
     * Reads the measured cycle usage again; the host updates it in the arguments.
     */
    public void reloadArguments() {
        Bundle args = getArguments();
        cycleUsage = args != null ? args.getLong(ARG_CYCLE_USAGE, 0L) : 0L;
    }

    @Override
    protected void createViews() {
        addHeaderRow(container, R.string.PlanConfigScreen_Data_Used);

        View amountRow = addRow(container, R.layout.row_alarm, getString(R.string.PlanConfigScreen_Data_Used));
        setDescription(amountRow, getString(R.string.PlanConfigScreen_OptionalInfoDialog_Body_DataUsed));
        amountInput = new AmountInput(amountRow, getThemeAttributeValue(R.attr.color_primary_1));

        continueButton = new Button(getActivity());
        continueButton.setText(R.string.Continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isInputLocked()) {
                    completeAlreadyUsed();
                }
            }
        });
        container.addView(continueButton);
    }

    @Override
    protected void bindViews() {
        IPlanConfig plan = getPlanConfig();
        amountInput.setBytes(getActivity(), Math.max(0L, cycleUsage + plan.getUsageLimitAdjustment()));
        amountInput.setEnabled(inputEnabled);
        continueButton.setEnabled(inputEnabled);
        continueButton.setVisibility(inputEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Stores the entered usage as an adjustment of the current cycle and hands the step to the
     * host. An empty field means no adjustment.
     */
    private void completeAlreadyUsed() {
        IPlanConfig plan = getPlanConfig();

        if (amountInput.editText.getText().toString().trim().length() == 0) {
            plan.setUsageLimitAdjustment(0L);
            plan.setUsageLimitAdjustmentDate(null);
        } else {
            plan.setUsageLimitAdjustment(amountInput.getBytes() - cycleUsage);
            plan.setUsageLimitAdjustmentDate(new Date());
        }

        listener.onStepCompleted(PlanSetupAction.AlreadyUsed, planModeType);
    }

    /**
     * Locks or unlocks the field, e.g. once the plan is saved.
     */
    public void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
        updateViews();
    }
}

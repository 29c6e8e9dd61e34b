package com.velnovel.android.da.client.common.fragment;

import android.view.View;

import com.velnovel.android.da.R;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;

/**
 * Shown in the plans overview for a plan mode without a plan: a row that starts setting up the
 * plan of that mode.
 */
public final class CarrierPlanFragment extends PlanSetupFragment {

    private View setupRow;

    public static CarrierPlanFragment newInstance(PlanModeTypeEnum planModeType) {
        CarrierPlanFragment fragment = new CarrierPlanFragment();
        fragment.setArguments(createArguments(planModeType));
        return fragment;
    }

    @Override
    protected void createViews() {
        boolean roaming = planModeType == PlanModeTypeEnum.Roaming;

        addHeaderRow(container, roaming ? R.string.Title_Roaming : R.string.Title_Mobile);

        setupRow = addRow(container, R.layout.row_text,
                getString(roaming ? R.string.Title_SetRoamingPlan : R.string.Title_SetMobilePlan));
        setupRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isInputLocked()) {
                    listener.startPlanSetup(planModeType);
                }
            }
        });
    }

    @Override
    protected void bindViews() {
        setDescription(setupRow, getPlanConfig().getIsConfigured() ? describePlan(getPlanConfig())
                : getString(R.string.Widget_NoPlanSet));
    }
}

package com.velnovel.android.da.client.common.fragment;

import android.view.View;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.activity.OnBoardingActivity;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;

/**
 * The last rows of a set plan: its additional options, and the action that removes the plan (or,
 * for a shared plan, leaves the group).
 */
public final class ClearPlanFragment extends PlanSetupFragment {

    /**
     * In alternate mode the plan has no options to set from here, so that row is hidden.
     */
    private boolean alternateMode;

    private boolean actionDisabled;

    private View optionsRow;

    private View actionRow;

    public static ClearPlanFragment newInstance(PlanModeTypeEnum planModeType) {
        ClearPlanFragment fragment = new ClearPlanFragment();
        fragment.setArguments(createArguments(planModeType));
        return fragment;
    }

    @Override
    protected void createViews() {
        optionsRow = addRow(container, R.layout.row_text, getString(R.string.Settings_AdditionalOptions));
        optionsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isInputLocked()) {
                    listener.showAdditionalOptions(planModeType);
                }
            }
        });

        actionRow = addRow(container, R.layout.row_text, "");
        actionRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isInputLocked() && !actionDisabled) {
                    listener.onPlanAction(isShared() ? OnBoardingActivity.OnBoardingAction.LeaveGroup
                            : OnBoardingActivity.OnBoardingAction.ClearPlan, planModeType);
                }
            }
        });
    }

    private boolean isShared() {
        return getPlanConfig().getIsShared();
    }

    @Override
    protected void bindViews() {
        optionsRow.setVisibility(alternateMode ? View.GONE : View.VISIBLE);

        ((TextView) actionRow.findViewById(R.id.title)).setText(isShared() ? R.string.SharePlan_Button_LeaveSharedPlan
                : R.string.Remove);
        actionRow.setEnabled(!actionDisabled);
        actionRow.setAlpha(actionDisabled ? 0.25f : 1.0f);
    }

    public void setAlternateMode(boolean alternateMode) {
        this.alternateMode = alternateMode;
        updateViews();
    }

    /**
     * Disables the remove action, for plans that cannot be cleared.
     */
    public void setActionDisabled(boolean disabled) {
        actionDisabled = disabled;
        updateViews();
    }
}

package com.velnovel.android.da.client.common.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.View;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.PlanSetupType;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

import java.util.EnumMap;
import java.util.Map;

/**
 * Step 0 of the mobile plan: what kind of plan it is. The user picks a plan of this device only,
 * creating a shared plan, or joining one; the host checks the choice (warnings, opt-in) and then
 * applies it here. When the activity was opened to change to a shared plan
 * (ACTIVITY_ARG_IS_CHANGE_TO_SHARED), only the shared choices are offered.
 */
public final class PickMobilePlanFragment extends PlanSetupFragment {

    private static final String ARG_IS_CHANGE_TO_SHARED = "ACTIVITY_ARG_IS_CHANGE_TO_SHARED";

    /**
     * Whether a mobile plan is already set up, whose settings a new choice would replace.
     */
    public boolean hasExistingPlan;

    /**
     * Choices are taken only while active; a choice being applied makes the step inactive.
     */
    private boolean active = true;

    private boolean changeToShared;

    private final Map<PlanSetupType, View> optionRows = new EnumMap<PlanSetupType, View>(PlanSetupType.class);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        updateExistingPlan();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        changeToShared = getArguments() != null && getArguments().getBoolean(ARG_IS_CHANGE_TO_SHARED, false);
    }

    private void updateExistingPlan() {
        IPlanConfig plan = getPlanConfig();
        hasExistingPlan = plan != null && plan.getIsConfigured();
    }

    @Override
    protected void createViews() {
        addHeaderRow(container, R.string.Title_SetMobilePlan);

        addOptionRow(PlanSetupType.Individual, getString(R.string.MyPlans_PopupMenu_Regular_Plan),
                getString(R.string.Summary_Plan_IndividualHeader));
        addOptionRow(PlanSetupType.CreateShared, getString(R.string.Title_SharePlanConfig),
                getString(R.string.Notification_SharePlanFeatureMessage));
        addOptionRow(PlanSetupType.JoinShared, getString(R.string.OnBoarding_Shared_JoinPlan), null);

        if (changeToShared) {
            optionRows.get(PlanSetupType.Individual).setVisibility(View.GONE);
        }
    }

    private void addOptionRow(final PlanSetupType option, String title, String description) {
        View row = addRow(container, R.layout.row_radio, title);
        setDescription(row, description);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (active && !isInputLocked()) {
                    listener.onPlanOptionSelected(option);
                }
            }
        });
        optionRows.put(option, row);
    }

    @Override
    protected void bindViews() {
        updateExistingPlan();

        // The kind of the plan already set up is marked
        PlanSetupType current = hasExistingPlan ? listener.getPlanOption() : null;
        for (Map.Entry<PlanSetupType, View> entry : optionRows.entrySet()) {
            View row = entry.getValue();
            ((AppCompatRadioButton) row.findViewById(R.id.radio)).setChecked(entry.getKey() == current);
            row.setEnabled(active);
            row.setAlpha(active ? 1.0f : 0.25f);
        }
    }

    /**
     * Goes ahead with the option the host has accepted: joining opens the join flow, the other
     * options continue with the limit step of the chosen plan.
     */
    public void applyOption(PlanSetupType option) {
        if (option == PlanSetupType.JoinShared) {
            listener.joinSharedPlan();
            return;
        }

        setActive(false);
        listener.startPlanOption(option);
    }

    public void setActive(boolean active) {
        this.active = active;
        updateViews();
    }
}

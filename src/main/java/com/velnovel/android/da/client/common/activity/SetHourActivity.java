/*
 * Lets the user change a plan's start date through SetHourFragment. The fragment gets the plan
 * from getPlanConfig, which reads it once from the launching intent and caches it, and passes the
 * chosen date to setPlanDate. A non-shared plan is saved directly and marked updated at once. A
 * shared plan is sent as a group update and marked updated only when handleSharedPlanSuccess
 * receives that reply. Automation tasks step the fragment's picker by one.
 */
package com.velnovel.android.da.client.common.activity;

import android.os.Bundle;
import android.os.RemoteException;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.Screen;
import com.velnovel.android.da.client.common.fragments.SetHourFragment;
import com.velnovel.android.da.client.common.interfaces.PlanDateCallbacks;
import com.velnovel.android.da.client.common.utils.PageTracker;
import com.velnovel.android.da.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.da.common.sdk.entities.SharedPlanQuotaTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanRequestTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanResponse;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;

import java.util.Date;

import net.simonvt.numberpicker.NumberPicker;

public class SetHourActivity extends DrawerActivity implements PlanDateCallbacks {

    private SetHourFragment setHourFragment;
    private IPlanConfig     planConfig;

    public SetHourActivity() {
        super(R.string.Additional_Option_Set_Hours, true, false,
                R.layout.phone_layout_standard, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is created in every onCreate, so setPlanDate and handleSharedPlanSuccess
        // can use setHourFragment after that.
        setHourFragment = SetHourFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_container, setHourFragment).commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The animation is set after super so it applies to the closing transition.
        overridePendingTransition(R.anim.none, R.anim.slide_out_bottom);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with trackPageEnd in onPause, so each visible period is tracked.
        PageTracker.trackPageStart(this, Screen.AdditionalOptionSetHour);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageTracker.trackPageEnd(this, Screen.AdditionalOptionSetHour);
    }

    /*
     * PlanDateCallbacks Implementation
     */

    @Override
    final public IPlanConfig getPlanConfig() {
        // PLAN_CONFIG is checked before SHARED_PLAN_CONFIG. If neither extra is present, the field
        // stays null, and each later call looks again and logs again.
        if (planConfig == null) {
            if (getIntent().hasExtra("PLAN_CONFIG")) {
                planConfig = (IPlanConfig) getIntent().getExtras().getSerializable("PLAN_CONFIG");
            } else if (getIntent().hasExtra("SHARED_PLAN_CONFIG")) {
                planConfig = (IPlanConfig) getIntent().getExtras().getSerializable(
                        "SHARED_PLAN_CONFIG");
            } else {
                Logger.error("SetHourActivity", "PlanConfig not found in Intent");
            }
        }
        return planConfig;
    }

    @Override
    protected final void handleSharedPlanSuccess(SharedPlanResponse response) {
        // Only the group update reply is handled here; all other shared-plan replies go to the
        // base class.
        if (response.getRequestType() == SharedPlanRequestTypeEnum.SendGroupUpdateRequest) {
            setHourFragment.setUpdatedVisible(true);
        } else {
            super.handleSharedPlanSuccess(response);
        }
    }

    @Override
    final public void setPlanDate(Date date) {
        Logger.format("<--> onTimeUpdated(%d)", date.getTime());

        IPlanConfig planConfig = getPlanConfig();
        // A non-shared plan is saved at once with the new start date.
        if (!planConfig.getIsShared()) {
            planConfig.setStartDate(date);
            syncUpdatePlan((PlanConfig) planConfig);
            setHourFragment.setUpdatedVisible(true);
        } else {
            boolean continuousSincePlanStart;
            boolean newContinuousSincePlanStart;

            // If shared usage is calculated since plan start.
            continuousSincePlanStart = IntervalDates.isWithinPeriod(planConfig,
                    planConfig.getUsageLimitAdjustmentDate());

            // The date changes between the two checks, so the second check measures against the
            // new period.
            planConfig.setStartDate(date);

            newContinuousSincePlanStart = IntervalDates.isWithinPeriod(planConfig,
                    planConfig.getUsageLimitAdjustmentDate());

            // Reset usage limit adjustment date if we were continuous and now we aren't.
            if (continuousSincePlanStart && !newContinuousSincePlanStart) {
                planConfig.setUsageLimitAdjustmentDate(IntervalDates.getPeriodStart(planConfig));
            }

            // The boolean says whether the group's quota type is Relative. The updated state
            // appears only when the reply reaches handleSharedPlanSuccess.
            asyncSendGroupUpdateRequest(getGuid(), null, (SharedPlanPlanConfig) planConfig,
                    ((SharedPlanPlanConfig) planConfig).getSharedPlanGroup().getQuotaType()
                            .equals(SharedPlanQuotaTypeEnum.Relative),
                    null);
        }
    }

    @Override
    public void onAutomationHelper(final AutomationTaskEnum ate) throws RemoteException {
        super.onAutomationHelper(ate);

        // Automation tasks that arrive before the fragment exists are ignored.
        if (setHourFragment != null) {
            switch (ate) {
                case IncrementHour: {
                    NumberPicker picker = setHourFragment.valuePicker;
                    // Each task moves one step from the picker's current value, so repeated tasks
                    // keep stepping.
                    int value = picker.getValue() + 1;
                    // Wrap around to the minimum past the maximum
                    picker.a(value > picker.b ? picker.a : value, true);
                    break;
                }
                case DecrementHour: {
                    NumberPicker picker = setHourFragment.valuePicker;
                    int value = picker.getValue() - 1;
                    // Wrap around to the maximum below the minimum
                    picker.a(value < picker.a ? picker.b : value, true);
                    break;
                }
                default:
                    break;
            }
        }
    }

}

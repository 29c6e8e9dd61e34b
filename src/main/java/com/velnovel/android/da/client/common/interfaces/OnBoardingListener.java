package com.velnovel.android.da.client.common.interfaces;

import android.view.View;

import com.velnovel.android.da.client.common.activity.OnBoardingActivity;
import com.velnovel.android.da.client.common.data.PlanSetupType;
import com.velnovel.android.da.client.common.dialog.ConfirmDialog;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

/**
 * The host of the onboarding screen: its plans, its steps and navigation (the plan setup steps
 * report through PlanSetupListener), the plan options, the shared plan of the mobile plan, and the
 * answers of the dialogs it shows.
 */
public interface OnBoardingListener extends PlanSetupListener
{
    IPlanConfig getPlanConfig(PlanModeTypeEnum planModeType);

    OnBoardingActivity.SetupMode getSetupMode();

    OnBoardingActivity.OnBoardingStep getCurrentStep();

    boolean isNavigationLocked();

    void setNavigationLocked();

    void dismissIntroPrompt();

    View getTooltipView();

    void startPlanSetup(PlanModeTypeEnum planModeType);

    void restartPlanSetup(PlanModeTypeEnum planModeType);

    void showAdditionalOptions(PlanModeTypeEnum planModeType);

    void onPlanModeShown(PlanModeTypeEnum planModeType);

    void onPlanAction(OnBoardingActivity.OnBoardingAction buttonAction, PlanModeTypeEnum planModeType);

    void onCarrierPlanRequested(PlanModeTypeEnum planModeType);

    PlanSetupType getPlanOption();

    void onPlanOptionSelected(PlanSetupType option);

    void startPlanOption(PlanSetupType option);

    SharedPlanPlanConfig getSharedPlanConfig();

    void joinSharedPlan();

    void createSharedPlan(String displayName);

    void showSharedPlanNameDialog(String pin);

    void onShowPinRequested();

    boolean updateAllocations(long quotaUpperBound, long quotaLowerBound);

    void showNoInternet();

    void showSharedPlanEditFailure();

    void onDontShowAgainChanged(boolean dontShowChecked);

    void onDialogPositive(ConfirmDialog dialog);

    void onDialogNegative(ConfirmDialog dialog);
}

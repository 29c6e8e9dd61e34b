/*
 * Enumerates named tracking events, grouped by area: onboarding and survey steps, plan setup,
 * history and apps toggles, settings switches, welcome and registration steps, and data-buffer
 * actions. Ordinals follow declaration order.
 */
package com.velnovel.android.da.client.common.data;

public enum TrackingEvent
{
    OnBoardingStartPlanSet,
    OnBoardingSkipPlanSet,
    StartSurvey,
    SkipSurvey,
    SubmitSurvey,
    SetMobilePlan,
    SetSharedPlan,
    SetRoamingPlan,
    IhuyiPromotionInitial,
    IhuyiPromotionCheckIn,
    HistoryToggleMobile,
    HistoryToggleWifi,
    HistoryToggleRoaming,
    HistoryToggleTimeScale,
    AppsToggleMobile,
    AppsToggleWifi,
    AppsToggleRoaming,
    AppsToggleDisplayType,
    AppsToggleTimeScale,
    /**
     * Two-state settings get one constant per resulting state, such as Dark and Light or On and
     * Off.
     */
    SettingsThemeDark,
    SettingsThemeLight,
    SettingsPersNotifOn,
    SettingsPersNotifOff,
    SettingsReportingOn,
    SettingsReportingOff,
    SettingsWifiAlignOn,
    SettingsWifiAlignOff,
    AppUsageAccessToSettings,
    AddWidget,
    WelcomeContinue,
    WelcomeCheckbox,
    PhoneNumberEntered,
    VerificationCodeEntered,
    CarrierSelected,
    TapSurvey,
    DataBufferUngated,
    ShareAppClicked,
    CollectCoins,
    ToolbarCoinsBalance,
    RobotFaceClicked,
    CheckInClicked
};

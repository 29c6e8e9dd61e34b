/*
 * Constants take their ordinals from declaration order, with Welcome at zero, so inserting or
 * moving a screen shifts the ordinal, compareTo result and values() position of every later
 * screen. valueOf matches these names exactly, including case.
 */
package com.velnovel.android.da.client.common.data;

/**
 * The Enum Screen - The list of possible screens to show the user. 
 */
public enum Screen
{
   Welcome,       
   WebView,
   SurveyLanding, 
   SummaryMobile,
   SummaryShared,
   SummaryWifi,
   SummaryRoaming,
   SetPlan,
   JoinPlan,
   AdditionalOptions,
   AdditionalOptionSetHour,
   AdditionalOptionDataAllocation,
   AdditionalOptionDataRollOver,
   AdditionalOptionSetZeroRatedApp,
   AdditionalOptionSetZeroRatedTime,
   ViewPlans,
   Apps,
   History,
   Settings,
   Alarms,
   CustomAlarms,
   About,
   Feedback,
   DataBufferSummary,
   DataBufferGate,
   DataBufferStore,
   DataBufferCheckIn,
   DataBufferInfoStore,
   DataBufferInfoGamble,
   DataBufferInfoUnavailable,
   DataBufferPointsSystem,
   DataBufferWhiteListDialog,
   DataBufferWhiteListTutorial,
   WebViewPP,
   WebViewTOU,
   PhoneNumberRegistration
}

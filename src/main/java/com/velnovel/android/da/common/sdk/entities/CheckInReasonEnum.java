package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Why a check-in was recorded. Check-in reports send the ordinal, and the reporter_checkin rows
 * keep the reason, so new constants go at the end only.
 */
public enum CheckInReasonEnum implements Parcelable
{
    Heartbeat,
    NewInstall,
    EngineStarted,
    OsUpdate,
    MdmUpdate,
    TosAccepted,
    EnableReporting,
    DisableReporting,
    NewSim,
    SimChange,
    LocationOn,
    LocationOff,
    PersistentNotificationOn,
    PersistentNotificationOff,
    UsageStatsPermissionGranted,
    UsageStatsPermissionNotGranted,
    PhoneStatePermissionGranted,
    PhoneStatePermissionNotGranted,
    UsageAccessSettingUnreachable,
    HomeScreenWidgetAdded,
    HomeScreenWidgetRemoved,
    MobileZeroRateAppOn,
    MobileZeroRateAppOff,
    ZeroRateTimeSlotSet,
    PrePhoenixAppStatsAttribution,
    PhoenixAppStatsAttribution,
    NetworkStatsAttribution,
    NetworkStatsAttributionException,
    Day1UserRetention,
    Day7UserRetention,
    Day14UserRetention,
    Day28UserRetention,
    UserReturnedAfter7Days,
    InstalledForMoreThan28Days,
    PlanConfigured24Hours,
    PlanConfigured3Days,
    RoamingPlanConfigured24Hours,
    RoamingPlanConfigured3Days,
    SharedPlanConfigured24Hours,
    SharedPlanConfigured3Days,
    PlanConvertedToSharedPlan,
    OnBoardingCompleted,
    MonthlyCostConfigured,
    PlanMatcherScreenLanded,
    PlanDetailsScreenLanded,
    PlanMatcherNotifyOnMatch,
    MoreThan10PercentSavings,
    MoreThan20PercentSavings,
    CarrierWebsiteLinkTapped,
    PingCarrierPromptAppears,
    DoYouEnjoyAppPromptOpened,
    DoYouEnjoyAppYesSelected,
    DoYouEnjoyAppNoSelected,
    RateAppYesSelected,
    RateAppLaterSelected,
    RateAppNeverSelected,
    DataBufferRedeemSuccess,
    DataBufferFortuneWheelTapped;

    public static final Parcelable.Creator<CheckInReasonEnum> CREATOR = new Parcelable.Creator<CheckInReasonEnum>()
    {
        public CheckInReasonEnum createFromParcel(Parcel in)
        {
            return CheckInReasonEnum.values()[in.readInt()];
        }

        public CheckInReasonEnum[] newArray(int size)
        {
            return new CheckInReasonEnum[size];
        }
    };

    @Override
    public final int describeContents()
    {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(ordinal());
    }
}

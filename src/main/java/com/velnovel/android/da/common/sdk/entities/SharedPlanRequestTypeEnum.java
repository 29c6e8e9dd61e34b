package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The shared plan request a SharedPlanResponse answers. Parcels by ordinal.
 */
public enum SharedPlanRequestTypeEnum implements Parcelable
{
    SendGroupSyncRequest,
    SendGroupFetchRequestWithPin,
    SendGroupFetchServerIdOnlyRequestWithPin,
    SendGroupUpdateRequest,
    SendGroupDeleteRequest,
    SendGroupCreateRequest,
    SendGroupPinUpdateRequest,
    SendGroupJoinRequest,
    SendDeviceRegisterRequest,
    SendDeviceDeletionRequest,
    SendCombinedJoinAndRegisterRequest,
    SendGroupLeaveRequest,
    SendStatsFetchRequest,
    SendStatsReportRequest,
    SendStatsDetailFetchRequest,
    FetchUsageForSharedPlanUser,
    FetchUsageForSharedPlanDevice,
    FetchUsageForSharedPlanGroup,
    FetchAllSharedPlanTriggeredAlerts;

    public static final Parcelable.Creator<SharedPlanRequestTypeEnum> CREATOR = new Parcelable.Creator<SharedPlanRequestTypeEnum>()
    {
        public SharedPlanRequestTypeEnum createFromParcel(Parcel in)
        {
            return SharedPlanRequestTypeEnum.values()[in.readInt()];
        }

        public SharedPlanRequestTypeEnum[] newArray(int size)
        {
            return new SharedPlanRequestTypeEnum[size];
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

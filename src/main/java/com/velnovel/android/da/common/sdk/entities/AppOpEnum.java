/*
 * Maps a fixed set of Android app-op strings to enum constants. Each constant can carry a check-in
 * reason for when that op is found granted and another for when it is found revoked. Constants
 * pass through a Parcel as their ordinal, and fromOpString turns a raw op string back into a
 * constant.
 */
package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

public enum AppOpEnum implements Parcelable
{
    /**
     * UsageAccessPermission and GetUsageStats share one op string, and fromOpString scans in
     * declaration order, so that string always resolves to UsageAccessPermission.
     */
    UsageAccessPermission("android:get_usage_stats", null, null),
    GetUsageStats("android:get_usage_stats", CheckInReasonEnum.UsageStatsPermissionGranted, CheckInReasonEnum.UsageStatsPermissionNotGranted),
    ReadPhoneState("android:read_phone_state", CheckInReasonEnum.PhoneStatePermissionGranted, CheckInReasonEnum.PhoneStatePermissionNotGranted),
    /**
     * A null check-in means no reason is attached for that transition, and the matching getter
     * returns null.
     */
    CoarseLocation("android:coarse_location", null, CheckInReasonEnum.LocationOff),
    FineLocation("android:fine_location", null, CheckInReasonEnum.LocationOff),
    ReadCallLog("android:read_call_log", null, null),
    ReadSms("android:read_sms", null, null);

    private String mOpStr;
    private CheckInReasonEnum mPermissionGrantedCheckin;
    private CheckInReasonEnum mPermissionRevokedCheckin;

    AppOpEnum(String opStr, CheckInReasonEnum permissionGrantedCheckin, CheckInReasonEnum permissionRevokedCheckin)
    {
        mOpStr = opStr;
        mPermissionGrantedCheckin = permissionGrantedCheckin;
        mPermissionRevokedCheckin = permissionRevokedCheckin;
    }

    public final String getOpStr()
    {
        return mOpStr;
    }

    public final CheckInReasonEnum getPermissionGrantedCheckin()
    {
        return mPermissionGrantedCheckin;
    }

    public final CheckInReasonEnum getPermissionRevokedCheckin()
    {
        return mPermissionRevokedCheckin;
    }

    public static final Parcelable.Creator<AppOpEnum> CREATOR = new Parcelable.Creator<AppOpEnum>()
    {
        public AppOpEnum createFromParcel(Parcel in)
        {
            // Decodes the ordinal written by writeToParcel, so both sides must see the same
            // constant order. An index outside 0..6 throws ArrayIndexOutOfBoundsException.
            return AppOpEnum.values()[in.readInt()];
        }

        public AppOpEnum[] newArray(int size)
        {
            return new AppOpEnum[size];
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

    public static AppOpEnum fromOpString(String opString)
    {
        AppOpEnum result = null;

        for (AppOpEnum ope : values())
        {
            // Calling equals on the argument means a null opString throws NullPointerException. A
            // string that matches no constant leaves result null.
            if (opString.equals(ope.getOpStr()))
            {
                result = ope;
                break;
            }
        }

        return result;
    }
}

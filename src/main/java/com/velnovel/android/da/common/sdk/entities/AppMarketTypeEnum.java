package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How an app version got onto the device. The ordinal is stored in app_version.market_type
 * (default 0, Unknown) and the reportable apps are those with a market type from 1 to 4, so the
 * constant order must stay as it is: Unknown first, Pseudo last.
 */
public enum AppMarketTypeEnum implements Parcelable
{
    Unknown("Unknown"),
    Store("Store"),
    SideLoaded("SideLoaded"),
    System("System"),
    Oem("OEM"),
    Pseudo("Pseudo");

    private final String mReportingLabel;

    AppMarketTypeEnum(String reportingLabel)
    {
        mReportingLabel = reportingLabel;
    }

    /**
     * The label sent in reports, e.g. "System" in "System/<installer label>".
     */
    public final String getReportingLabel()
    {
        return mReportingLabel;
    }

    public static final Parcelable.Creator<AppMarketTypeEnum> CREATOR = new Parcelable.Creator<AppMarketTypeEnum>()
    {
        public AppMarketTypeEnum createFromParcel(Parcel in)
        {
            return AppMarketTypeEnum.values()[in.readInt()];
        }

        public AppMarketTypeEnum[] newArray(int size)
        {
            return new AppMarketTypeEnum[size];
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

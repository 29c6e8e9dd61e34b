package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.TelephonyManager;

/**
 * Radio access technology of a usage row. The usage table stores the ordinal (ENUM_INTEGER) and
 * raw queries read a NULL as 0, so UNKNOWN stays first and new constants are only appended.
 */
public enum RatEnum implements Parcelable
{
    UNKNOWN,
    GPRS,
    EDGE,
    UMTS,
    CDMA,
    EVDO_0,
    EVDO_A,
    RTT_1X,
    HSDPA,
    HSUPA,
    HSPA,
    IDEN,
    EVDO_B,
    LTE,
    EHRPD,
    HSPAP,
    GSM,
    TD_SCDMA,
    IWLAN,
    NR;

    /**
     * Maps a TelephonyManager.getNetworkType() value; values it does not know give UNKNOWN.
     */
    public static RatEnum fromTelephonyManagerType(int networkType)
    {
        RatEnum result;

        switch (networkType)
        {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                result = GPRS;
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                result = EDGE;
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                result = UMTS;
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                result = CDMA;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                result = EVDO_0;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                result = EVDO_A;
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                result = RTT_1X;
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                result = HSDPA;
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                result = HSUPA;
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                result = HSPA;
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                result = IDEN;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                result = EVDO_B;
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                result = LTE;
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                result = EHRPD;
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                result = HSPAP;
                break;
            case TelephonyManager.NETWORK_TYPE_GSM:
                result = GSM;
                break;
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                result = TD_SCDMA;
                break;
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                result = IWLAN;
                break;
            case TelephonyManager.NETWORK_TYPE_NR:
                result = NR;
                break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                result = UNKNOWN;
                break;
        }

        return result;
    }

    public static final Parcelable.Creator<RatEnum> CREATOR = new Parcelable.Creator<RatEnum>()
    {
        public RatEnum createFromParcel(Parcel in)
        {
            return RatEnum.values()[in.readInt()];
        }

        public RatEnum[] newArray(int size)
        {
            return new RatEnum[size];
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

package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The parts of the persistent notification that the settings screen switches on and off.
 * Parcels by ordinal.
 */
public enum PersistentNotificationComponentEnum implements Parcelable
{
    Notification,
    StatusIcon,
    Roaming,
    Wifi;

    public static final Parcelable.Creator<PersistentNotificationComponentEnum> CREATOR = new Parcelable.Creator<PersistentNotificationComponentEnum>()
    {
        public PersistentNotificationComponentEnum createFromParcel(Parcel in)
        {
            return PersistentNotificationComponentEnum.values()[in.readInt()];
        }

        public PersistentNotificationComponentEnum[] newArray(int size)
        {
            return new PersistentNotificationComponentEnum[size];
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

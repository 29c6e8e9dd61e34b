package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of a request to the app's servers: the HTTP statuses the handlers tell apart, plus
 * states that are not HTTP codes. Parcels by ordinal.
 */
public enum ServerResponseCodeEnum implements Parcelable
{
    Unknown,
    Ok,
    NotModified,
    BadRequest,
    Forbidden,
    NotFound,
    Gone,
    DataIsRoamingOnly,
    PendingServerResponse;

    public static final Parcelable.Creator<ServerResponseCodeEnum> CREATOR = new Parcelable.Creator<ServerResponseCodeEnum>()
    {
        public ServerResponseCodeEnum createFromParcel(Parcel in)
        {
            return ServerResponseCodeEnum.values()[in.readInt()];
        }

        public ServerResponseCodeEnum[] newArray(int size)
        {
            return new ServerResponseCodeEnum[size];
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

package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Category of a usage row. The usage and telephony_log tables store the ordinal, and raw SQL
 * (e.g. the trimmer's usage_category = 0) relies on Data being 0, so constants are only ever
 * appended. Message stands for texts of either kind (Sms and Mms rows).
 */
public enum UsageCategoryEnum implements Parcelable
{
    Data,
    FaceTime,
    Voice,
    Sms,
    Mms,
    Message;

    public static final Parcelable.Creator<UsageCategoryEnum> CREATOR = new Parcelable.Creator<UsageCategoryEnum>()
    {
        public UsageCategoryEnum createFromParcel(Parcel in)
        {
            return UsageCategoryEnum.values()[in.readInt()];
        }

        public UsageCategoryEnum[] newArray(int size)
        {
            return new UsageCategoryEnum[size];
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

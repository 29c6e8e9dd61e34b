package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Which database operation an ImportExportResponse reports. Parcels by ordinal.
 */
public enum ImportExportResponseTypeEnum implements Parcelable
{
    Import,
    Export;

    public static final Parcelable.Creator<ImportExportResponseTypeEnum> CREATOR = new Parcelable.Creator<ImportExportResponseTypeEnum>()
    {
        public ImportExportResponseTypeEnum createFromParcel(Parcel in)
        {
            return ImportExportResponseTypeEnum.values()[in.readInt()];
        }

        public ImportExportResponseTypeEnum[] newArray(int size)
        {
            return new ImportExportResponseTypeEnum[size];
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

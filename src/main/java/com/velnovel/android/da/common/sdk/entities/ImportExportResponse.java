package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a database import or export, sent to the UI through ICallback.
 */
public class ImportExportResponse implements Parcelable
{
    /**
     * Printed in toString in place of a null field.
     */
    private static final String NULL = "null";

    private ImportExportResponseTypeEnum mType;

    /**
     * Null when the operation gave no result.
     */
    private Boolean mResult;

    private String mPath;

    public ImportExportResponse()
    {
    }

    public ImportExportResponse(Parcel in)
    {
        readFromParcel(in);
    }

    public ImportExportResponseTypeEnum getType()
    {
        return mType;
    }

    public Boolean getResult()
    {
        return mResult;
    }

    public String getPath()
    {
        return mPath;
    }

    public void setType(ImportExportResponseTypeEnum type)
    {
        mType = type;
    }

    public void setResult(Boolean result)
    {
        mResult = result;
    }

    public void setPath(String path)
    {
        mPath = path;
    }

    /**********************************************************
     * Parcelable
     **********************************************************/

    public static final Parcelable.Creator<ImportExportResponse> CREATOR = new Parcelable.Creator<ImportExportResponse>()
    {
        public ImportExportResponse createFromParcel(Parcel in)
        {
            return new ImportExportResponse(in);
        }

        public ImportExportResponse[] newArray(int size)
        {
            return new ImportExportResponse[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The write order must match readFromParcel. The result goes as a byte: -1 for null, else 1
     * or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(mType, flags);
        dest.writeByte((byte) (mResult == null ? -1 : (mResult ? 1 : 0)));
        dest.writeString(mPath);
    }

    private void readFromParcel(Parcel in)
    {
        mType = in.readParcelable(ImportExportResponseTypeEnum.class.getClassLoader());
        byte result = in.readByte();
        mResult = result == -1 ? null : Boolean.valueOf(result == 1);
        mPath = in.readString();
    }

    private List<String> getFields()
    {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mType [%s]", mType == null ? NULL : mType.name()));
        fields.add(Logger.format("mResult [%s]", String.valueOf(mResult)));
        fields.add(Logger.format("mPath [%s]", mPath == null ? NULL : mPath));
        return fields;
    }

    @Override
    public String toString()
    {
        return StringUtils.join(getFields(), ",");
    }
}

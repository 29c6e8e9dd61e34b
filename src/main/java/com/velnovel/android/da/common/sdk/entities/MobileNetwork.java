package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A mobile operator network, identified by its mcc/mnc pair, mapped to a row in the
 * "mobile_network" table.
 */
@DatabaseTable(tableName = "mobile_network")
public class MobileNetwork implements Parcelable, Serializable
{
    /**
     * Printed in toString in place of a null field.
     */
    private static final String NULL = "null";

    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;

    @DatabaseField(columnName = "mcc")
    private String mMcc;

    @DatabaseField(columnName = "mnc")
    private String mMnc;

    @DatabaseField(columnName = "is_cdma")
    private boolean mIsCdma;

    @DatabaseField(columnName = "country", canBeNull = true)
    private String mCountry;

    @DatabaseField(columnName = "iso_country_code", canBeNull = true)
    private String mIsoCountryCode;

    /**
     * Constructor used by ORMLite
     */
    public MobileNetwork()
    {
    }

    public MobileNetwork(Parcel in)
    {
        readFromParcel(in);
    }

    public int getId()
    {
        return mId;
    }

    /**
     * Only the -1 placeholder for usage rows without a network is given an id this way; stored
     * rows get theirs from the database.
     */
    public void setId(int id)
    {
        mId = id;
    }

    public String getMcc()
    {
        return mMcc;
    }

    public void setMcc(String mcc)
    {
        mMcc = mcc;
    }

    public String getMnc()
    {
        return mMnc;
    }

    public void setMnc(String mnc)
    {
        mMnc = mnc;
    }

    public void setIsCdma(boolean isCdma)
    {
        mIsCdma = isCdma;
    }

    public String getIsoCountryCode()
    {
        return mIsoCountryCode;
    }

    public void setIsoCountryCode(String isoCountryCode)
    {
        mIsoCountryCode = isoCountryCode;
    }

    /**
     * Two networks are the same operator for a migration when mcc and mnc match.
     */
    public boolean isEquivalentForDatabaseMigration(MobileNetwork rhs)
    {
        return StringUtils.equals(mMcc, rhs.getMcc()) && StringUtils.equals(mMnc, rhs.getMnc());
    }

    /**********************************************************
     * Parcelable
     **********************************************************/

    public static final Parcelable.Creator<MobileNetwork> CREATOR = new Parcelable.Creator<MobileNetwork>()
    {
        public MobileNetwork createFromParcel(Parcel in)
        {
            return new MobileNetwork(in);
        }

        public MobileNetwork[] newArray(int size)
        {
            return new MobileNetwork[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The write order must match readFromParcel exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(mId);
        dest.writeString(mMcc);
        dest.writeString(mMnc);
        dest.writeByte((byte) (mIsCdma ? 1 : 0));
        dest.writeString(mCountry);
        dest.writeString(mIsoCountryCode);
    }

    private void readFromParcel(Parcel in)
    {
        mId = in.readInt();
        mMcc = in.readString();
        mMnc = in.readString();
        mIsCdma = in.readByte() == 1;
        mCountry = in.readString();
        mIsoCountryCode = in.readString();
    }

    /**********************************************************
     * Basic Java libraries
     **********************************************************/

    private List<String> getFields()
    {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mId [%d]", mId));
        fields.add(Logger.format("mMcc [%s]", mMcc == null ? NULL : mMcc));
        fields.add(Logger.format("mMnc [%s]", mMnc == null ? NULL : mMnc));
        fields.add(Logger.format("mIsCdma [%s]", String.valueOf(mIsCdma)));
        fields.add(Logger.format("mCountry [%s]", mCountry == null ? NULL : mCountry));
        fields.add(Logger.format("mIsoCountryCode [%s]", mIsoCountryCode == null ? NULL : mIsoCountryCode));
        return fields;
    }

    @Override
    public String toString()
    {
        return StringUtils.join(getFields(), ",");
    }

    /**
     * A network is identified by its mcc/mnc pair (the store keeps one row per pair), so the id,
     * country and cdma flag are left out.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        return isEquivalentForDatabaseMigration((MobileNetwork) o);
    }

    @Override
    public int hashCode()
    {
        int result = mMcc != null ? mMcc.hashCode() : 0;
        result = 31 * result + (mMnc != null ? mMnc.hashCode() : 0);
        return result;
    }
}

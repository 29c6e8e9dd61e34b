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
 * Maps directly to a row in the "wifi_network" table. A network is identified by its BSSID and
 * SSID (unique index wifi_network_unique_index); a missing SSID is stored as "". Serializable
 * because usage rows that reference it travel through Java serialization in UsageResponse.
 */
@DatabaseTable(tableName = "wifi_network")
public class WifiNetwork implements Parcelable, Serializable
{
    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;

    @DatabaseField(columnName = "ssid", canBeNull = false, uniqueIndexName = "wifi_network_unique_index")
    private String mSsid;

    @DatabaseField(columnName = "bssid", canBeNull = false, uniqueIndexName = "wifi_network_unique_index")
    private String mBssid;

    /**
     * True when the probe found the network open to the public (for example a hotspot).
     */
    @DatabaseField(columnName = "is_public")
    private boolean mIsPublic;

    public WifiNetwork()
    {
    }

    public WifiNetwork(Parcel in)
    {
        readFromParcel(in);
    }

    public int getId()
    {
        return mId;
    }

    public void setId(int id)
    {
        mId = id;
    }

    public String getSsid()
    {
        return mSsid;
    }

    public void setSsid(String ssid)
    {
        mSsid = ssid;
    }

    public void setBssid(String bssid)
    {
        mBssid = bssid;
    }

    public boolean getIsPublic()
    {
        return mIsPublic;
    }

    public void setIsPublic(boolean isPublic)
    {
        mIsPublic = isPublic;
    }

    /**
     * Two networks are the same network for a migration when BSSID and SSID both match.
     */
    public boolean isEquivalentForDatabaseMigration(WifiNetwork rhs)
    {
        return StringUtils.equals(mBssid, rhs.mBssid) && StringUtils.equals(mSsid, rhs.mSsid);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Field order must match readFromParcel.
        out.writeInt(mId);
        out.writeString(mSsid);
        out.writeString(mBssid);
        out.writeByte((byte) (mIsPublic ? 1 : 0));
    }

    private void readFromParcel(Parcel in)
    {
        mId = in.readInt();
        mSsid = in.readString();
        mBssid = in.readString();
        mIsPublic = in.readByte() == 1;
    }

    public static final Parcelable.Creator<WifiNetwork> CREATOR = new Parcelable.Creator<WifiNetwork>()
    {
        public WifiNetwork createFromParcel(Parcel in)
        {
            return new WifiNetwork(in);
        }

        public WifiNetwork[] newArray(int size)
        {
            return new WifiNetwork[size];
        }
    };

    private List<String> getFields()
    {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mId [%d]", mId));
        fields.add(Logger.format("mSsid [%s]", mSsid));
        fields.add(Logger.format("mBssid [%s]", mBssid));
        fields.add(Logger.format("mIsPublic [%s]", String.valueOf(mIsPublic)));
        return fields;
    }

    @Override
    public String toString()
    {
        return StringUtils.join(getFields(), ",");
    }

    /**
     * Equality is by row id, as for the other rows a usage row references.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return mId == ((WifiNetwork) o).mId;
    }

    @Override
    public int hashCode()
    {
        return mId;
    }
}

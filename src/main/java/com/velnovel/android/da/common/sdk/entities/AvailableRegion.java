package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.da.common.sdk.entities.planRecommender.Region;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A region of the country that has its own plans, as offered by the plan matcher. Mapped to a row
 * in the "available_region" table.
 */
@DatabaseTable(tableName = "available_region")
public class AvailableRegion implements Parcelable, Comparable<AvailableRegion>
{
    /**
     * Printed in toString in place of a null field.
     */
    private static final String NULL = "null";

    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;

    @DatabaseField(columnName = "name")
    private String mName;

    @DatabaseField(columnName = "region_code")
    private String mRegionCode;

    /**
     * Constructor used by ORMLite
     */
    public AvailableRegion()
    {
    }

    /**
     * Builds an unsaved region from the plan matcher's answer.
     */
    public AvailableRegion(Region region)
    {
        mName = region.getName();
        mRegionCode = region.getCode();
    }

    public AvailableRegion(Parcel in)
    {
        readFromParcel(in);
    }

    public int getId()
    {
        return mId;
    }

    public String getName()
    {
        return mName;
    }

    public String getRegionCode()
    {
        return mRegionCode;
    }

    /**
     * Orders by name, ignoring case; a null name sorts first.
     */
    @Override
    public int compareTo(AvailableRegion rhs)
    {
        String name = mName == null ? "" : mName;
        String rhsName = rhs.mName == null ? "" : rhs.mName;
        return name.compareToIgnoreCase(rhsName);
    }

    /**********************************************************
     * Parcelable
     **********************************************************/

    public static final Parcelable.Creator<AvailableRegion> CREATOR = new Parcelable.Creator<AvailableRegion>()
    {
        public AvailableRegion createFromParcel(Parcel in)
        {
            return new AvailableRegion(in);
        }

        public AvailableRegion[] newArray(int size)
        {
            return new AvailableRegion[size];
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
        dest.writeString(mName);
        dest.writeString(mRegionCode);
    }

    private void readFromParcel(Parcel in)
    {
        mId = in.readInt();
        mName = in.readString();
        mRegionCode = in.readString();
    }

    /**********************************************************
     * Basic Java libraries
     **********************************************************/

    private List<String> getFields()
    {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mId [%d]", mId));
        fields.add(Logger.format("mName [%s]", mName == null ? NULL : mName));
        fields.add(Logger.format("mRegionCode [%s]", mRegionCode == null ? NULL : mRegionCode));
        return fields;
    }

    @Override
    public String toString()
    {
        return StringUtils.join(getFields(), ",");
    }

    /**
     * Compares region code and name, not the id, so a stored region equals the same region
     * freshly read from the plan matcher.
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

        AvailableRegion that = (AvailableRegion) o;

        return StringUtils.equals(mRegionCode, that.mRegionCode) && StringUtils.equals(mName, that.mName);
    }

    @Override
    public int hashCode()
    {
        int result = mRegionCode != null ? mRegionCode.hashCode() : 0;
        result = 31 * result + (mName != null ? mName.hashCode() : 0);
        return result;
    }
}

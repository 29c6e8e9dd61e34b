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
 * A place where usage happened, mapped to a row in the "location" table. Coordinates are whole
 * millionths of a degree, so 49282730 is 49.28273 degrees. Not android.location.Location.
 */
@DatabaseTable(tableName = "location")
public class Location implements Parcelable, Serializable
{
    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;

    @DatabaseField(columnName = "latitude")
    private int mLatitude;

    @DatabaseField(columnName = "longitude")
    private int mLongitude;

    @DatabaseField(columnName = "granularity")
    private int mGranularity;

    /**
     * Accuracy of the fix in metres. Not a database column.
     */
    private float mAccuracy;

    /**
     * Time of the fix in epoch milliseconds. Not a database column.
     */
    private long mTime;

    /**
     * Constructor used by ORMLite
     */
    public Location()
    {
    }

    public Location(int latitude, int longitude, long time)
    {
        mLatitude = latitude;
        mLongitude = longitude;
        mTime = time;
    }

    public Location(Parcel in)
    {
        readFromParcel(in);
    }

    public int getId()
    {
        return mId;
    }

    public int getLatitude()
    {
        return mLatitude;
    }

    public void setLatitude(int latitude)
    {
        mLatitude = latitude;
    }

    public int getLongitude()
    {
        return mLongitude;
    }

    public void setLongitude(int longitude)
    {
        mLongitude = longitude;
    }

    public void setGranularity(int granularity)
    {
        mGranularity = granularity;
    }

    public void setAccuracy(float accuracy)
    {
        mAccuracy = accuracy;
    }

    /**
     * Two locations are the same place for a migration when their coordinates match.
     */
    public boolean isEquivalentForDatabaseMigration(Location rhs)
    {
        return mLatitude == rhs.getLatitude() && mLongitude == rhs.getLongitude();
    }

    /**********************************************************
     * Parcelable
     **********************************************************/

    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>()
    {
        public Location createFromParcel(Parcel in)
        {
            return new Location(in);
        }

        public Location[] newArray(int size)
        {
            return new Location[size];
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
        dest.writeInt(mLatitude);
        dest.writeInt(mLongitude);
        dest.writeInt(mGranularity);
        dest.writeFloat(mAccuracy);
        dest.writeLong(mTime);
    }

    private void readFromParcel(Parcel in)
    {
        mId = in.readInt();
        mLatitude = in.readInt();
        mLongitude = in.readInt();
        mGranularity = in.readInt();
        mAccuracy = in.readFloat();
        mTime = in.readLong();
    }

    /**********************************************************
     * Basic Java libraries
     **********************************************************/

    private List<String> getFields()
    {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mId [%d]", mId));
        fields.add(Logger.format("mLatitude [%d]", mLatitude));
        fields.add(Logger.format("mLongitude [%d]", mLongitude));
        fields.add(Logger.format("mGranularity [%d]", mGranularity));
        fields.add(Logger.format("mAccuracy [%f]", mAccuracy));
        fields.add(Logger.format("mTime [%d]", mTime));
        return fields;
    }

    @Override
    public String toString()
    {
        return StringUtils.join(getFields(), ",");
    }

    /**
     * Compares the stored place only: coordinates and granularity. The id, accuracy and fix time
     * are left out.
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

        Location that = (Location) o;

        return mLatitude == that.mLatitude
                && mLongitude == that.mLongitude
                && mGranularity == that.mGranularity;
    }

    @Override
    public int hashCode()
    {
        int result = mLatitude;
        result = 31 * result + mLongitude;
        result = 31 * result + mGranularity;
        return result;
    }
}

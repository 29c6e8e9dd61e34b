package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A latitude/longitude box used to keep only the usage recorded inside it. Bounds are whole
 * millionths of a degree, the unit Location uses, and are inclusive.
 */
public class GeoRegion implements Parcelable
{
    private int mMinLatitude;

    private int mMinLongitude;

    private int mMaxLatitude;

    private int mMaxLongitude;

    public GeoRegion(int minLatitude, int minLongitude, int maxLatitude, int maxLongitude)
    {
        mMinLatitude = minLatitude;
        mMinLongitude = minLongitude;
        mMaxLatitude = maxLatitude;
        mMaxLongitude = maxLongitude;
    }

    public GeoRegion(Parcel in)
    {
        mMinLatitude = in.readInt();
        mMinLongitude = in.readInt();
        mMaxLatitude = in.readInt();
        mMaxLongitude = in.readInt();
    }

    /**
     * True when the point lies inside the box or on its edge. For example, the box 0,0 to
     * 1000000,1000000 contains 1000000,500000.
     */
    public boolean contains(int latitude, int longitude)
    {
        return latitude >= mMinLatitude && latitude <= mMaxLatitude
                && longitude >= mMinLongitude && longitude <= mMaxLongitude;
    }

    public static final Parcelable.Creator<GeoRegion> CREATOR = new Parcelable.Creator<GeoRegion>()
    {
        public GeoRegion createFromParcel(Parcel in)
        {
            return new GeoRegion(in);
        }

        public GeoRegion[] newArray(int size)
        {
            return new GeoRegion[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The order matches the Parcel constructor: min latitude, min longitude, max latitude, max
     * longitude.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(mMinLatitude);
        dest.writeInt(mMinLongitude);
        dest.writeInt(mMaxLatitude);
        dest.writeInt(mMaxLongitude);
    }
}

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
 * A SIM subscriber, known only by hashes of its IMSI and phone number, mapped to a row in the
 * "mobile_subscriber" table. A hash of "-1" stands for a value the device did not give.
 */
@DatabaseTable(tableName = "mobile_subscriber")
public class MobileSubscriber implements Parcelable, Serializable
{
    /**
     * Printed in toString in place of a null field.
     */
    private static final String NULL = "null";

    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;

    /**
     * The network that issued the SIM. Loaded together with the subscriber, and inserted with it
     * when it has no row yet.
     */
    @DatabaseField(columnName = "mobile_network_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, canBeNull = true)
    private MobileNetwork mHomeNetwork;

    /**
     * The store looks subscribers up by this hash, hence the index.
     */
    @DatabaseField(columnName = "hashed_imsi", indexName = "mobile_subscriber_index")
    private String mHashedIMSI;

    @DatabaseField(columnName = "md5_hashed_imsi", canBeNull = true)
    private String mMD5HashedIMSI;

    @DatabaseField(columnName = "hashed_phone_number", canBeNull = true)
    private String mHashedPhoneNumber;

    /**
     * Constructor used by ORMLite
     */
    public MobileSubscriber()
    {
    }

    public MobileSubscriber(Parcel in)
    {
        readFromParcel(in);
    }

    public int getId()
    {
        return mId;
    }

    public MobileNetwork getHomeNetwork()
    {
        return mHomeNetwork;
    }

    public void setHomeNetwork(MobileNetwork homeNetwork)
    {
        mHomeNetwork = homeNetwork;
    }

    public String getHashedIMSI()
    {
        return mHashedIMSI;
    }

    public void setHashedIMSI(String hashedIMSI)
    {
        mHashedIMSI = hashedIMSI;
    }

    public String getMD5HashedIMSI()
    {
        return mMD5HashedIMSI;
    }

    public void setMD5HashedIMSI(String md5HashedIMSI)
    {
        mMD5HashedIMSI = md5HashedIMSI;
    }

    public void setHashedPhoneNumber(String hashedPhoneNumber)
    {
        mHashedPhoneNumber = hashedPhoneNumber;
    }

    /**
     * Two subscribers are the same SIM for a migration when their hashed IMSIs match.
     */
    public boolean isEquivalentForDatabaseMigration(MobileSubscriber rhs)
    {
        return StringUtils.equals(mHashedIMSI, rhs.getHashedIMSI());
    }

    /**********************************************************
     * Parcelable
     **********************************************************/

    public static final Parcelable.Creator<MobileSubscriber> CREATOR = new Parcelable.Creator<MobileSubscriber>()
    {
        public MobileSubscriber createFromParcel(Parcel in)
        {
            return new MobileSubscriber(in);
        }

        public MobileSubscriber[] newArray(int size)
        {
            return new MobileSubscriber[size];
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
        dest.writeParcelable(mHomeNetwork, flags);
        dest.writeString(mHashedIMSI);
        dest.writeString(mMD5HashedIMSI);
        dest.writeString(mHashedPhoneNumber);
    }

    private void readFromParcel(Parcel in)
    {
        mId = in.readInt();
        mHomeNetwork = in.readParcelable(MobileNetwork.class.getClassLoader());
        mHashedIMSI = in.readString();
        mMD5HashedIMSI = in.readString();
        mHashedPhoneNumber = in.readString();
    }

    /**********************************************************
     * Basic Java libraries
     **********************************************************/

    private List<String> getFields()
    {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mId [%d]", mId));
        fields.add(Logger.format("mHomeNetwork [%s]", mHomeNetwork == null ? NULL : mHomeNetwork.getId()));
        fields.add(Logger.format("mHashedIMSI [%s]", mHashedIMSI == null ? NULL : mHashedIMSI));
        fields.add(Logger.format("mMD5HashedIMSI [%s]", mMD5HashedIMSI == null ? NULL : mMD5HashedIMSI));
        fields.add(Logger.format("mHashedPhoneNumber [%s]", mHashedPhoneNumber == null ? NULL : mHashedPhoneNumber));
        return fields;
    }

    @Override
    public String toString()
    {
        return StringUtils.join(getFields(), ",");
    }

    /**
     * An id of 0 means the row is not stored yet, so the subscribers are compared by hashed IMSI;
     * otherwise the database id alone decides.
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

        MobileSubscriber that = (MobileSubscriber) o;

        if (mId == 0 || that.mId == 0)
        {
            return isEquivalentForDatabaseMigration(that);
        }
        return mId == that.mId;
    }

    /**
     * Uses the hashed IMSI, which a stored row keeps for its id, so equal subscribers hash alike.
     */
    @Override
    public int hashCode()
    {
        return mHashedIMSI != null ? mHashedIMSI.hashCode() : 0;
    }
}

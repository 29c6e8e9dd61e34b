package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.da.common.sdk.interfaces.IGroup;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Maps directly to a row in the "shared_plan_group" table: the group of users and devices that
 * share one plan, belonging to one mobile subscriber. It also travels as a Parcelable.
 */
@DatabaseTable(tableName = "shared_plan_group")
public class SharedPlanGroup implements Parcelable, Serializable, IGroup
{
    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;

    @DatabaseField(columnName = "mobile_subscriber_id", foreign = true, foreignAutoRefresh = true)
    private MobileSubscriber mMobileSubscriber;

    /**
     * Null while the server has not created the group.
     */
    @DatabaseField(columnName = "server_group_id")
    private String mServerGroupId;

    /**
     * True when this device created the group.
     */
    @DatabaseField(columnName = "am_group_owner")
    private boolean mAmGroupOwner;

    /**
     * Stored by name; rows from before quotas existed hold "Unknown".
     */
    @DatabaseField(columnName = "quota_type", canBeNull = false)
    private SharedPlanQuotaTypeEnum mQuotaType = SharedPlanQuotaTypeEnum.Unknown;

    @DatabaseField(columnName = "hashed_admin_password")
    private String mHashedAdminPassword;

    /**
     * The PIN other devices use to join; may be null.
     */
    @DatabaseField(columnName = "group_pin")
    private String mGroupPin;

    /**
     * Stored as milliseconds since the epoch; null when no PIN expiry is known.
     */
    @DatabaseField(columnName = "pin_expiry_timestamp", dataType = DataType.DATE_LONG)
    private Date mPinExpiryTimestamp;

    /**
     * Last-Modified values the server sent for the group details and the group stats.
     */
    @DatabaseField(columnName = "server_group_details_last_modified_time")
    private String mServerGroupDetailsLastModifiedTime;

    @DatabaseField(columnName = "server_stats_last_modified_time")
    private String mServerGroupStatsLastModifiedTime;

    public SharedPlanGroup()
    {
    }

    public SharedPlanGroup(Parcel in)
    {
        readFromParcel(in);
    }

    public int getId()
    {
        return mId;
    }

    @Override
    public MobileSubscriber getMobileSubscriber()
    {
        return mMobileSubscriber;
    }

    @Override
    public String getServerGroupId()
    {
        return mServerGroupId;
    }

    public void setServerGroupId(String serverGroupId)
    {
        mServerGroupId = serverGroupId;
    }

    public boolean getAmGroupOwner()
    {
        return mAmGroupOwner;
    }

    public void setAmGroupOwner(boolean amGroupOwner)
    {
        mAmGroupOwner = amGroupOwner;
    }

    public SharedPlanQuotaTypeEnum getQuotaType()
    {
        return mQuotaType;
    }

    public void setQuotaType(SharedPlanQuotaTypeEnum quotaType)
    {
        mQuotaType = quotaType;
    }

    @Override
    public String getGroupPin()
    {
        return mGroupPin;
    }

    public void setGroupPin(String groupPin)
    {
        mGroupPin = groupPin;
    }

    public void setPinExpiryTimestamp(Date pinExpiryTimestamp)
    {
        mPinExpiryTimestamp = pinExpiryTimestamp;
    }

    /**
     * True once the PIN's expiry time has passed; a group without an expiry time never expires.
     */
    public boolean getHasPinExpired()
    {
        return mPinExpiryTimestamp != null && mPinExpiryTimestamp.getTime() <= System.currentTimeMillis();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Field order must match readFromParcel. A null date is sent as 0 and read back as null.
        out.writeInt(mId);
        out.writeParcelable(mMobileSubscriber, flags);
        out.writeString(mServerGroupId);
        out.writeByte((byte) (mAmGroupOwner ? 1 : 0));
        out.writeParcelable(mQuotaType, flags);
        out.writeString(mHashedAdminPassword);
        out.writeString(mGroupPin);
        out.writeLong(mPinExpiryTimestamp == null ? 0 : mPinExpiryTimestamp.getTime());
        out.writeString(mServerGroupDetailsLastModifiedTime);
        out.writeString(mServerGroupStatsLastModifiedTime);
    }

    private void readFromParcel(Parcel in)
    {
        mId = in.readInt();
        mMobileSubscriber = in.readParcelable(MobileSubscriber.class.getClassLoader());
        mServerGroupId = in.readString();
        mAmGroupOwner = in.readByte() == 1;
        mQuotaType = in.readParcelable(SharedPlanQuotaTypeEnum.class.getClassLoader());
        mHashedAdminPassword = in.readString();
        mGroupPin = in.readString();
        long pinExpiryTimestamp = in.readLong();
        mPinExpiryTimestamp = pinExpiryTimestamp == 0 ? null : new Date(pinExpiryTimestamp);
        mServerGroupDetailsLastModifiedTime = in.readString();
        mServerGroupStatsLastModifiedTime = in.readString();
    }

    public static final Parcelable.Creator<SharedPlanGroup> CREATOR = new Parcelable.Creator<SharedPlanGroup>()
    {
        public SharedPlanGroup createFromParcel(Parcel in)
        {
            return new SharedPlanGroup(in);
        }

        public SharedPlanGroup[] newArray(int size)
        {
            return new SharedPlanGroup[size];
        }
    };

    private List<String> getFields()
    {
        // The hashed admin password is left out of the log text.
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mId [%d]", mId));
        fields.add(Logger.format("mMobileSubscriber [%d]", mMobileSubscriber == null ? 0 : mMobileSubscriber.getId()));
        fields.add(Logger.format("mServerGroupId [%s]", mServerGroupId));
        fields.add(Logger.format("mAmGroupOwner [%s]", String.valueOf(mAmGroupOwner)));
        fields.add(Logger.format("mQuotaType [%s]", mQuotaType == null ? null : mQuotaType.name()));
        fields.add(Logger.format("mGroupPin [%s]", mGroupPin));
        fields.add(Logger.format("mPinExpiryTimestamp [%d]", mPinExpiryTimestamp == null ? 0 : mPinExpiryTimestamp.getTime()));
        fields.add(Logger.format("mServerGroupDetailsLastModifiedTime [%s]", mServerGroupDetailsLastModifiedTime));
        fields.add(Logger.format("mServerGroupStatsLastModifiedTime [%s]", mServerGroupStatsLastModifiedTime));
        return fields;
    }

    @Override
    public String toString()
    {
        return StringUtils.join(getFields(), ",");
    }

    /**
     * Equality is by row id, as for SharedPlanDevice; SharedPlanPlanConfig.isStateEqual compares
     * groups this way.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return mId == ((SharedPlanGroup) o).mId;
    }

    @Override
    public int hashCode()
    {
        return mId;
    }
}

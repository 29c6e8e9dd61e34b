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
 * Maps directly to a row in the "shared_plan_user" table: a member of a shared plan group, who owns
 * one or more SharedPlanDevices. It also travels as a Parcelable.
 */
@DatabaseTable(tableName = "shared_plan_user")
public class SharedPlanUser implements Parcelable, Serializable
{
    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;

    @DatabaseField(columnName = "server_user_id")
    private String mServerUserId;

    @DatabaseField(columnName = "shared_plan_group_id", foreign = true, foreignAutoRefresh = true)
    private SharedPlanGroup mSharedPlanGroup;

    @DatabaseField(columnName = "display_name")
    private String mDisplayName;

    public SharedPlanUser()
    {
    }

    public SharedPlanUser(Parcel in)
    {
        readFromParcel(in);
    }

    public int getId()
    {
        return mId;
    }

    public SharedPlanGroup getSharedPlanGroup()
    {
        return mSharedPlanGroup;
    }

    public void setSharedPlanGroup(SharedPlanGroup sharedPlanGroup)
    {
        mSharedPlanGroup = sharedPlanGroup;
    }

    public String getDisplayName()
    {
        return mDisplayName;
    }

    public void setDisplayName(String displayName)
    {
        mDisplayName = displayName;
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
        out.writeString(mServerUserId);
        out.writeParcelable(mSharedPlanGroup, flags);
        out.writeString(mDisplayName);
    }

    private void readFromParcel(Parcel in)
    {
        mId = in.readInt();
        mServerUserId = in.readString();
        mSharedPlanGroup = in.readParcelable(SharedPlanGroup.class.getClassLoader());
        mDisplayName = in.readString();
    }

    public static final Parcelable.Creator<SharedPlanUser> CREATOR = new Parcelable.Creator<SharedPlanUser>()
    {
        public SharedPlanUser createFromParcel(Parcel in)
        {
            return new SharedPlanUser(in);
        }

        public SharedPlanUser[] newArray(int size)
        {
            return new SharedPlanUser[size];
        }
    };

    private List<String> getFields()
    {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mId [%d]", mId));
        fields.add(Logger.format("mServerUserId [%s]", mServerUserId));
        fields.add(Logger.format("mSharedPlanGroup [%d]", mSharedPlanGroup == null ? 0 : mSharedPlanGroup.getId()));
        fields.add(Logger.format("mDisplayName [%s]", mDisplayName));
        return fields;
    }

    @Override
    public String toString()
    {
        return StringUtils.join(getFields(), ",");
    }
}

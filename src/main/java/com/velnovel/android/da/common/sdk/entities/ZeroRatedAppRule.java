package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps directly to a row in the "zero_rated_app_rule" table: the app's traffic does not count
 * against the plan config. Both references are loaded with the rule.
 */
@DatabaseTable(tableName = "zero_rated_app_rule")
public class ZeroRatedAppRule implements Parcelable
{
    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;

    @DatabaseField(columnName = "plan_config_id", canBeNull = false, foreign = true, foreignAutoRefresh = true)
    private PlanConfig mPlanConfig;

    @DatabaseField(columnName = "app_id", canBeNull = false, foreign = true, foreignAutoRefresh = true)
    private App mApp;

    public ZeroRatedAppRule()
    {
    }

    public ZeroRatedAppRule(Parcel in)
    {
        readFromParcel(in);
    }

    public int getId()
    {
        return mId;
    }

    public PlanConfig getPlanConfig()
    {
        return mPlanConfig;
    }

    public void setPlanConfig(PlanConfig planConfig)
    {
        mPlanConfig = planConfig;
    }

    public App getApp()
    {
        return mApp;
    }

    public void setApp(App app)
    {
        mApp = app;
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
        out.writeParcelable(mPlanConfig, flags);
        out.writeParcelable(mApp, flags);
    }

    private void readFromParcel(Parcel in)
    {
        mId = in.readInt();
        mPlanConfig = in.readParcelable(PlanConfig.class.getClassLoader());
        mApp = in.readParcelable(App.class.getClassLoader());
    }

    public static final Parcelable.Creator<ZeroRatedAppRule> CREATOR = new Parcelable.Creator<ZeroRatedAppRule>()
    {
        public ZeroRatedAppRule createFromParcel(Parcel in)
        {
            return new ZeroRatedAppRule(in);
        }

        public ZeroRatedAppRule[] newArray(int size)
        {
            return new ZeroRatedAppRule[size];
        }
    };

    @Override
    public String toString()
    {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mId [%d]", mId));
        fields.add(Logger.format("mPlanConfig [%d]", mPlanConfig == null ? 0 : mPlanConfig.getId()));
        fields.add(Logger.format("mApp [%s]", mApp == null ? null : mApp.getPackageName()));
        return StringUtils.join(fields, ",");
    }
}

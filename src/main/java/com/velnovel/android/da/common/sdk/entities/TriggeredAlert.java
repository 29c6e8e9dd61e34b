package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.da.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.da.common.sdk.interfaces.ITriggeredAlert;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Maps directly to a row in the "triggered_alert" table: one firing of an alert rule of a
 * plan config. It stays unacknowledged until the user (or the engine) acknowledges it.
 */
@DatabaseTable(tableName = "triggered_alert")
public class TriggeredAlert implements Parcelable, ITriggeredAlert
{
    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;

    /**
     * The moment the alert fired, stored as milliseconds since the epoch.
     */
    @DatabaseField(columnName = "timestamp", dataType = DataType.DATE_LONG)
    private Date mTriggerTimestamp;

    /**
     * Offset of the local time zone from UTC in milliseconds when the alert fired; written
     * together with the timestamp.
     */
    @DatabaseField(columnName = "timestamp_offset")
    private int mTimestampOffset;

    /**
     * Free text of the alert; for some automatic rules a byte count as a decimal string.
     */
    @DatabaseField(columnName = "description")
    private String mDescription;

    @DatabaseField(columnName = "alert_rule_id", foreign = true, foreignAutoRefresh = true)
    private AlertRule mAlertRule;

    @DatabaseField(columnName = "acknowledged")
    private boolean mAcknowledged;

    public TriggeredAlert()
    {
    }

    public TriggeredAlert(Parcel in)
    {
        readFromParcel(in);
    }

    @Override
    public int getId()
    {
        return mId;
    }

    @Override
    public Date getTriggerTimestamp()
    {
        return mTriggerTimestamp;
    }

    @Override
    public void setTriggerTimestamp(Date triggerTimestamp)
    {
        mTriggerTimestamp = triggerTimestamp;
    }

    @Override
    public void setTimestampOffset(int timestampOffset)
    {
        mTimestampOffset = timestampOffset;
    }

    @Override
    public String getDescription()
    {
        return mDescription;
    }

    @Override
    public void setDescription(String description)
    {
        mDescription = description;
    }

    @Override
    public IAlertRule getAlertRule()
    {
        return mAlertRule;
    }

    /**
     * Any rule that is not a AlertRule throws ClassCastException here.
     */
    @Override
    public void setAlertRule(IAlertRule alertRule)
    {
        mAlertRule = (AlertRule) alertRule;
    }

    @Override
    public boolean getAcknowledged()
    {
        return mAcknowledged;
    }

    @Override
    public void setAcknowledged(boolean acknowledged)
    {
        mAcknowledged = acknowledged;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Field order must match readFromParcel. A null timestamp is sent as 0 and read back as
        // null.
        out.writeInt(mId);
        out.writeLong(mTriggerTimestamp == null ? 0 : mTriggerTimestamp.getTime());
        out.writeInt(mTimestampOffset);
        out.writeString(mDescription);
        out.writeParcelable(mAlertRule, flags);
        out.writeByte((byte) (mAcknowledged ? 1 : 0));
    }

    private void readFromParcel(Parcel in)
    {
        mId = in.readInt();
        long triggerTimestamp = in.readLong();
        mTriggerTimestamp = triggerTimestamp == 0 ? null : new Date(triggerTimestamp);
        mTimestampOffset = in.readInt();
        mDescription = in.readString();
        mAlertRule = in.readParcelable(AlertRule.class.getClassLoader());
        mAcknowledged = in.readByte() == 1;
    }

    public static final Parcelable.Creator<TriggeredAlert> CREATOR = new Parcelable.Creator<TriggeredAlert>()
    {
        public TriggeredAlert createFromParcel(Parcel in)
        {
            return new TriggeredAlert(in);
        }

        public TriggeredAlert[] newArray(int size)
        {
            return new TriggeredAlert[size];
        }
    };

    private List<String> getFields()
    {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mId [%d]", mId));
        fields.add(Logger.format("mTriggerTimestamp [%d]", mTriggerTimestamp == null ? 0 : mTriggerTimestamp.getTime()));
        fields.add(Logger.format("mTimestampOffset [%d]", mTimestampOffset));
        fields.add(Logger.format("mDescription [%s]", mDescription));
        fields.add(Logger.format("mAlertRule [%d]", mAlertRule == null ? 0 : mAlertRule.getId()));
        fields.add(Logger.format("mAcknowledged [%s]", String.valueOf(mAcknowledged)));
        return fields;
    }

    @Override
    public String toString()
    {
        return StringUtils.join(getFields(), ",");
    }

    /**
     * Equality is by row id, so a copy that came through a parcel matches the alert the engine
     * keeps in its sets.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return mId == ((TriggeredAlert) o).mId;
    }

    @Override
    public int hashCode()
    {
        return mId;
    }
}

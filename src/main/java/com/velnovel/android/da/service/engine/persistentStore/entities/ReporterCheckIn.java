package com.velnovel.android.da.service.engine.persistentStore.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.da.common.sdk.entities.CheckInReasonEnum;
import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.util.StringFormatUtil;

import java.util.Date;

/**
 * A check-in waiting to be reported, mapped to a row in the "reporter_check_in" table. A new
 * check-in is stamped with the current time and starts out Pending.
 */
@DatabaseTable(tableName = "reporter_check_in")
public class ReporterCheckIn
{
    @DatabaseField(columnName = "id", generatedId = true)
    public int id;

    /** When the check-in was recorded, stored as epoch milliseconds. */
    @DatabaseField(columnName = "timestamp", dataType = DataType.DATE_LONG)
    public Date timestamp;

    @DatabaseField(columnName = "reason")
    public CheckInReasonEnum reason;

    /** Stored by name. */
    @DatabaseField(columnName = "status")
    public CheckInStatusEnum status;

    /** When the status last changed to Sent; null until then. */
    @DatabaseField(columnName = "status_time", dataType = DataType.DATE_LONG, canBeNull = true)
    public Date statusTime;

    @DatabaseField(columnName = "mobile_subscriber_id", foreign = true, foreignAutoRefresh = true, canBeNull = true)
    public MobileSubscriber subscriber;

    @DatabaseField(columnName = "os_version")
    public String osVersion;

    public ReporterCheckIn()
    {
        this.timestamp = new Date();
        this.status = CheckInStatusEnum.Pending;
    }

    @Override
    public String toString()
    {
        return StringFormatUtil.format("ReporterCheckIn(id [%d], timestamp [%d], reason [%s], status [%s], osVersion [%s])",
                id,
                timestamp == null ? 0L : timestamp.getTime(),
                reason == null ? "null" : reason.name(),
                status == null ? "null" : status.name(),
                osVersion);
    }
}

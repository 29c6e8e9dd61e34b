package com.velnovel.android.da.common.sdk.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Maps directly to a row in the "shared_plan_usage" table: the bytes one device of a shared plan
 * used under a shared plan config at a time. The store sums the "usage" column per group or
 * device, joining through the device row.
 */
@DatabaseTable(tableName = "shared_plan_usage")
public class SharedPlanUsage
{
    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;

    /**
     * Stored as milliseconds since the epoch.
     */
    @DatabaseField(columnName = "timestamp", dataType = DataType.DATE_LONG)
    private Date mTimestamp;

    @DatabaseField(columnName = "usage")
    private long mUsage;

    @DatabaseField(columnName = "shared_plan_plan_config_id", foreign = true)
    private SharedPlanPlanConfig mSharedPlanPlanConfig;

    @DatabaseField(columnName = "shared_plan_device_id", foreign = true)
    private SharedPlanDevice mSharedPlanDevice;

    @DatabaseField(columnName = "flags")
    private byte mFlags;

    /**
     * ORMLite builds rows through this no-argument constructor.
     */
    public SharedPlanUsage()
    {
    }
}

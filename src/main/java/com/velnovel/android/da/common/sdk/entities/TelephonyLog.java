package com.velnovel.android.da.common.sdk.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps directly to a row in the "telephony_log" table. Each row marks one call-log, SMS or MMS
 * entry of the phone (its id in the phone's provider) as already counted as usage. The pair
 * (usage_category, log_id) is unique.
 */
@DatabaseTable(tableName = "telephony_log")
public class TelephonyLog
{
    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;

    /**
     * Stored as the ordinal, like the usage table's category.
     */
    @DatabaseField(columnName = "usage_category", dataType = DataType.ENUM_INTEGER, uniqueIndexName = "telephony_log_unique_index")
    private UsageCategoryEnum mUsageCategory;

    @DatabaseField(columnName = "log_id", uniqueIndexName = "telephony_log_unique_index")
    private int mLogId;

    public TelephonyLog()
    {
    }

    public int getId()
    {
        return mId;
    }

    public void setUsageCategory(UsageCategoryEnum usageCategory)
    {
        mUsageCategory = usageCategory;
    }

    public void setLogId(int logId)
    {
        mLogId = logId;
    }

    @Override
    public String toString()
    {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mId [%d]", mId));
        fields.add(Logger.format("mUsageCategory [%s]", mUsageCategory == null ? null : mUsageCategory.name()));
        fields.add(Logger.format("mLogId [%d]", mLogId));
        return StringUtils.join(fields, ",");
    }
}

package com.velnovel.android.da.service.engine.persistentStore.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.da.common.sdk.entities.AppVersion;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.util.StringFormatUtil;

import java.util.Date;

/**
 * One install, upgrade, reinstall or uninstall of an app version, mapped to a row in the
 * "app_installation_event" table.
 */
@DatabaseTable(tableName = "app_installation_event")
public class AppInstallationEvent
{
    @DatabaseField(columnName = "id", generatedId = true)
    public int id;

    @DatabaseField(columnName = "app_version_id", foreign = true, foreignAutoRefresh = true, canBeNull = false)
    public AppVersion appVersion;

    /** Stored as the ordinal. */
    @DatabaseField(columnName = "event_type", dataType = DataType.ENUM_INTEGER, canBeNull = false)
    public AppInstallationEventTypeEnum type;

    @DatabaseField(columnName = "plan_config_id", foreign = true, foreignAutoRefresh = true, canBeNull = false)
    public PlanConfig planConfig;

    /** Stored as epoch milliseconds. */
    @DatabaseField(columnName = "timestamp", dataType = DataType.DATE_LONG, canBeNull = false)
    public Date date;

    public AppInstallationEvent()
    {
    }

    public final int getId()
    {
        return id;
    }

    @Override
    public String toString()
    {
        return StringFormatUtil.format("AppInstallationEvent(id [%d], appVersionId [%d], type [%s], planConfigId [%d], timestamp [%d])",
                id,
                appVersion == null ? -1 : appVersion.getId(),
                type == null ? "null" : type.name(),
                planConfig == null ? -1 : planConfig.getId(),
                date == null ? 0L : date.getTime());
    }
}

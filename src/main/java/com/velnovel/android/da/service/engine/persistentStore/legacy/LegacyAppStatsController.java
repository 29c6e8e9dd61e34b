/*
 * Reads data-usage records from the legacy app_stats table and converts each row into a
 * LegacyUsageItem whose legacy ids are replaced by new ids from upgradeMappings.
 * getEarliestStartTime reports the oldest start_time, and fetchUsage reads the rows in a half-open
 * time window. Each mapping key is "<name>|<legacy id>", the same form
 * LegacyBaseController.buildUpgradeMapping produces. A row that fails to convert is logged and
 * skipped without affecting the other rows.
 */
package com.velnovel.android.da.service.engine.persistentStore.legacy;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringFormatUtil;
import com.velnovel.android.da.common.util.StringUtils;
import com.velnovel.android.da.service.engine.persistentStore.entities.LegacyUsageItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public final class LegacyAppStatsController extends LegacyBaseController
{
    // +---------------------------------------------------------------------+
    // | Constants                                                           |
    // +---------------------------------------------------------------------+
    private static final String logTag = StringUtils.truncate("LegacyAppStatsController", 23);

    // +---------------------------------------------------------------------+
    // | Ops                                                                 |
    // +---------------------------------------------------------------------+
    public static long getEarliestStartTime(SQLiteDatabase database)
    {
        // MIN over an empty table still returns one row, but its value is null;
        // parseTimestamp(null) returns null, so that case reaches the MAX_VALUE branch.
        Date earliest = queryFirstDate(database, "SELECT MIN(start_time) as earliest FROM app_stats", "earliest");

        if (earliest != null)
        {
            return earliest.getTime();
        }
        else
        {
            // Long.MAX_VALUE stands for "no records". It is larger than any real time, so taking
            // the minimum with other tables' earliest times ignores this table.
            return Long.MAX_VALUE;
        }
    }

    public static List<LegacyUsageItem> fetchUsage(SQLiteDatabase database, long startTimeMillis, long endTimeMillis, Map<String, Integer> upgradeMappings)
    {
        Cursor cursor = null;
        List<LegacyUsageItem> results = new ArrayList<LegacyUsageItem>();

        try
        {
            String startDateString = IntervalDates.formatUtcTimestamp(new Date(startTimeMillis));
            String endDateString = IntervalDates.formatUtcTimestamp(new Date(endTimeMillis));

            // The window is start-inclusive and end-exclusive, so adjacent windows that share a
            // boundary never count the same row twice.
            String query = String.format("SELECT * FROM app_stats WHERE start_time >= '%s' AND start_time < '%s'", startDateString, endDateString);

            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst())
            {
                Map<String, Integer> columnsMap = mapColumnNames(cursor);

                do
                {
                    LegacyUsageItem obj = buildUsageItem(cursor, columnsMap, upgradeMappings);
                    // A null item marks a row that failed to convert; skipping it keeps the rest
                    // of the window.
                    if (obj != null)
                    {
                        results.add(obj);
                    }
                } while (cursor.moveToNext());
            }
        }
        catch(Exception ex)
        {
            Logger.error(logTag, ex.toString());
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        Logger.format("<--> fetchUsage(startDate [%d], endDate [%d], records [%d])", startTimeMillis, endTimeMillis, results.size());
        return results;
    }

    private static LegacyUsageItem buildUsageItem(Cursor cursor, Map<String, Integer> columnsMap, Map<String, Integer> upgradeMappings)
    {
        LegacyUsageItem item = new LegacyUsageItem();
        try
        {
            int column = columnsMap.get("operator_id");
            // A null operator_id becomes -1, so its lookups use keys such as
            // "operator_id_mobile_network_id|-1", which normally match nothing.
            int operatorId = (cursor.isNull(column)) ? -1 : cursor.getInt(column);

            int startLocId = -1;
            // When the table has no location_id column, the id stays -1 instead of throwing on the
            // missing map entry.
            if (columnsMap.containsKey("location_id"))
            {
                column = columnsMap.get("location_id");
                startLocId = (cursor.isNull(column)) ? -1 : cursor.getInt(column);
            }

            column = columnsMap.get("net_type_id");
            int netTypeId = cursor.getInt(column);

            column = columnsMap.get("package_id");
            int packageId = (cursor.isNull(column)) ? -1 : cursor.getInt(column);

            column = columnsMap.get("wifi_id");
            int wifiId = (cursor.isNull(column)) ? -1:cursor.getInt(column);

            // The plan id is resolved in two steps. The operator id maps to a legacy plan id, and
            // that id maps to the new plan id. For example, "operator_id_legacy_plan_id|7"→2
            // followed by "plan_id|2"→15 gives 15. If either step is missing, planId is null.
            Integer planIdObj = upgradeMappings.get( StringFormatUtil.format("%s|%d", "operator_id_legacy_plan_id", operatorId));
            Integer planId = (planIdObj == null) ? null : upgradeMappings.get( StringFormatUtil.format("%s|%d", "plan_id", planIdObj));
            Integer operatorIdObj = upgradeMappings.get( StringFormatUtil.format("%s|%d", "operator_id_mobile_network_id", operatorId));
            // Each of the other ids maps directly to its new id, and an unmapped id leaves that
            // field null.
            Integer wifiIdObj = upgradeMappings.get( StringFormatUtil.format("%s|%d", "wifi_id", wifiId));
            Integer locationIdObj = upgradeMappings.get( StringFormatUtil.format("%s|%d", "location_id", startLocId));
            Integer packageIdObj = upgradeMappings.get( StringFormatUtil.format("%s|%d", "package_id", packageId));

            // The enum's ordinal is stored, so changing the order of UsageCategoryEnum changes
            // what stored items mean.
            item.usageCategory = UsageCategoryEnum.Data.ordinal();
            // A null start_time makes parseTimestamp return null, and getTime then throws, so the
            // row is dropped. Unparseable text instead becomes the current time.
            item.startTime = parseTimestamp(cursor.getString(columnsMap.get("start_time"))).getTime();
            item.gmtOffset = cursor.getInt(columnsMap.get("gmt_offset"));
            item.downloadedBytes = cursor.getLong(columnsMap.get("bytes_dl"));
            item.uploadedBytes = cursor.getLong(columnsMap.get("bytes_ul"));

            item.netTypeId = netTypeId;

            item.planId = planId;
            item.packageId = packageIdObj;
            item.locationId = locationIdObj;
            item.mobileNetworkId = operatorIdObj;
            item.wifiId = wifiIdObj;

        }
        catch (Exception e)
        {
            Logger.error(logTag, Logger.format("Error [%s]", e.getMessage()));
            // Any failure discards the whole item, so the caller never sees a partly filled
            // record.
            item = null;
        }

        return item;
    }
}

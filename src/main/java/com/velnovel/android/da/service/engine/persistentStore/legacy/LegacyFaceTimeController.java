/*
 * Reads call records from the legacy face_time table and converts each row into a LegacyUsageItem
 * whose legacy ids are replaced by new ids from upgradeMappings. getEarliestStartTime reports the
 * oldest start_time. fetchUsage selects calls by end_time within a half-open window and stores
 * each call's length in milliseconds in the byte field. A row that fails to convert is logged and
 * skipped.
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

public final class LegacyFaceTimeController extends LegacyBaseController
{
    // +---------------------------------------------------------------------+
    // | Constants                                                           |
    // +---------------------------------------------------------------------+
    private static final String logTag = StringUtils.truncate("LegacyFaceTimeController", 23);

    // +---------------------------------------------------------------------+
    // | Ops                                                                 |
    // +---------------------------------------------------------------------+
    public static long getEarliestStartTime(SQLiteDatabase database)
    {
        // An empty table yields a null MIN, which becomes null here and then Long.MAX_VALUE.
        Date earliest = queryFirstDate(database, "SELECT MIN(start_time) as earliest FROM face_time", "earliest");
        if (earliest != null)
        {
            return earliest.getTime();
        }
        else
        {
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

            // Rows are chosen by end_time, so a call that spans a window boundary belongs to the
            // window in which it ended, even though its item records the start time.
            String query = String.format("SELECT * FROM face_time WHERE end_time >= '%s' AND end_time < '%s'", startDateString, endDateString);
            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst())
            {
                Map<String, Integer> columnsMap = mapColumnNames(cursor);

                do
                {
                    LegacyUsageItem obj = buildUsageItem(cursor, columnsMap, upgradeMappings);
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
            int operatorId = (cursor.isNull(column)) ? -1 : cursor.getInt(column);

            int startLocId = -1;
            // When the table has no start_loc_id column, the location id stays -1.
            if (columnsMap.containsKey("start_loc_id"))
            {
                column = columnsMap.get("start_loc_id");
                startLocId = (cursor.isNull(column)) ? -1 : cursor.getInt(column);
            }

            column = columnsMap.get("package_id");
            int packageId = (cursor.isNull(column)) ? -1 : cursor.getInt(column);

            // The plan id is resolved in the same two steps as in the app-stats reader: operator
            // id to legacy plan id, then legacy plan id to new plan id. Either step missing gives
            // null.
            Integer planIdObj = upgradeMappings.get( StringFormatUtil.format("%s|%d", "operator_id_legacy_plan_id", operatorId));
            Integer planId = (planIdObj == null) ? null : upgradeMappings.get( StringFormatUtil.format("%s|%d", "plan_id", planIdObj));
            Integer operatorIdObj = upgradeMappings.get( StringFormatUtil.format("%s|%d", "operator_id_mobile_network_id", operatorId));
            Integer locationObj = upgradeMappings.get( StringFormatUtil.format("%s|%d", "location_id", startLocId));
            Integer packageIdObj = upgradeMappings.get( StringFormatUtil.format("%s|%d", "package_id", packageId));
            // A null start_time or end_time makes getTime throw below, and the row is dropped.
            Date start = parseTimestamp(cursor.getString(columnsMap.get("start_time")));
            Date end = parseTimestamp(cursor.getString(columnsMap.get("end_time")));

            // For this category, downloadedBytes holds the duration end minus start in
            // milliseconds, so a call that ends 90 s after it starts gives 90000. Upload is always
            // zero.
            item.usageCategory = UsageCategoryEnum.FaceTime.ordinal();
            item.startTime = parseTimestamp(cursor.getString(columnsMap.get("start_time"))).getTime();
            item.gmtOffset = cursor.getInt(columnsMap.get("gmt_offset"));
            // call duration is stored in place of the downloaded byte count
            item.downloadedBytes = end.getTime() - start.getTime();
            item.uploadedBytes = 0;
            item.planId = planId;
            item.packageId = packageIdObj;
            item.locationId = locationObj;
            item.mobileNetworkId = operatorIdObj;
        }
        catch (Exception e)
        {
            Logger.error(logTag, Logger.format("Error [%s]", e.getMessage()));
            item = null;
        }

        return item;
    }

}

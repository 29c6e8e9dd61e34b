/*
 * Shared static helpers for the legacy controllers, which read old SQLite tables into current
 * entities. They cover column name-to-index maps, UTC timestamp parsing, turning a row into an
 * UpgradeMapping keyed "<table>|<id>" or into a MobileNetwork, and reading one date from a
 * single-value query. The helpers keep no state between calls.
 */
package com.velnovel.android.da.service.engine.persistentStore.legacy;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.da.common.sdk.entities.MobileNetwork;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringFormatUtil;
import com.velnovel.android.da.common.util.StringUtils;
import com.velnovel.android.da.service.engine.persistentStore.entities.UpgradeMapping;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public abstract class LegacyBaseController {
    // +---------------------------------------------------------------------+
    // | Constants                                                           |
    // +---------------------------------------------------------------------+
    private static final String logTag = StringUtils.truncate("LegacyBaseController", 23);

    // +---------------------------------------------------------------------+
    // | Helpers                                                             |
    // +---------------------------------------------------------------------+
    protected static Map<String, Integer> mapColumnNames(Cursor cursor)
    {
        // Lets the row readers look columns up by name. A name that is not present returns null
        // from the map, and callers unbox that result.
        Map<String, Integer> results = new HashMap<String, Integer>();
        final String[] names = cursor.getColumnNames();
        for( final String name : names)
        {
            results.put(name, cursor.getColumnIndex(name));
        }
        return results;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" text as UTC. Null input gives null, and text that fails to
     * parse gives the current time, so callers only need to handle the null case.
     */
    protected static Date parseTimestamp(String value)
    {
        Date datetime = null;
        if (value != null)
        {
            try
            {
                final TimeZone utc = TimeZone.getTimeZone("UTC");
                // A new formatter is made on each call because SimpleDateFormat is not thread-safe
                // and must not be shared.
                final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                dateFormatter.setTimeZone(utc);
                datetime = dateFormatter.parse(value);
            }
            catch(ParseException ex)
            {
                datetime = new Date();
            }
        }
        return datetime;
    }

    protected static UpgradeMapping buildUpgradeMapping(Cursor cursor, Map<String, Integer> columnsMap, String tableName, String objectId, String value)
    {
        UpgradeMapping obj = new UpgradeMapping();
        // Key format "<tableName>|<id>", e.g. "wifi_id|12", which matches the lookups in the usage
        // controllers. A null value column leaves obj.newId unset.
        obj.key = StringFormatUtil.format("%s|%d", tableName, cursor.getInt(columnsMap.get(objectId)));
        if (value != null)
        {
            obj.newId = cursor.getInt(columnsMap.get(value));
        }
        return obj;
    }

    protected static MobileNetwork buildMobileNetwork(Cursor cursor, Map<String, Integer> columnsMap, String mnccs, String mncNum)
    {
        // The two arguments are column names, and the matching indexes are looked up once for the
        // reads below.
        int column = columnsMap.get(mnccs);
        int mcc_col = column;
        column = columnsMap.get(mncNum);
        int mnc_col = column;

        // A null in either column becomes -1.
        int mcc = (cursor.isNull(mcc_col)) ? -1 : cursor.getInt(mcc_col);
        int mnc = (cursor.isNull(mnc_col)) ? -1 : cursor.getInt(mnc_col);

        MobileNetwork mobileNetwork = null;

        // A null, zero or negative first code gives no network at all. Both codes are zero-padded
        // to three digits, so 310 and 4 become "310" and "004", and a missing second code is
        // stored as "-01".
        if (mcc > 0)
        {
            mobileNetwork = new MobileNetwork();
            mobileNetwork.setMcc(StringFormatUtil.format("%03d", mcc));

            if (mnc >= 0)
            {
                mobileNetwork.setMnc(StringFormatUtil.format("%03d", mnc));
            }
            else
            {
                mobileNetwork.setMnc("-01");
            }
        }
        return mobileNetwork;
    }

    /**
     * Returns the named column of the first row parsed as a UTC date. It returns null when there
     * are no rows, when the value is null, or when the query throws.
     */
    protected static Date queryFirstDate(SQLiteDatabase database, String query, String columnName)
    {
        Cursor cursor = null;
        try
        {
            cursor = database.rawQuery(query, null);

            Date earliest = null;
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    final Map<String, Integer> columnsMap = mapColumnNames(cursor);
                    earliest = parseTimestamp(cursor.getString(columnsMap.get(columnName)));
                }
            }
            // The return happens inside try, but finally still runs and closes the cursor.
            return earliest;
        }
        catch(Exception ex)
        {
            Logger.error(logTag, ex.toString());
            return null;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

}

package com.velnovel.android.da.service.engine.persistentStore.legacy;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;
import com.velnovel.android.da.common.sdk.entities.PersistentContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Controller handling reading client context history from legacy dbs
 */
public final class LegacyContextReader extends LegacyBaseController
{

    /*========================================
     * Definitions
     *========================================*/
    /******************************
     * Private Static Definitions
     ******************************/
    /** Logging **/
    private static final String logTag = StringUtils.truncate("LegacyPersistentContextController", 23);

    /** Legacy key map - renames keys to match new values **/
    private static Map<String, String> legacyKeyMap;

    /*========================================
     * Methods
     *========================================*/
    /******************************
     * Public Static Methods
     ******************************/
    public static List<PersistentContext> readContext(SQLiteDatabase db)
    {
        // Define query cursor
        Cursor cursor = null;

        // Prepare return value
        List<PersistentContext> contextList = new ArrayList<PersistentContext>();

        // If reading fails, the error is logged and the entries read before it are returned. The
        // cursor is always closed.
        try
        {
            // Query database for context entries
            cursor = db.rawQuery("SELECT * FROM context_table", null);

            // If the cursor is empty, return an empty list
            if (null == cursor || !cursor.moveToFirst())
            {
                return contextList;
            }

            // Pull column names so we don't have to continuously query the schema not knowing if the column exists
            Map<String, Integer> columnMap = mapColumnNames(cursor);

            // Build the context entries from the cursor
            do
            {
                // NULL name or value columns come through as null and are not filtered out.
                String name = cursor.getString(columnMap.get("name"));
                String value = cursor.getString(columnMap.get("value"));

                // Lazy initialize legacy key map - ideally only performed once
                if (null == legacyKeyMap)
                {
                    // The map is built on the first row ever read and kept for later calls. An
                    // empty table never builds it.
                    legacyKeyMap = new HashMap<String, String>();
                    legacyKeyMap.put("last_command", "last_command_response_time");
                    legacyKeyMap.put("last_transmit", "last_usage_report_time");
                    legacyKeyMap.put("last_checkin", "last_checkin_report_time");
                }

                // Translate the key to the new key scheme
                String keyName = legacyKeyMap.get(name);
                // Names not in the map keep their legacy name. For example, "last_transmit"
                // becomes "last_usage_report_time", while any other name passes through unchanged.
                if (null == keyName)
                {
                    keyName = name;
                }

                // Rows with the same name are not merged. Each one yields its own entry.
                contextList.add(new PersistentContext(keyName, value));
            }
            while (cursor.moveToNext());
        }
        catch (Exception ex)
        {
            Logger.error(logTag, ex.toString());
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return contextList;
    }

}

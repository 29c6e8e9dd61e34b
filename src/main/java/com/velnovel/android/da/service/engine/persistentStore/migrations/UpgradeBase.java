/*
 * Holds a helper shared by the migration classes that extend it, which maps each cursor column
 * name to its index so rows can be read by alias.
 */
package com.velnovel.android.da.service.engine.persistentStore.migrations;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

public class UpgradeBase
{
    private static String logTag = "BaseUpgrade";
    
    // Helpers
    protected static Map<String, Integer> columnIndexMap(Cursor cursor)
    {
        Map<String, Integer> map = new HashMap<String, Integer>();
        for (String column : cursor.getColumnNames())
        {
            map.put(column, cursor.getColumnIndex(column));
        }
        return map;
    }
}

/*
 * Renames the persistent_context key next_trim_start_time to next_hourly_collapse_start_time
 * within one transaction, keeping its stored value.
 */
package com.velnovel.android.da.service.engine.persistentStore.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.da.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

public final class Upgrade720To730
{
    private static String logTag = "V720_V730";
    private static String renameNextTrimStartTimeSql = "UPDATE persistent_context SET key = 'next_hourly_collapse_start_time' WHERE key = 'next_trim_start_time';";

    public static void upgrade(SQLiteDatabase db)
    {
        // Try to perform the upgrade
        db.beginTransaction();
        try
        {
            // Build a list of SQL statements/schema changes to perform
            List<String> sql = new ArrayList<String>();
            // An UPDATE that matches no row changes nothing and raises no error, so a store
            // without the old key passes through unchanged.
            sql.add(renameNextTrimStartTimeSql);
            for (String s : sql)
            {
                db.execSQL(s);
            }
            
            // Set the upgrade transaction to true
            db.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            // On an exception the rename is rolled back and the error is only logged.
            Logger.error(logTag, Logger.format("Error [%s]", ex.getMessage()));
        }
        finally
        {
            db.endTransaction();
        }
    }
}

/*
 * Creates the checkin_milestone_item table within one transaction; its UNIQUE constraint allows at
 * most one row per checkin_milestone_id.
 */
package com.velnovel.android.da.service.engine.persistentStore.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.da.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

public final class Upgrade740To750
{
    private static String logTag = "V740_V750";
    private static String createCheckinMilestoneItemTableSql = "CREATE TABLE `checkin_milestone_item` (`checkin_milestone_id` INTEGER NOT NULL , `checkins` INTEGER , `collected` INTEGER , `id` INTEGER PRIMARY KEY AUTOINCREMENT , `points_max` INTEGER , `points_min` INTEGER , `type` VARCHAR ,  UNIQUE (`checkin_milestone_id`));";
    public static void upgrade(SQLiteDatabase db)
    {
        // Try to perform the upgrade
        db.beginTransaction();
        try
        {
            // Build a list of SQL statements/schema changes to perform
            List<String> sql = new ArrayList<String>();
            sql.add(createCheckinMilestoneItemTableSql);
            for (String s : sql)
            {
                // Fails if the table already exists, because no IF NOT EXISTS is used; the catch
                // logs the error and endTransaction rolls back.
                db.execSQL(s);
            }
            
            // Set the upgrade transaction to true
            db.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            // The exception is logged only and not passed on.
            Logger.error(logTag, Logger.format("Error [%s]", ex.getMessage()));
        }
        finally
        {
            db.endTransaction();
        }
    }
}

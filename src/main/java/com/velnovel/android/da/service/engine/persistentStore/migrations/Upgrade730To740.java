/*
 * Replaces the store_item table with a freshly created, empty one that is unique on store_item_id.
 * It then sets store_request_last_modified_time in persistent_context to '0', all in one
 * transaction.
 */
package com.velnovel.android.da.service.engine.persistentStore.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.da.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

public final class Upgrade730To740
{
    private static String logTag = "V730_V740";
    /**
     * IF EXISTS lets the drop succeed on stores where the table was never created; any existing
     * rows are discarded.
     */
    private static String dropStoreItemSql = "DROP TABLE IF EXISTS `store_item`;";
    private static String createStoreItemSql = "CREATE TABLE `store_item` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `limit` INTEGER , `price` INTEGER , `store_item_id` INTEGER NOT NULL , `title` VARCHAR NOT NULL , `type` VARCHAR ,  UNIQUE (`store_item_id`));";
    private static String resetStoreRequestTimeSql = "UPDATE `persistent_context` SET `value` = '0' WHERE KEY = 'store_request_last_modified_time';";

    public static void upgrade(SQLiteDatabase db)
    {
        // Try to perform the upgrade
        db.beginTransaction();
        try
        {
            // Build a list of SQL statements/schema changes to perform
            List<String> sql = new ArrayList<String>();
            sql.add(dropStoreItemSql);
            sql.add(createStoreItemSql);
            for (String s : sql)
            {
                db.execSQL(s);
            }
            // Runs after the table is recreated; if any step throws, the catch logs the error and
            // the drop is rolled back too.
            db.execSQL(resetStoreRequestTimeSql);
            
            // Set the upgrade transaction to true
            db.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            Logger.error(logTag, Logger.format("Error [%s]", ex.getMessage()));
        }
        finally
        {
            db.endTransaction();
        }
    }
}

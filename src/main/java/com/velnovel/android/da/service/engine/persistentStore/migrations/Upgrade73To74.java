/*
 * Adds the carrier table, with an autoincrement id and a mobile_network_id column, inside one
 * transaction.
 */
package com.velnovel.android.da.service.engine.persistentStore.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.da.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

public final class Upgrade73To74 extends UpgradeBase
{
    private static String logTag = "V73_V74";
    private static String createCarrierTableSql = "CREATE TABLE `carrier` (`timestamp` BIGINT , `tel_code` VARCHAR , `tel` VARCHAR , `iso_country` VARCHAR , `iso_lang` VARCHAR , `mobile_network_id` INTEGER , `name` VARCHAR , `sms` VARCHAR , `sms_payload` VARCHAR , `is_toll` SMALLINT , `is_recurring` SMALLINT , `id` INTEGER PRIMARY KEY AUTOINCREMENT );";

    public static void upgrade(SQLiteDatabase db)
    {
        // Try to perform the upgrade
        db.beginTransaction();
        try
        {
            // Build a list of SQL statements/schema changes to perform
            List<String> sql = new ArrayList<String>();
            sql.add(createCarrierTableSql);
            for (String s : sql)
            {
                // CREATE TABLE without IF NOT EXISTS fails when carrier already exists. The
                // exception is then logged and the transaction ends without success, so nothing is
                // committed.
                db.execSQL(s);
            }
            
            // Set the upgrade transaction to true
            db.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            // The error is logged and not rethrown to the caller.
            Logger.error(logTag, Logger.format("Error [%s]", ex.getMessage()));
        }
        finally
        {
            db.endTransaction();
        }
    }
}

/*
 * Upgrades the schema for the V77_V78 step by creating the zero_rated_time_slot table in one
 * transaction, logging the error and rolling back if the statement fails.
 */
package com.velnovel.android.da.service.engine.persistentStore.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.da.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Migrates the persistence store table states for the V77_V78 upgrade.
 */
public final class ZeroRatedTimeSlotMigration
{
    private static String       versionTag     = "V77_V78";

    /**
     * All four data columns are NOT NULL with no defaults, so every insert must supply start_time,
     * duration, days and plan_config_id; plan_config_id has no declared foreign key.
     */
    private static String       timeSlotSql    = "CREATE TABLE `zero_rated_time_slot` "
                                                       + "(`start_time` INTEGER NOT NULL, "
                                                       + "`duration` INTEGER NOT NULL, "
                                                       + "`days` INTEGER NOT NULL, "
                                                       + "`plan_config_id` INTEGER NOT NULL, "
                                                       + "`id` INTEGER PRIMARY KEY AUTOINCREMENT );";

    /**
     * Applies the upgrade statements in a single transaction.
     * @param aDatabase
     *            the database opened for use by applications.
     */
    public static void apply(final SQLiteDatabase aDatabase)
    {
        aDatabase.beginTransaction();
        try
        {
            final List<String> sql = new ArrayList<String>();

            // ensure proper order
            sql.add(timeSlotSql);

            for (final String s : sql)
            {
                // The statement has no IF NOT EXISTS, so it fails when zero_rated_time_slot
                // already exists, and the catch below logs that failure.
                aDatabase.execSQL(s);
            }

            aDatabase.setTransactionSuccessful();
        }
        catch (final Exception e)
        {
            // The error is only logged, so apply returns normally whether or not the table was
            // created.
            Logger.error(versionTag, Logger.format("Error [%s]", new Object[]{e.getMessage()}));
        }
        finally
        {
            aDatabase.endTransaction();
        }
    }
}

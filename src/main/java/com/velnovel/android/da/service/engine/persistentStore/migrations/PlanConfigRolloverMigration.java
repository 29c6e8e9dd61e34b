package com.velnovel.android.da.service.engine.persistentStore.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.da.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Migrates the persistence store table states for the V76_V77 upgrade.
 */
public final class PlanConfigRolloverMigration
{
    private static String       versionTag  = "V76_V77";

    /**
     * The column is nullable with DEFAULT 0. Existing plan configs read 0, but a later insert may
     * still store NULL explicitly.
     */
    private static String       rolloverSql = "ALTER TABLE `plan_config` ADD COLUMN `is_rollover` " +
                                                    "SMALLINT DEFAULT 0;";

    /**
     * Applies the upgrade statements in a single transaction.
     * @param aDatabase
     *            the database opened for use by applications.
     */
    public static void apply(final SQLiteDatabase aDatabase)
    {
        // An exception is logged only, and the transaction is never marked successful.
        // endTransaction therefore drops the column change and apply returns normally.
        aDatabase.beginTransaction();
        try
        {
            final List<String> sql = new ArrayList<String>();

            // ensure proper order
            sql.add(rolloverSql);

            for (final String s : sql)
            {
                aDatabase.execSQL(s);
            }

            aDatabase.setTransactionSuccessful();
        }
        catch (final Exception e)
        {
            Logger.error(versionTag, Logger.format("Error [%s]", new Object[]{e.getMessage()}));
        }
        finally
        {
            aDatabase.endTransaction();
        }
    }
}

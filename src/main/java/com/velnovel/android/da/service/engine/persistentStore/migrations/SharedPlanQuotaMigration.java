/*
 * Upgrades the schema for the V74_V75 step. It adds quota_type to shared_plan_group and quota to
 * shared_plan_device, both inside one transaction that is logged and rolled back if either ALTER
 * fails.
 */
package com.velnovel.android.da.service.engine.persistentStore.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.da.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Migrates the persistence store table states for the V74_V75 upgrade.
 */
public final class SharedPlanQuotaMigration extends UpgradeBase
{
    private static String       versionTag     = "V74_V75";

    /**
     * Existing group rows get the value 'Unknown'; SQLite requires a non-null default when adding
     * a NOT NULL column.
     */
    private static String       quotaTypeSql   = "ALTER TABLE `shared_plan_group` ADD COLUMN `quota_type` " +
                                                       "VARCHAR NOT NULL DEFAULT 'Unknown';";

    /**
     * Existing device rows start with a quota of 0.
     */
    private static String       quotaSql       = "ALTER TABLE `shared_plan_device` ADD COLUMN `quota` " +
                                                       "BIGINT NOT NULL DEFAULT 0;";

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

            // ensure proper order!
            sql.add(quotaTypeSql);
            sql.add(quotaSql);

            for (final String s : sql)
            {
                aDatabase.execSQL(s);
            }

            // Reached only when both ALTERs succeeded; running the step twice fails on the
            // duplicate column and rolls back.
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

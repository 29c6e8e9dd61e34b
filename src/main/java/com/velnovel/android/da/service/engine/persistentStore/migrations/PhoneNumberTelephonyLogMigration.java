/*
 * Upgrades the schema for the V81_V82 step. It creates phone_number and telephony_log, adds a
 * phone_number_id column to usage and puts a unique index on telephony_log. apply runs the four
 * statements in list order inside one transaction, and logs and rolls back all of them if any one
 * fails.
 */
package com.velnovel.android.da.service.engine.persistentStore.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.da.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Migrates the persistence store table states for the V81_V82 upgrade.
 */
public final class PhoneNumberTelephonyLogMigration
{
    private static String versionTag   = "V81_V82";

    private static String phoneNumberSql = "CREATE TABLE `phone_number` ( `country_iso` TEXT, `area_code` TEXT, "
                                                + "`number` INTEGER, `is_short_code` TINYINT, `is_toll_free` TINYINT, "
                                                + "`id` INTEGER PRIMARY KEY AUTOINCREMENT );";
    private static String telephonyLogSql = "CREATE TABLE `telephony_log` ( `usage_category` INTEGER, "
                                                    + "`log_id` INTEGER, `id` INTEGER PRIMARY KEY AUTOINCREMENT );";
    /**
     * The column has no NOT NULL or default, so existing usage rows get NULL in phone_number_id.
     */
    private static String usagePhoneNumberSql = "ALTER TABLE `usage` ADD COLUMN `phone_number_id` INTEGER";
    /**
     * Once this index exists, inserting a second telephony_log row with the same pair of values,
     * for example usage_category 2 and log_id 500 twice, fails.
     */
    private static String telephonyLogIndexSql = "CREATE UNIQUE INDEX `telephony_log_unique_index` "
                                                         + "ON `telephony_log` ( `usage_category`, `log_id` );";

    /**
     * Applies the upgrade statements in a single transaction.
     *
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
            sql.add(phoneNumberSql);
            sql.add(telephonyLogSql);
            sql.add(usagePhoneNumberSql);
            // Must run after telephonyLogSql, because the index refers to the telephony_log table.
            sql.add(telephonyLogIndexSql);

            for (final String s : sql)
            {
                aDatabase.execSQL(s);
            }

            // Reached only if all four statements ran; otherwise endTransaction discards them.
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

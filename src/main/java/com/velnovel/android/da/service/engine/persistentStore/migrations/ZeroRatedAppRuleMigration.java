/*
 * Upgrades the schema for the V75_V76 step. It creates zero_rated_app_rule, rebuilds wifi_network
 * through a temporary table and indexes it, masks usage flags, and deletes triggered alerts whose
 * rule no longer exists. apply runs the table statements from a list and then runs the three data
 * statements directly, all in one transaction that is logged and rolled back as a whole on any
 * failure.
 */
package com.velnovel.android.da.service.engine.persistentStore.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.da.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Migrates the persistence store table states for the V75_V76 upgrade.
 */
public final class ZeroRatedAppRuleMigration
{
    private static String       versionTag            = "V75_V76";

    private static String       zeroRatedAppRuleSql   = "CREATE TABLE `zero_rated_app_rule` (`app_id` INTEGER NOT NULL , `plan_config_id` INTEGER NOT NULL , `id` INTEGER PRIMARY KEY AUTOINCREMENT );";
    /**
     * The rebuilt table makes bssid and ssid NOT NULL, so an old row with a null in either makes
     * the copy fail and rolls back the whole step.
     */
    private static String       wifiNetworkTempSql    = "CREATE TABLE `wifi_network_temp` (`bssid` VARCHAR NOT NULL , `ssid` VARCHAR NOT NULL , `id` INTEGER PRIMARY KEY AUTOINCREMENT , `is_public` SMALLINT);";
    private static String       wifiNetworkCopySql    = "INSERT INTO 'wifi_network_temp' ('id', 'ssid', 'bssid', 'is_public') SELECT id, ssid, bssid, is_public FROM wifi_network;";
    /**
     * The drop must come before the rename, because the name wifi_network stays taken until the
     * old table is gone.
     */
    private static String       dropWifiNetworkSql    = "DROP TABLE 'wifi_network';";
    private static String       renameWifiNetworkSql  = "ALTER TABLE 'wifi_network_temp' RENAME TO 'wifi_network';";
    /**
     * Created after the rename so the index is attached to the final wifi_network table; duplicate
     * (bssid, ssid) pairs among the copied rows make this statement fail.
     */
    private static String       wifiNetworkIndexSql   = "CREATE UNIQUE INDEX `wifi_network_unique_index` ON `wifi_network` ( `bssid`, `ssid` );";
    /**
     * Keeps only the low three bits: flags 13 (binary 1101) becomes 5 (binary 101), and values 0
     * to 7 stay unchanged.
     */
    private static String       usageFlagsSql         = "UPDATE 'usage' SET flags = flags & 7;";
    /**
     * Removes alerts that point at a missing rule, for example an alert with alert_rule_id 12 when
     * alert_rule holds only ids 1 to 10.
     */
    private static String       triggeredAlertCleanupSql = "DELETE FROM 'triggered_alert' WHERE alert_rule_id NOT IN (SELECT id FROM 'alert_rule');";
    private static String       sharedPlanTriggeredAlertCleanupSql = "DELETE FROM 'shared_plan_triggered_alert' WHERE shared_plan_alert_rule_id NOT IN (SELECT id FROM 'shared_plan_alert_rule');";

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
            sql.add(zeroRatedAppRuleSql);
            sql.add(wifiNetworkTempSql);
            // Copies columns by name, so the differing column order of the old and new tables does
            // not matter, and the existing ids are kept.
            sql.add(wifiNetworkCopySql);
            sql.add(dropWifiNetworkSql);
            sql.add(renameWifiNetworkSql);
            sql.add(wifiNetworkIndexSql);

            for (final String s : sql)
            {
                aDatabase.execSQL(s);
            }

            // mask usage flags and clean up orphaned triggered alerts
            aDatabase.execSQL(usageFlagsSql);
            aDatabase.execSQL(triggeredAlertCleanupSql);
            aDatabase.execSQL(sharedPlanTriggeredAlertCleanupSql);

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

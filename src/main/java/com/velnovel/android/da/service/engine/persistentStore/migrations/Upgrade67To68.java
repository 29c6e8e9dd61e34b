/*
 * Migrates the store one step inside a single transaction. It creates the app_installation_event
 * table, adds the market_type, installer_package and installer_localized_display_name columns to
 * app_version, zeroes the public and test-success flags on every wifi_network row, and then fills
 * the new columns. loadInstalledApps groups app_version ids by package name and has
 * AppMarketClassifier fill one InstalledApp per package through its IInstalledPackage setters.
 * updateAppVersions then issues one UPDATE per package that covers all of its version ids. The
 * schema statements must run before updateAppVersions, because its UPDATEs write the new columns.
 */
package com.velnovel.android.da.service.engine.persistentStore.migrations;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.velnovel.android.da.common.sdk.entities.AppMarketTypeEnum;
import com.velnovel.android.da.common.sdk.interfaces.IInstalledPackage;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringFormatUtil;
import com.velnovel.android.da.common.util.StringUtils;
import com.velnovel.android.da.service.engine.debugdata.AppMarketClassifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Upgrade67To68 extends UpgradeBase
{
    private static String logTag = "V67_V68";
    private static String createInstallationEventTableSql = "CREATE TABLE `app_installation_event` (`app_version_id` INTEGER NOT NULL , `event_type` INTEGER NOT NULL , `plan_config_id` INTEGER NOT NULL , `timestamp` BIGINT NOT NULL , `id` INTEGER PRIMARY KEY AUTOINCREMENT );";
    private static String addMarketTypeSql = "ALTER TABLE `app_version` ADD COLUMN `market_type` INTEGER DEFAULT 0;";
    private static String addInstallerPackageSql = "ALTER TABLE `app_version` ADD COLUMN `installer_package` VARCHAR;";
    private static String addInstallerLocalizedNameSql = "ALTER TABLE `app_version` ADD COLUMN `installer_localized_display_name` VARCHAR;";
    private static String resetWifiNetworkSql = "UPDATE `wifi_network` SET `is_public`=0,`was_test_successful`=0;";

    public static void upgrade(Context context, SQLiteDatabase db)
    {
        // Try to perform the upgrade
        db.beginTransaction();
        try
        {
            // Build a list of SQL statements/schema changes to perform
            List<String> sql = new ArrayList<String>();
            sql.add(createInstallationEventTableSql);
            sql.add(addMarketTypeSql);
            sql.add(addInstallerPackageSql);
            sql.add(addInstallerLocalizedNameSql);
            // Any failing statement throws to the catch below, so setTransactionSuccessful is
            // skipped and endTransaction rolls back every change made so far, including the schema
            // changes.
            for (String s : sql)
            {
                db.execSQL(s);
            } 

            // Get the package manager - used for calculating marketType
            PackageManager pm = context.getPackageManager();
            
            db.execSQL(resetWifiNetworkSql);
            updateAppVersions(pm, db);

            // Set the upgrade transaction to true
            db.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            // Exceptions are logged, not rethrown, so the caller gets no signal that the rollback
            // happened.
            Logger.error(logTag, Logger.format("Error [%s]", ex.getMessage()));
        }
        finally
        {
            db.endTransaction();
        }
    }

    private static void updateAppVersions(PackageManager pm, SQLiteDatabase db)
    {
        // The update runs once per package rather than once per version: a package with version
        // ids 4, 9 and 12 becomes a single statement ending WHERE id IN (4,9,12).
        List<InstalledApp> infos = loadInstalledApps(pm, db);
        
        for (InstalledApp info : infos)
        {
            String sql = String.format("UPDATE app_version SET %s WHERE id IN (%s)",
                    StringUtils.join(new ArrayList<String>()
                    {{
                            // market_type is always written, as the enum ordinal. The installer
                            // columns are added only when non-empty, so otherwise they keep the
                            // NULL that ADD COLUMN gave existing rows. Single quotes are doubled
                            // for the SQL literal, so it's becomes 'it''s'.
                            add(StringFormatUtil.format("%s=%d", "market_type", info.marketType.ordinal()));
                            if (!TextUtils.isEmpty(info.installerPackage))
                            {
                                add(String.format("%s='%s'", "installer_package", info.installerPackage.replace("'", "''")));
                            }
                            if (!TextUtils.isEmpty(info.installerLocalizedDisplayName))
                            {
                                add(String.format("%s='%s'", "installer_localized_display_name", info.installerLocalizedDisplayName.replace("'", "''")));
                            }
                    }}, ","),
                    StringUtils.join(info.versionIds, ",")
                );
            db.execSQL(sql);
        }
    }

    private static List<InstalledApp> loadInstalledApps(PackageManager pm, SQLiteDatabase db)
    {
        // Package name / installed app with its version ids
        Map<String, InstalledApp> results = new HashMap<String, InstalledApp>();
        
        Cursor cursor = null;
        try
        {
            // The LEFT JOIN keeps versions whose app row is missing; their package name is null,
            // and they all share one null-keyed entry in the HashMap.
            String sql = "SELECT av.id, a.package_name FROM app_version AS av LEFT JOIN app AS a ON av.app_id=a.id";
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst())
            {
                Map<String, Integer> columnMap = columnIndexMap(cursor);
                do
                {
                    int versionId = cursor.getInt(columnMap.get("id"));
                    String packageName = cursor.getString(columnMap.get("package_name"));

                    // Classification runs once per distinct package; later versions of the same
                    // package only append their id.
                    InstalledApp app = results.get(packageName);
                    if (app == null)
                    {
                        app = new InstalledApp();
                        AppMarketClassifier.applyMarketType(pm, packageName, app);
                        results.put(packageName, app);
                    }
                    
                    app.versionIds.add(versionId);
                }
                while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            // Errors are logged and swallowed, so the caller receives whatever groups were built
            // before the failure, possibly none.
            Logger.error(logTag, e.toString());
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        
        return new ArrayList<InstalledApp>(results.values());
    }
    
    /**
     * Collects what AppMarketClassifier reports for one package through the IInstalledPackage
     * setters, together with the app_version ids that will receive those values.
     */
    private final static class InstalledApp implements IInstalledPackage
    {
        public InstalledApp() { }
        AppMarketTypeEnum marketType;
        String installerPackage;
        String installerLocalizedDisplayName;
        List<Integer> versionIds = new ArrayList<Integer>();

        @Override
        public final void setMarketType(AppMarketTypeEnum marketType)
        {
            this.marketType = marketType;
        }

        @Override
        public final void setInstallerPackage(String installerPackage)
        {
            this.installerPackage = installerPackage;
        }

        @Override
        public final void setInstallerLocalizedDisplayName(String installerLocalizedDisplayName)
        {
            this.installerLocalizedDisplayName = installerLocalizedDisplayName;
        }
    }
}

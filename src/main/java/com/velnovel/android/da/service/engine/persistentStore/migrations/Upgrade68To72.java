/*
 * Backfills localized_display_name and locale on app_version rows that lack both, in two phases.
 * markAsyncUpgradeRequired records 72 under async_upgrade_version in persistent_context, and
 * upgrade later does the work and removes that key only when every step succeeds. upgrade groups
 * the unlocalized versions per app and borrows a name and locale from another version of the same
 * app with the same version string. It writes these in one transaction while reporting progress,
 * then marks recent check-ins Pending and rewinds the usage report time. Progress goes through the
 * static fields helper and maxUpgradeProgress, which upgrade sets before notifyUpgradeProgress is
 * first called.
 */
package com.velnovel.android.da.service.engine.persistentStore.migrations;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;

import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringFormatUtil;
import com.velnovel.android.da.common.util.StringUtils;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreHelper;
import com.velnovel.android.da.service.engine.persistentStore.entities.CheckInStatusEnum;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Upgrade68To72 extends UpgradeBase
{
    private static String logTag = "V68_V72";
    /**
     * Highest percentage reported so far; it is reset to 0 at the start of each upgrade run, so
     * progress only moves forward within a run.
     */
    private static int maxUpgradeProgress;
    /**
     * Target of progress notifications, set by upgrade and cleared after the final report of 100.
     * notifyUpgradeProgress dereferences it, so it must be set before any call.
     */
    private static PersistentStoreHelper helper;

    public static void markAsyncUpgradeRequired(SQLiteDatabase db)
    {
        db.beginTransaction();
        try
        {
            Logger.format("<--> setAsyncUpgradeRequired(%d)", 72);
            String command = StringFormatUtil.format(
                    "INSERT OR REPLACE INTO persistent_context(key,value) VALUES('async_upgrade_version', '%d')",
                            72);
            // On failure the transaction is not marked successful, so endTransaction discards the
            // insert; the error is only logged.
            db.execSQL(command);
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
    
    public static boolean upgrade(PersistentStoreHelper persistentStoreHelper)
    {
        boolean upgradeTransactionSuccessful = false;
        
        SQLiteDatabase db = persistentStoreHelper.getWritableDatabase();
        
        if (db != null)
        {
            // Try to perform the upgrade
            try
            {
                maxUpgradeProgress = 0;
                helper = persistentStoreHelper;
                persistentStoreHelper.notifyPercentChanged(maxUpgradeProgress);
                
                // Load App, local and update record
                //
                SparseArray<AppLocaleRecord> appLocaleRecords = loadLocalizationsFromSiblings(db);
                
                // Update SQL for all versions without record and update one at a time
                //
                int size = appLocaleRecords.size();
                
                // Used for records whose sibling supplied no locale, or that had no sibling; its
                // string form looks like en_US.
                String defaultLocale = Locale.getDefault().toString();
                
                try
                {
                    // All per-app UPDATEs share one transaction. If any of them throws, the
                    // finally ends the transaction without success and rolls them all back, and
                    // the outer catch returns false with the marker key still present.
                    db.beginTransaction();
                    for (int i = 0, count = 0; i < size; i++, count++)
                    {
                        AppLocaleRecord appLocaleRecord = appLocaleRecords.valueAt(i);
                        
                        if (TextUtils.isEmpty(appLocaleRecord.locale))
                        {
                            appLocaleRecord.locale = defaultLocale;
                        }
                        
                        // The display name falls back in this order: the sibling's localized name,
                        // the app display name, the package name, and finally the literal U/A when
                        // the app row was missing. Quotes are doubled only in that value.
                        String sql = String.format("UPDATE app_version SET %s WHERE id IN (%s)",
                                StringUtils.join(new ArrayList<String>()
                                {{
                                        add(String.format("%s='%s'", "localized_display_name",
                                                (appLocaleRecord.localizedDisplayName != null
                                                    ? appLocaleRecord.localizedDisplayName : 
                                                    (appLocaleRecord.displayName != null ?
                                                        appLocaleRecord.displayName :
                                                        (appLocaleRecord.packageName == null ?
                                                            "U/A" : appLocaleRecord.packageName)
                                                    )).replace("'", "''")
                                                )
                                        );
                                        add(String.format("%s='%s'", "locale", appLocaleRecord.locale));
                                }}, ","),
                                StringUtils.join(appLocaleRecord.versionIds, ",")
                            );
    
                        db.execSQL(sql);
                        // Scales finished records to 0–99 so that 100 is left for the end. With
                        // 200 records, count 100 gives round(0.5 × 99) = 50, and the last record,
                        // count 199, gives 99. Count starts at 0, so the first call reports 0 and
                        // triggers no notification.
                        notifyUpgradeProgress(Math.min(Math.max((int)Math.round(((double)count/size) * 99), 0), 99) + 0);
                    }
                    
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }

                // Recalculate from a week before today's UTC midnight, but not before 2015-01-21
                long firstDay = IntervalDates.getUtcMidnight(new Date()).getTime() - 7 * 24 * 60 * 60 * 1000;
                long minDay =  IntervalDates.parseUtcTimestamp("2015-01-21 00:00:00.0").getTime();
                
                // firstDay is today's UTC midnight minus 604,800,000 ms (seven days). The later of
                // firstDay and the fixed floor parsed above is used.
                final long recalcDate = Math.max(firstDay, minDay);
                
                // Mark recent check-ins as pending
                db.execSQL(StringFormatUtil.format("UPDATE reporter_check_in SET status = '%s' where timestamp >= %d",
                        CheckInStatusEnum.Pending.name(),
                        recalcDate));
                
                // Restart the usage report from the recalculation date
                db.execSQL(String.format("UPDATE persistent_context SET value = '%s' where key = 'last_usage_report_time'",
                        IntervalDates.formatUtcTimestamp(new Date(recalcDate))));
                // These statements run after the localization transaction has committed and
                // outside any transaction, so each one applies on its own.
                db.execSQL("DELETE FROM persistent_context where key = 'last_usage_report_end_time'");
                
                notifyUpgradeProgress(100);
                
                // Quiesce
                helper = null;
                
                // Deleting the marker is the last database step, so an exception before it leaves
                // async_upgrade_version in place and the method returns false.
                db.execSQL("DELETE FROM persistent_context WHERE key='async_upgrade_version'");
                upgradeTransactionSuccessful = true;
            }
            catch (Exception ex)
            {
                Logger.error(logTag, Logger.format("Error [%s]", ex.getMessage()));
            }
        }
        return upgradeTransactionSuccessful;
    }
    
    /**
     * Starts from the unlocalized versions grouped by app id. It overwrites each group's localized
     * name and locale with values from a sibling, meaning another app_version row of the same app
     * and version string. Groups with no sibling keep null for both.
     */
    private static SparseArray<AppLocaleRecord> loadLocalizationsFromSiblings(SQLiteDatabase db)
    {
        SparseArray<AppLocaleRecord> appRecords = loadUnlocalizedAppVersions(db);
        
        Cursor cursor = null;
        try
        {
            // Take the localization of another version of the same app with the same version string
            String loadSql = "SELECT av.app_id AS app_id, av2.localized_display_name AS localized_display_name, av2.locale AS locale"
                    + " FROM app_version av, (SELECT * FROM app_version) av2"
                    + " WHERE av.id <> av2.id AND av.app_id = av2.app_id AND av.version_string = av2.version_string AND av.localized_display_name IS NULL AND av.locale IS NULL"
                    + " GROUP BY 1, 2, 3";
            
            // GROUP BY removes duplicate (app, name, locale) triples, but one app can still yield
            // several rows. Each row overwrites the previous one, so the record ends with the
            // values from the last row read.
            cursor = db.rawQuery(loadSql, null);
            if (cursor != null && cursor.moveToFirst())
            {
                Map<String, Integer> columnMap = columnIndexMap(cursor);
                do
                {
                    int appId = cursor.getInt(columnMap.get("app_id"));
                    String localizedDisplayName = cursor.getString(columnMap.get("localized_display_name"));
                    String locale = cursor.getString(columnMap.get("locale"));
                    AppLocaleRecord record = appRecords.get(appId);
                    if (record != null)
                    {
                        record.localizedDisplayName = localizedDisplayName;
                        record.locale = locale;
                    }
                }
                while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            Logger.error(logTag, e.toString());
            // Rethrown so that the catch in upgrade sees the failure and returns false.
            throw new RuntimeException(e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        
        return appRecords;
    }
    
    /**
     * Groups unlocalized version ids by app_id into a SparseArray. The display and package names
     * come from the LEFT JOINed app row and are the same for every version of that app, so
     * assigning them on each row keeps a single value.
     */
    private static SparseArray<AppLocaleRecord> loadUnlocalizedAppVersions(SQLiteDatabase db)
    {
        // AppId / VersionId
        SparseArray<AppLocaleRecord> results = new SparseArray<AppLocaleRecord>();
        
        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery(
                "SELECT av.id AS id, av.app_id AS app_id, av.version_string AS version_string,"
                + " a.package_name AS package_name, a.display_name AS display_name"
                + " FROM app_version AS av"
                + " LEFT JOIN app AS a ON av.app_id=a.id"
                + " WHERE localized_display_name is null and locale is null"
                + " ORDER BY av.app_id", null);

            if (cursor != null && cursor.moveToFirst())
            {
                Map<String, Integer> columnMap = columnIndexMap(cursor);
                // Column indexes are looked up once, before the loop, using the aliases given in
                // the query.
                final int appId = columnMap.get("app_id");
                final int versionId = columnMap.get("id");
                final int displayName = columnMap.get("display_name");
                final int packageName = columnMap.get("package_name");
                
                do
                {
                    int appIdValue = cursor.getInt(appId);
                    int versionIdValue = cursor.getInt(versionId);
                    String displayNameValue = cursor.getString(displayName);
                    String packageNameValue = cursor.getString(packageName);
                    AppLocaleRecord app = results.get(appIdValue);
                    if (app == null)
                    {
                        app = new AppLocaleRecord();
                        results.put(appIdValue, app);
                    }
                    
                    app.versionIds.add(versionIdValue);
                    app.displayName = displayNameValue;
                    app.packageName = packageNameValue;
                }
                while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            Logger.error(logTag, e.toString());
            throw new RuntimeException(e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        
        return results;
    }
    
    /**
     * Per-app accumulator holding the names from the app table, the borrowed localized name and
     * locale, and the app_version ids to update.
     */
    private final static class AppLocaleRecord
    {
        public AppLocaleRecord() { }
        String displayName;
        String localizedDisplayName;
        String locale;
        String packageName;
        List<Integer> versionIds = new ArrayList<Integer>();
    }
    
    private static void notifyUpgradeProgress(int percentFinished)
    {
        // Reports only increases, so a repeated or lower percentage causes no notification.
        if (percentFinished > maxUpgradeProgress)
        {
           maxUpgradeProgress = percentFinished; 
           
           helper.notifyPercentChanged(maxUpgradeProgress);
           Logger.format("<--> notifyAsyncUpgradeProgress(%d)", maxUpgradeProgress);
        }
    }
}

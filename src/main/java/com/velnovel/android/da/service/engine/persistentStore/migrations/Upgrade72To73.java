/*
 * Moves per-metric state from the mdm_preferences SharedPreferences into the store. Seven
 * preference values are folded into one bit mask, which is saved as internal_metrics_mask in
 * persistent_context. Each mobile_network row is then read into a MobileNetworkRecord, and the
 * statement text and bind arguments of each record are executed. Both steps share one transaction,
 * which is rolled back and logged on any exception.
 */
package com.velnovel.android.da.service.engine.persistentStore.migrations;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.service.engine.persistentStore.migrations.records.MobileNetworkRecord;
import com.velnovel.android.da.service.engine.reporting.metrics.CheckInMetric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Upgrade72To73 extends UpgradeBase
{
    private static String logTag = "V72_V73";
    
    /**
     * Ordinals matter: applyMetricFlag compares stored preference ints against them (Unset 0, Set
     * 1, Sent 2, Expired 3), so reordering the constants changes which stored values set a bit.
     */
    private enum ConfigState
    {
        Unset,
        Set,
        Sent,
        Expired
    }
    
    public static void upgrade(Context context, SQLiteDatabase db)
    {
        // Try to perform the upgrade
        db.beginTransaction();
        try
        {
            // Update internal metric status
            SharedPreferences prefs = context.getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE);
            // The nested calls thread the mask through seven keys, innermost first, starting from
            // 0. For example, if only sp_convert holds 2 and the other keys are unset, the result
            // equals CheckInMetric.SP_CONVERT.flag, written as a decimal string.
            String sql = String.format("INSERT OR REPLACE INTO persistent_context(key,value) VALUES('internal_metrics_mask', '%d')",
                    applyMetricFlag(
                    applyMetricFlag(
                    applyMetricFlag(
                    applyMetricFlag(
                    applyMetricFlag(
                    applyMetricFlag(
                    applyMetricFlag(
                            0, "configured_within_24h", prefs),
                        "configured_within_3d", prefs),
                        "sp_configured_within_24h", prefs),
                        "sp_configured_within_3d", prefs),
                        "sp_convert", prefs),
                        "returned_within_7_days", prefs),
                        "installed_for_28_days", prefs));

            // This insert runs before the mobile network pass, so a later failure rolls it back as
            // well.
            db.execSQL(sql);
            
            // loadMobileNetworks logs and swallows read errors, so this loop may see fewer
            // records, or none.
            List<MobileNetworkRecord> affectedCheckins = loadMobileNetworks(db);
             
            for (MobileNetworkRecord item : affectedCheckins)
            {
                // The statement text comes from the record's toString and the values from
                // getArguments, and both run inside this transaction.
                db.execSQL(item.toString(), item.getArguments());
            }
            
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
    
    /**
     * Maps a preference key to its CheckInMetric; an unknown key leaves the mask unchanged.
     */
    private static int applyMetricFlag(int test, String key, SharedPreferences prefs)
    {
        CheckInMetric metric = null;
        if ("configured_within_24h".equals(key))
        {
            metric = CheckInMetric.PLAN_24HOUR;
        }
        else if ("configured_within_3d".equals(key))
        {
            metric = CheckInMetric.PLAN_3D;
        }
        else if ("sp_configured_within_24h".equals(key))
        {
            metric = CheckInMetric.SP_CONFIG_24H;
        }
        else if ("sp_configured_within_3d".equals(key))
        {
            metric = CheckInMetric.SP_CONFIG_3D;
        }
        else if ("sp_convert".equals(key))
        {
            metric = CheckInMetric.SP_CONVERT;
        }
        else if ("returned_within_7_days".equals(key))
        {
            metric = CheckInMetric.RETURNED_7D;
        }
        else if ("installed_for_28_days".equals(key))
        {
            metric = CheckInMetric.INSTALLED_28D;
        }
        
        if (metric != null)
        {
            // Set the metric's bit when the preference was sent or expired, clear it otherwise
            boolean value = prefs.getInt(key, 0) == ConfigState.Expired.ordinal()
                    || prefs.getInt(key, 0) == ConfigState.Sent.ordinal();
            
            // A missing preference reads as 0 (Unset), so its bit is cleared.
            if (value)
            {
                test |= metric.flag;
            }
            else
            {
                test &= ~metric.flag;
            }
        }
        
        return test;
    }
    
    private static List<MobileNetworkRecord> loadMobileNetworks(SQLiteDatabase db)
    {
        List<MobileNetworkRecord> data = new ArrayList<MobileNetworkRecord>();
        
        Cursor cursor = null;
        try
        {
            // Load data
            cursor = db.rawQuery(
                "SELECT id,mcc,mnc FROM mobile_network", null);
               
            if (cursor != null && cursor.moveToFirst())
            {
                Map<String, Integer> columnMap = columnIndexMap(cursor);
                do
                {
                    MobileNetworkRecord record = MobileNetworkRecord.create(cursor.getInt(columnMap.get("id")),
                            cursor.getString(columnMap.get("mcc")),
                            cursor.getString(columnMap.get("mnc")));
                    // create may return null; such rows are skipped and not added.
                    if (record != null)
                    {
                        data.add(record);
                    }
                } while (cursor.moveToNext());
            }
        }
        catch (Exception ex)
        {
            Logger.error(logTag, ex.toString());
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return data;
    }
}

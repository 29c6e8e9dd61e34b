package com.velnovel.android.da.service.engine.persistentStore.migrations;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.da.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

public final class Upgrade710To720
{
    private static String logTag = "V710_V720";
    /**
     * SQLite only accepts a NOT NULL added column with a non-null default; existing rows get 0.
     */
    private static String addDeviceCountSql = "ALTER TABLE `available_plan` ADD COLUMN `device_count` INTEGER NOT NULL DEFAULT 0;";
    /**
     * Must run before available_plan is wiped below, since it reads cost from there. If no row has
     * is_my_plan '1', nothing is inserted.
     */
    private static String copyMyPlanCostSql = "INSERT INTO `persistent_context` (key, value) SELECT 'my_plan_cost', cost FROM `available_plan` WHERE is_my_plan = '1';";

    public static void upgrade(SQLiteDatabase db)
    {
        // Try to perform the upgrade
        db.beginTransaction();
        try
        {
            // Build a list of SQL statements/schema changes to perform
            List<String> sql = new ArrayList<String>();
            sql.add(addDeviceCountSql);
            sql.add(copyMyPlanCostSql);
            for (String s : sql)
            {
                db.execSQL(s);
            }
            
            // Wipe all plans
            db.delete("available_plan", null, null);
            
            // Wipe all plan costs
            db.delete("plan_cost_calculation", null, null);

            // Wipe the plan request modified time
            ContentValues planRequestModifiedTimeContentValues = new ContentValues();
            planRequestModifiedTimeContentValues.put("value", "");
            // This and the update below only change rows that already exist; a missing key is not
            // created.
            db.update("persistent_context", planRequestModifiedTimeContentValues, "key = ?", new String[]{"plan_request_last_modified_time"});
            
            // Reset the plan price update time and the new available plan check time
            ContentValues updatePlanPricesContentsValues = new ContentValues();
            updatePlanPricesContentsValues.put("value", 0L);
            db.update("persistent_context",updatePlanPricesContentsValues , "key = ? OR key = ?", 
                    new String[] { "last_plan_prices_update_time", "last_check_for_new_available_plans_time"});
            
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

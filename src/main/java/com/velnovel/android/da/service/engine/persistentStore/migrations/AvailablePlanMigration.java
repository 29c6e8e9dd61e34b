/*
 * Upgrades the SQLite schema for the V82_V710 step. It creates five tables (available_plan,
 * available_region, plan_cost_calculation, store_item and completed_survey) and adds voice_limit,
 * text_limit and cost columns to both shared_plan_plan_config and plan_config. The static apply
 * method collects the SQL strings held in the static fields into one list and runs them in list
 * order inside a single transaction. If any statement fails, the error is logged under the version
 * tag and the transaction ends without being marked successful, so none of the changes remain.
 */
package com.velnovel.android.da.service.engine.persistentStore.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.da.common.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Migrates the persistence store table states for the V82_V710 upgrade.
 */
public final class AvailablePlanMigration
{
    /**
     * Used only as the log tag when apply catches an exception.
     */
    private static String versionTag   = "V82_V710";

    /**
     * plan_id is declared UNIQUE, so a later insert that repeats an existing plan_id is rejected;
     * the flags is_my_plan, is_recommended and is_valid are SMALLINT columns.
     */
    private static String availablePlanSql = "CREATE TABLE `available_plan` (`carrier_logo` VARCHAR , `carrier_name` VARCHAR "
                                                     + "NOT NULL , `cost` FLOAT NOT NULL , `data_limit` BIGINT NOT NULL , "
                                                     + "`id` INTEGER PRIMARY KEY AUTOINCREMENT , `is_my_plan` SMALLINT "
                                                     + "NOT NULL , `is_recommended` SMALLINT NOT NULL , `is_valid` SMALLINT "
                                                     + ", `last_recommended_priority` INTEGER NOT NULL , `mobile_subscriber_id` INTEGER "
                                                     + "NOT NULL , `recommended_priority` INTEGER NOT NULL , `plan` VARCHAR ,"
                                                     + " `plan_id` VARCHAR NOT NULL , `plan_name` VARCHAR , `feature_score` INTEGER"
                                                     + " NOT NULL , `plan_price` FLOAT NOT NULL , `text_limit` BIGINT NOT NULL , "
                                                     + "`timestamp` VARCHAR , `voice_limit` BIGINT NOT NULL , "
                                                     + " UNIQUE (`plan_id`))";

    private static String availableRegionSql = "CREATE TABLE `available_region` "
                                                      + "(`id` INTEGER PRIMARY KEY AUTOINCREMENT , "
                                                      + "`name` VARCHAR , `region_code` VARCHAR " + ");";

    /**
     * available_plan_id is a plain NOT NULL integer with no declared foreign key, so SQLite does
     * not check it against the ids in available_plan.
     */
    private static String planCostCalculationSql = "CREATE TABLE `plan_cost_calculation` (`available_plan_id` INTEGER NOT NULL , "
                                                           + "`data_buffer` DOUBLE PRECISION NOT NULL , `data_overage_cost` FLOAT NOT NULL , "
                                                           + "`data_roaming_cost` FLOAT NOT NULL , `end_date` BIGINT NOT NULL , "
                                                           + "`id` INTEGER PRIMARY KEY AUTOINCREMENT , `actual_price` FLOAT NOT NULL , "
                                                           + "`start_date` BIGINT NOT NULL , `text_buffer` DOUBLE PRECISION NOT NULL , "
                                                           + "`text_long_distance_cost` FLOAT NOT NULL , `text_overage_cost` FLOAT NOT NULL , "
                                                           + "`text_roaming_cost` FLOAT NOT NULL , `timestamp` BIGINT NOT NULL , "
                                                           + "`voice_buffer` DOUBLE PRECISION NOT NULL , `voice_long_distance_cost` FLOAT NOT NULL , "
                                                           + "`voice_overage_cost` FLOAT NOT NULL , `voice_roaming_cost` FLOAT NOT NULL );";

    /**
     * store_item_id is UNIQUE, while price and limit may be null; the backticks let the keyword
     * LIMIT serve as a column name.
     */
    private static String storeItemSql = "CREATE TABLE `store_item` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , "
                                                 + "`store_item_id` INTEGER NOT NULL , `title` VARCHAR NOT NULL , "
                                                 + "`label` VARCHAR NOT NULL , `icon_label` VARCHAR NOT NULL , "
                                                 + "`price` INTEGER , `limit` INTEGER , UNIQUE (`store_item_id`));";

    /**
     * survey_id is UNIQUE, so each survey id can be stored at most once.
     */
    private static String completedSurveySql = "CREATE TABLE `completed_survey` ("
                                                       + "`id` INTEGER PRIMARY KEY AUTOINCREMENT , "
                                                       + "`survey_id` INTEGER NOT NULL , `timestamp` BIGINT NOT NULL , "
                                                       + "UNIQUE (`survey_id`));";

    /**
     * Each ALTER is its own array element because execSQL runs one statement per call. SQLite
     * accepts a new NOT NULL column only when it has a non-null default, so DEFAULT 0 makes the
     * statement valid and also fills existing rows with 0.
     */
    private static String[] sharedPlanConfigCostSql = {"ALTER TABLE `shared_plan_plan_config` ADD COLUMN `voice_limit` INTEGER NOT NULL DEFAULT 0; ",
            "ALTER TABLE `shared_plan_plan_config` ADD COLUMN `text_limit` INTEGER NOT NULL DEFAULT 0; ",
            "ALTER TABLE `shared_plan_plan_config` ADD COLUMN `cost` FLOAT NOT NULL DEFAULT 0;"};

    /**
     * Same three columns and defaults as the shared plan array, this time applied to plan_config.
     */
    private static String[] planConfigCostSql = {"ALTER TABLE `plan_config` ADD COLUMN `voice_limit` INTEGER NOT NULL DEFAULT 0; ",
            "ALTER TABLE `plan_config` ADD COLUMN `text_limit` INTEGER NOT NULL DEFAULT 0; ",
            "ALTER TABLE `plan_config` ADD COLUMN `cost` FLOAT NOT NULL DEFAULT 0;"};

    /**
     * Applies the upgrade statements in a single transaction.
     *
     * @param aDatabase
     *            the database opened for use by applications.
     */
    public static void apply(final SQLiteDatabase aDatabase)
    {
        // All statements below run inside this one transaction, so a failure in any of them undoes
        // all of them.
        aDatabase.beginTransaction();
        try
        {
            final List<String> sql = new ArrayList<String>();

            // ensure proper order
            sql.add(availablePlanSql);
            // Statements run in list order: the five CREATE TABLE statements first, then three
            // ALTERs on shared_plan_plan_config, then three on plan_config.
            sql.add(availableRegionSql);
            sql.add(planCostCalculationSql);
            sql.add(storeItemSql);
            sql.add(completedSurveySql);
            sql.addAll(Arrays.asList(sharedPlanConfigCostSql));
            sql.addAll(Arrays.asList(planConfigCostSql));

            // Running this migration a second time fails on the first CREATE TABLE, because
            // available_plan already exists.
            for (final String s : sql)
            {
                aDatabase.execSQL(s);
            }

            // Reached only when every statement succeeded; without this call, endTransaction rolls
            // the work back.
            aDatabase.setTransactionSuccessful();
        }
        catch (final Exception e)
        {
            // The exception is logged and not rethrown, so apply returns normally whether or not
            // the upgrade took effect.
            Logger.error(versionTag, Logger.format("Error [%s]", new Object[]{e.getMessage()}));
        }
        finally
        {
            // Runs on both success and failure, and commits only if setTransactionSuccessful was
            // reached.
            aDatabase.endTransaction();
        }
    }
}

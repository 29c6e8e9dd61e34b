/*
 * Reads non-obsolete rows from a legacy plans table and turns each into a PlanConfig, paired with
 * an UpgradeMapping built from the plan_id column and wrapped in an UpgradeMappingHolder.
 * readPlans owns the cursor and maps column names to indexes once through mapColumnNames. It then
 * hands the cursor and that map to buildPlanConfig for each row, so buildPlanConfig reads only the
 * current row and never moves the cursor. A row whose config fails to build is dropped, while a
 * failure in readPlans itself is logged and ends the read with whatever plans were already
 * collected.
 */
package com.velnovel.android.da.service.engine.persistentStore.legacy;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.service.engine.persistentStore.entities.UpgradeMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Controller handling reading legacy plans from legacy dbs
 */
public final class LegacyPlanReader extends LegacyBaseController
{

    /*========================================
     * Definitions
     *========================================*/
    /******************************
     * Private Static Definitions
     ******************************/
    /** Logging **/
    private static final String logTag = StringUtils.truncate("LegacyPlanController", 23);

    /*========================================
     * Methods
     *========================================*/
    /******************************
     * Public Static Methods
     ******************************/

    public static List<UpgradeMappingHolder> readPlans(SQLiteDatabase db)
    {
        // Define query cursor
        Cursor cursor = null;

        // Prepare return value
        List<UpgradeMappingHolder> planList = new ArrayList<UpgradeMappingHolder>();

        // Any exception in here, such as a missing column whose null index fails to unbox, stops
        // the loop, and the finally block still closes the cursor.
        try
        {
            // Query database for plans
            cursor = db.rawQuery("SELECT * FROM plans WHERE obsolete = 'false'", null);

            // If the cursor is empty, return an empty list
            if (null == cursor || !cursor.moveToFirst())
            {
                // No rows gives an empty list rather than null, and the finally block still runs
                // to close the cursor.
                return planList;
            }

            // Pull column names so we don't have to continuously query the schema not knowing if the column exists
            Map<String, Integer> columnMap = mapColumnNames(cursor);

            // Build the plan entries from the cursor
            do
            {
                // parseBoolean treats only "true" in any letter case as true, so a null or any
                // other obsolete text counts as not obsolete.
                Boolean isObsolete = Boolean.parseBoolean(cursor.getString(columnMap.get("obsolete")));
                if (!isObsolete)
                {
                    PlanConfig planConfig = buildPlanConfig(cursor, columnMap);
                    UpgradeMapping upgradeMapping = buildUpgradeMapping(cursor, columnMap, "plan_id", "plan_id", null);

                    // buildPlanConfig returns null when any read on the row throws, so such rows
                    // are left out and the mapping built just above is discarded with them.
                    if (null != planConfig)
                    {
                        UpgradeMappingHolder mapping = new UpgradeMappingHolder();
                        mapping.value = planConfig;
                        mapping.mapping = upgradeMapping;

                        planList.add(mapping);
                    }
                }
            }
            while (cursor.moveToNext());
        }
        catch (Exception ex)
        {
            // Only the exception text is logged, and the list returned below still holds the plans
            // added before the failure.
            Logger.error(logTag, ex.toString());
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return planList;
    }

    /******************************
     * Private Methods
     ******************************/
    private static PlanConfig buildPlanConfig(Cursor cursor, final Map<String, Integer> columnMap)
    {
        // The config is filled field by field, and the catch below replaces it with null so
        // callers never receive a partly built plan.
        PlanConfig config = new PlanConfig();
        try
        {
            MobileSubscriber subscriber = new MobileSubscriber();
            subscriber.setHomeNetwork(buildMobileNetwork(cursor, columnMap, "sim_mcc", "sim_mnc"));

            int subscriberIdIdx = columnMap.get("subscriber_id");
            int phoneNumberIdx = columnMap.get("phone_number");

            // A null column leaves the matching subscriber field unset instead of storing null.
            if (!cursor.isNull(subscriberIdIdx))
            {
                String subscriberId = cursor.getString(subscriberIdIdx);
                subscriber.setHashedIMSI(subscriberId);
                // A stored "-1" subscriber id is copied to the MD5 field as "-1" too, while any
                // other id sets only the hashed IMSI.
                if (subscriberId.equals("-1"))
                {
                    subscriber.setMD5HashedIMSI("-1");
                }
            }

            if (!cursor.isNull(phoneNumberIdx))
            {
                subscriber.setHashedPhoneNumber(cursor.getString(phoneNumberIdx));
            }

            config.setSubscriber(subscriber);

            // Legacy settings define "net_type" but RoamAllowed controls
            // roaming
            String netType = cursor.getString(columnMap.get("net_type"));
            boolean roamAllowed = Boolean.parseBoolean(cursor.getString(columnMap.get("roam_allowed")));

            // Mobile plans become roaming plans when roaming is allowed
            PlanModeTypeEnum planModeType = PlanModeTypeEnum.Wifi;
            // For example, net_type "MOBILE" with roam_allowed "true" gives Roaming and with
            // "false" gives Mobile, any other net_type stays Wifi, and a null net_type throws
            // here, which makes the whole config null.
            if (0 == netType.compareToIgnoreCase("mobile"))
            {
                planModeType = roamAllowed ? PlanModeTypeEnum.Roaming : PlanModeTypeEnum.Mobile;
            }
            config.setPlanModeType(planModeType);

            long usageLimit = cursor.getLong(columnMap.get("data_limit"));
            config.setUsageLimit(usageLimit);

            config.setUsageLimitAdjustment(cursor.getLong(columnMap.get("offset")));
            config.setUsageLimitAdjustmentDate(parseTimestamp(cursor.getString(columnMap.get("data_limit_used_date"))));

            // A system_added value of "true" yields isConfigured false, and any other text, null
            // included, yields true.
            Boolean isObsolete = Boolean.parseBoolean(cursor.getString(columnMap.get("system_added")));
            config.setIsConfigured(!isObsolete);

            // Legacy plans stored recurring state as part of interval so derive
            // state based on that
            config.setIsRecurring(cursor.getInt(columnMap.get("interval_type")) != -1);

            // interval_type picks the interval kind and interval_hours refines it, and both
            // switches below read these same two columns.
            int legacyIntervalType = cursor.getInt(columnMap.get("interval_type"));
            int legacyInterval = cursor.getInt(columnMap.get("interval_hours"));

            IntervalTypeEnum intervalType = IntervalTypeEnum.Unknown;
            // 0 gives Monthly, 1 Hourly, 2 Daily, 3 Weekly and -1 Daily, which is the
            // non-recurring case, while 4 gives Monthly only when interval_hours is -1 and
            // otherwise Daily, and any other value stays Unknown.
            switch (legacyIntervalType)
            {
                case 0:
                    intervalType = IntervalTypeEnum.Monthly;
                    break;
                case -1:
                    intervalType = IntervalTypeEnum.Daily;
                    break;
                case 1:
                    intervalType = IntervalTypeEnum.Hourly;
                    break;
                case 2:
                    intervalType = IntervalTypeEnum.Daily;
                    break;
                case 3:
                    intervalType = IntervalTypeEnum.Weekly;
                    break;
                case 4:
                    // An interval of -1 hours maps to monthly
                    intervalType = legacyInterval == -1 ? IntervalTypeEnum.Monthly : IntervalTypeEnum.Daily;
                    break;
            }

            config.setIntervalType(intervalType);

            // Translate legacy interval hours into an interval count
            int intervalCount = cursor.getInt(columnMap.get("interval_type"));
            legacyInterval = cursor.getInt(columnMap.get("interval_hours"));
            // Hours are divided by the unit length with integer division: type 2 with 72 hours
            // gives 3, type 3 with 336 hours gives 2, type 4 with 50 hours gives 2, type 1 keeps
            // the hours as they are, and 0 or unlisted types count 1.
            switch (intervalCount)
            {
                case 0:
                    intervalCount = 1;
                    break;
                case -1:
                    intervalCount = legacyInterval / 24;
                    break;
                case 1:
                    intervalCount = legacyInterval;
                    break;
                case 2:
                    intervalCount = legacyInterval / 24;
                    break;
                case 3:
                    intervalCount = legacyInterval / 168;
                    break;
                case 4:
                    // An interval of -1 hours counts as a single month
                    intervalCount = (-1 == legacyInterval) ? 1 : legacyInterval / 24;
                    break;
                default:
                    intervalCount = 1;
                    break;
            }
            config.setIntervalCount(intervalCount);

            config.setStartDate(parseTimestamp(cursor.getString(columnMap.get("start_date"))));
            // Every legacy plan is treated as a data plan.
            config.setUsageCategory(UsageCategoryEnum.Data);

            // The same roam_allowed flag that chose the Roaming mode above also sets isRoaming.
            Boolean isRoaming = Boolean.parseBoolean(cursor.getString(columnMap.get("roam_allowed")));
            config.setIsRoaming(isRoaming);
        }
        catch (Exception ex)
        {
            // Any exception, including a missing column or a null text value, discards the whole
            // config, and nothing is logged here.
            config = null;
        }

        return config;
    }
}

/*
 * Reads the alert rules stored for one plan in the legacy plan_mode_rules_table and turns each row
 * into an AlertRule. loadAlertRules picks a legacy plan id from the plan's mode and selects the
 * rows for that id and the subscriber's hashed IMSI. It then maps each row's legacy rule id,
 * flags, threshold and interval onto a rule tied to the given PlanConfig, finding columns through
 * LegacyBaseController.mapColumnNames. Any exception is logged and the rules built before it are
 * still returned, so an empty list can mean either no rows or an early failure.
 */
package com.velnovel.android.da.service.engine.persistentStore.legacy;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.da.common.sdk.entities.AlertRule;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.RuleTypeEnum;
import com.velnovel.android.da.common.util.AlertRuleNames;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringFormatUtil;
import com.velnovel.android.da.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class LegacyAlertController extends LegacyBaseController
{
    // +---------------------------------------------------------------------+
    // | Constants                                                           |
    // +---------------------------------------------------------------------+
    private static final String logTag = StringUtils.truncate("LegacyAlertController", 23);

    // +---------------------------------------------------------------------+
    // | Ops                                                                 |
    // +---------------------------------------------------------------------+
    public static List<AlertRule> loadAlertRules(SQLiteDatabase database, PlanConfig planConfig)
    {
        Cursor cursor = null;
        List<AlertRule> results = new ArrayList<AlertRule>();
        try
        {
            // Each plan mode has its own legacy plan id: Mobile 1, Roaming 3, Wifi 5. Any other
            // mode falls back to the Mobile id.
            int planId;
            switch(planConfig.getPlanModeType())
            {
                case Mobile: planId = 1; break;
                case Roaming: planId = 3; break;
                case Wifi: planId = 5; break;
                default: planId = 1; break;
            }

            String query = StringFormatUtil.format("SELECT * FROM plan_mode_rules_table WHERE plan_id = %d AND subscriber_id = '%s'", new Object[] { planId, planConfig.getSubscriber().getHashedIMSI()} );
            cursor = database.rawQuery(query, null);

            // moveToFirst is false on an empty result, so the loop is skipped and the empty list
            // is returned.
            if (cursor != null && cursor.moveToFirst())
            {
                // All rows share one set of columns, so the name-to-index map is built once. An
                // absent column gives a null Integer here, and unboxing it throws, which ends the
                // whole load in the catch below.
                Map<String, Integer> columns = mapColumnNames(cursor);
                do
                {
                    AlertRule rule = new AlertRule();

                    int column = columns.get("_id");
                    rule.setId(cursor.getInt(column));

                    // Legacy rule ids: 1/4 plan lower, 2/5 plan upper, 3/6 daily
                    column = columns.get("rule_id");
                    String rulename = cursor.getString(column);
                    // Ids outside 1 to 6 keep their raw text as the rule name.
                    if (rulename.equals("1") || rulename.equals("4"))
                    {
                        rulename = AlertRuleNames.keyFor(planConfig, AlertRuleNames.LEGACY_RULE_PLAN_LOWER);
                    }
                    else if (rulename.equals("2") || rulename.equals("5"))
                    {
                        rulename = AlertRuleNames.keyFor(planConfig, AlertRuleNames.LEGACY_RULE_PLAN_UPPER);
                    }
                    else if (rulename.equals("3") || rulename.equals("6"))
                    {
                        rulename = AlertRuleNames.keyFor(planConfig, AlertRuleNames.LEGACY_RULE_DAILY);
                    }

                    rule.setRuleName(rulename);
                    rule.setPlanConfig(planConfig);

                    column = columns.get("enabled");
                    // parseBoolean gives true only for the text "true" in any case; "1", null or
                    // anything else gives false.
                    rule.setEnabled(Boolean.parseBoolean(cursor.getString(column)));

                    column = columns.get("threshold");
                    rule.setThreshold(cursor.getLong(column));

                    column = columns.get("disable_data");
                    rule.setDisableData(Boolean.parseBoolean(cursor.getString(column)));

                    rule.setRuleType(RuleTypeEnum.AbsoluteThreshold);

                    // daily rules are not aligned to the plan
                    column = columns.get("rule_id");
                    // rule_id is read again because rulename now holds the mapped key. For
                    // example, a raw "6" makes the rule not aligned to the plan, and "2" makes it
                    // aligned.
                    rulename = cursor.getString(column);
                    rule.setIsAlignedToPlan( (rulename.equals("3") || rulename.equals("6")) ? false : true);

                    column = columns.get("interval");
                    IntervalTypeEnum alertRuleIntervalType;
                    // Interval code 1 means daily; 2 and every other value, including 0 from a
                    // missing number, mean monthly.
                    switch (cursor.getInt(column))
                    {
                        case 1: alertRuleIntervalType = IntervalTypeEnum.Daily; break;
                        case 2: alertRuleIntervalType = IntervalTypeEnum.Monthly; break;
                        default: alertRuleIntervalType = IntervalTypeEnum.Monthly; break;
                    }

                    // A daily rule is fixed at one day. A monthly rule takes the plan's own
                    // interval type and count, so it follows the plan's billing cycle and not a
                    // calendar month.
                    switch (alertRuleIntervalType)
                    {
                        case Daily:
                        {
                            rule.setInterval(1);
                            rule.setIntervalType(IntervalTypeEnum.Daily);
                            break;
                        }
                        case Monthly:
                        {
                            rule.setIntervalType(planConfig.getIntervalType());
                            rule.setInterval(planConfig.getIntervalCount());
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }

                    // A row is added only after every field is set, so a row that throws is never
                    // half-added, although it stops the remaining rows.
                    results.add(rule);

                } while (cursor.moveToNext());
            }
        }
        catch(Exception ex)
        {
            // The error is logged but not rethrown, and the caller gets the partial list.
            Logger.error(logTag, ex.toString());
        }
        finally
        {
            // The cursor is closed in finally on both the success and the failure path.
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return results;
    }
}

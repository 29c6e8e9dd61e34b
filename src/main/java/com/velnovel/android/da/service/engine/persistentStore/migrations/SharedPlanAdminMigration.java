/*
 * Upgrades the schema for the V80_V81 step in three stages inside one transaction. It adds an
 * is_admin flag to shared_plan_device when the column is absent, marks a device as admin when a
 * digest built from its group and device ids equals the group's hashed_admin_password, and moves
 * the plan configs of a subscriber with several qualifying shared plan groups onto one group.
 * apply calls isAdminColumnMissing, setAdminFlags and mergeDuplicateGroups in that order, because
 * the column must exist before setAdminFlags writes to it. The two data stages do not catch their
 * own exceptions, so an error reaches apply, which logs it and ends the transaction unmarked,
 * undoing the whole step.
 */
package com.velnovel.android.da.service.engine.persistentStore.migrations;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.da.common.util.AppUtil;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Migrates the persistence store table states for the V80_V81 upgrade.
 */
public final class SharedPlanAdminMigration
{
    /**
     * Log tag for errors from apply and isAdminColumnMissing.
     */
    private static String versionTag   = "V80_V81";

    /**
     * NOT NULL with DEFAULT 0 starts every existing device as non-admin and meets SQLite's rule
     * that an added NOT NULL column needs a non-null default.
     */
    private static String isAdminSql = "ALTER TABLE `shared_plan_device` ADD COLUMN `is_admin` "
                                               + "SMALLINT NOT NULL DEFAULT 0";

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
            // Checking first lets the step run again on a database that already has is_admin,
            // without the ALTER failing on a duplicate column.
            if(isAdminColumnMissing(aDatabase))
            {
                final List<String> sql = new ArrayList<String>();

                // ensure proper order
                sql.add(isAdminSql);

                for (final String s : sql)
                {
                    aDatabase.execSQL(s);
                }
            }
            // flag devices whose id hashes to the group's admin password
            setAdminFlags(aDatabase);

            // Runs after the flags are set, but it reads only mobile_subscriber, shared_plan_group
            // and shared_plan_plan_config, so it does not depend on is_admin.
            mergeDuplicateGroups(aDatabase);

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

    /**
     * Queries every row and column of shared_plan_device only so the cursor reports the table's
     * column names; getColumnIndex returns -1 when is_admin is absent. An SQLException is logged
     * and yields false, so the ALTER is skipped and setAdminFlags then runs against whatever
     * columns exist.
     */
    private static boolean isAdminColumnMissing(final SQLiteDatabase database)
    {
        Cursor cursor = null;
        try
        {
            cursor = database.query("shared_plan_device", null, null, null, null, null, null);
            // The result is computed before the finally block closes the cursor.
            return cursor.getColumnIndex("is_admin") == -1;
        }
        catch (final SQLException e)
        {
            Logger.errorWithException(versionTag, "Error while fetching table shared_plan_device", e);
        }
        finally
        {
            closeCursor(cursor);
        }

        return false;
    }

    /**
     * Walks from each group to its users through shared_plan_group_id, then to each user's devices
     * through shared_plan_user_id, so only devices linked to a group through a user are checked. A
     * device is flagged when AppUtil.hexDigest of the server_group_id followed by the device id
     * prefix equals the group's hashed_admin_password. It only sets flags and never clears them,
     * and it has no catch, so query or update errors propagate to apply.
     */
    private static void setAdminFlags(final SQLiteDatabase database)
    {
        Cursor groupsCursor = null;
        Cursor userCursor = null;
        Cursor deviceCursor = null;
        try
        {
            final ContentValues contentValues = new ContentValues();
            // A single ContentValues is reused for every update, because only is_admin changes.
            contentValues.put("is_admin", true);

            groupsCursor = database.query("shared_plan_group", new String[]{"id", "server_group_id",
                    "hashed_admin_password"}, null, null, null, null, null);
            if (groupsCursor != null)
            {
                while (groupsCursor.moveToNext())
                {
                    final String hashedAdminPassword = groupsCursor.getString(groupsCursor.getColumnIndex(
                            "hashed_admin_password"));
                    final String serverGroupId = groupsCursor.getString(groupsCursor.getColumnIndex(
                            "server_group_id"));
                    final String groupId = String.valueOf(groupsCursor.getInt(groupsCursor.getColumnIndex("id")));

                    // Closes the previous group's user cursor before replacing it; the last one is
                    // closed in finally.
                    closeCursor(userCursor);
                    userCursor = database.query("shared_plan_user", new String[]{"id"}, "shared_plan_group_id = ?",
                            new String[]{groupId}, null, null, null);
                    if (userCursor != null)
                    {
                        while (userCursor.moveToNext())
                        {
                            // Closes the previous user's device cursor before replacing it, for
                            // the same reason.
                            closeCursor(deviceCursor);
                            deviceCursor = database.query("shared_plan_device", new String[]{"id",
                                    "server_device_id"}, "shared_plan_user_id = ?",
                                    new String[]{String.valueOf(userCursor.getInt(userCursor.getColumnIndex("id")))},
                                    null, null, null);
                            if (deviceCursor != null)
                            {
                                while (deviceCursor.moveToNext())
                                {
                                    final String serverDeviceId = deviceCursor.getString(deviceCursor.getColumnIndex(
                                            "server_device_id"));
                                    // Uses the first 32 characters of the lowercased device id; a
                                    // 40-character id keeps its first 32. A null id, or one
                                    // shorter than 32 characters, has no such prefix and is not
                                    // flagged.
                                    if (serverDeviceId == null || serverDeviceId.length() < 32)
                                    {
                                        continue;
                                    }
                                    // The id is lowercased before it is cut, and the digest input
                                    // puts the group id first: a group id G and device id D give G
                                    // followed by D's lowercased 32-character prefix.
                                    final String hashedServerDeviceId = serverDeviceId.toLowerCase().substring(0, 32);
                                    if (StringUtils.equals(hashedAdminPassword, AppUtil.hexDigest(serverGroupId + hashedServerDeviceId)))
                                    {
                                        // Updates by the device's own id, so only this row changes
                                        // even when a user has several devices.
                                        database.update("shared_plan_device", contentValues, "id = ?", new String[]{
                                                String.valueOf(deviceCursor.getInt(deviceCursor.getColumnIndex("id")))
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        finally
        {
            // Closing all three cursors here covers both a normal exit and an exception thrown in
            // the middle of the loops.
            closeCursor(groupsCursor);
            closeCursor(userCursor);
            closeCursor(deviceCursor);
        }
    }

    /**
     * Moves the plan configs of a subscriber's shared plan groups onto the group with the lowest id
     * when the subscriber has more than one such group.
     */
    private static void mergeDuplicateGroups(final SQLiteDatabase aDatabase)
    {
        Cursor groupCursor = null;
        Cursor planConfigCursor = null;
        Cursor subscriberCursor = null;
        try
        {
            subscriberCursor = aDatabase.query("mobile_subscriber", new String[]{"id"}, null, null, null, null, null);

            if (subscriberCursor != null)
            {
                while (subscriberCursor.moveToNext())
                {
                    // The counters and the set start fresh for each subscriber, so groups are
                    // compared only within one subscriber's own groups.
                    int groupCount = 0;
                    int minGroupId = Integer.MAX_VALUE;
                    final int mobileSubscriberId = subscriberCursor.getInt(subscriberCursor.getColumnIndex("id"));
                    final Set<Integer> planConfigIds = new HashSet<Integer>();
                    Logger.format("    mobileSubscriberId [%d]", mobileSubscriberId);
                    // groupCursor is reassigned for each subscriber after the previous one was
                    // closed below; the finally block closes whatever cursor is left.
                    groupCursor = aDatabase.query("shared_plan_group", new String[]{"id", "server_group_id"}, "mobile_subscriber_id = ?", new String[]{String.valueOf(mobileSubscriberId)}, null, null, null, null);
                    if (groupCursor != null)
                    {
                        while (groupCursor.moveToNext())
                        {
                            final int groupId = groupCursor.getInt(groupCursor.getColumnIndex("id"));
                            final String serverGroupId = groupCursor.getString(groupCursor.getColumnIndex("server_group_id"));
                            Logger.format("    groupId [%d], serverGroupId [%s]", groupId, serverGroupId);
                            // Only groups with a 32-character server_group_id count toward
                            // groupCount and the minimum id, and only their plan configs are
                            // collected; all other groups are left untouched.
                            if(serverGroupId != null && serverGroupId.length() == 32)
                            {
                                planConfigCursor = aDatabase.query("shared_plan_plan_config", new String[]{"id"}, "shared_plan_group_id = ?", new String[]{String.valueOf(groupId)}, null, null, null, null);
                                if(planConfigCursor != null)
                                {
                                    while (planConfigCursor.moveToNext())
                                    {
                                        final int pcId = planConfigCursor.getInt(planConfigCursor.getColumnIndex("id"));
                                        // The set also collects configs already on the lowest
                                        // group; updating those later writes the id they already
                                        // have.
                                        planConfigIds.add(pcId);
                                        Logger.format("    planConfigId [%d]", pcId);
                                    }
                                    closeCursor(planConfigCursor);
                                }
                                minGroupId = Math.min(minGroupId, groupId);
                                Logger.format("    minGroupId [%d]", minGroupId);
                                groupCount ++;
                                Logger.format("    groupCount [%d]", groupCount);
                            }
                        }
                        closeCursor(groupCursor);
                        // Example: a subscriber with qualifying groups 4 and 9, holding configs 11
                        // and 15 respectively, gives groupCount 2 and minGroupId 4, so both
                        // configs end with shared_plan_group_id 4. With only one qualifying group,
                        // nothing is updated. The group rows themselves are never deleted.
                        if(groupCount > 1)
                        {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("shared_plan_group_id", minGroupId);
                            for(Integer i: planConfigIds)
                            {
                                aDatabase.update("shared_plan_plan_config", contentValues, "id = ?", new String[]{String.valueOf(i)});
                                Logger.format("    updating(planConfigId [%d] with groupId [%d]", i, minGroupId);
                            }
                        }
                    }
                }
            }
        }
        finally
        {
            closeCursor(subscriberCursor);
            closeCursor(groupCursor);
            closeCursor(planConfigCursor);
        }
    }

    /**
     * Accepts null, so callers can release cursors that were never opened.
     */
    private static void closeCursor(final Cursor cursor)
    {
        if(cursor != null)
        {
            cursor.close();
        }
    }

}

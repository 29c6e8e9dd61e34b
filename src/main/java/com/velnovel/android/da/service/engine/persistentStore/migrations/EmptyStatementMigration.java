package com.velnovel.android.da.service.engine.persistentStore.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.da.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Migrates the persistence store table states for the V79_V80 upgrade.
 *
 */
public final class EmptyStatementMigration
{
    private static String       versionTag     = "V79_V80";

    /**
     * Applies the upgrade statements in a single transaction.
     *
     * @param aDatabase the database opened for use by applications.
     */
    public static void apply(final SQLiteDatabase aDatabase)
    {
        // The statement list is empty, so the loop runs zero times and an empty transaction is
        // committed. This step changes neither schema nor data.
        aDatabase.beginTransaction();
        try
        {
            // this version has no statements to run
            final List<String> sql = new ArrayList<String>();

            for (final String s : sql)
            {
                aDatabase.execSQL(s);
            }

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

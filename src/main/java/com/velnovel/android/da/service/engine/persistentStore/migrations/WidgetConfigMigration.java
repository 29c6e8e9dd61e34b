package com.velnovel.android.da.service.engine.persistentStore.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.da.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Migrates the persistence store table states for the V78_V79 upgrade.
 *
 */
public final class WidgetConfigMigration
{
    private static String       versionTag     = "V78_V79";

    /**
     * In SQLite, a lone INTEGER column named in a table-level PRIMARY KEY still becomes the rowid
     * alias. Inserting a NULL id therefore assigns one, and without AUTOINCREMENT freed ids may be
     * reused.
     */
    private static String       widgetConfigSql    = "CREATE TABLE `widget_config` "
                                                        + "(`height` INTEGER , `id` INTEGER , `page` INTEGER , `type` INTEGER , "
                                                        + "`width` INTEGER , PRIMARY KEY (`id`) )";

    /**
     * Applies the upgrade statements in a single transaction.
     *
     * @param aDatabase the database opened for use by applications.
     */
    public static void apply(final SQLiteDatabase aDatabase)
    {
        // A failed CREATE is logged and rolled back by endTransaction, and apply returns normally.
        aDatabase.beginTransaction();
        try
        {
            final List<String> sql = new ArrayList<String>();

            // ensure proper order
            sql.add(widgetConfigSql);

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

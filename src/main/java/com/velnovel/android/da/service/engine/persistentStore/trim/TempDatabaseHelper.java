/*
 * Opens the SQLite file whose name the caller supplies and creates the ORMLite table for Usage the
 * first time the file is created. UsageTrimmer builds one on "mdm_temp.db", opens it writable to
 * hold the usage_trim table while it collapses a window, then closes it and deletes the file. The
 * schema version is fixed, so onCreate runs only for a new file.
 */
package com.velnovel.android.da.service.engine.persistentStore.trim;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.sdk.entities.Usage;

/**
 * The db helper for this database.
 */
public final class TempDatabaseHelper extends OrmLiteSqliteOpenHelper {

	/** The current version of the database. */
	private int version = 0;

	/** The database name. */
	private String databaseName = null;

	/** The context for this database. */
	private Context context = null;
	
	@SuppressWarnings("unchecked")
    private Dao<Usage, Integer> dao = null;

	public TempDatabaseHelper(Context context, String databaseName) {
		// The schema version 750 passed to the superclass is also stored in the version field, so
		// the two values must be kept equal.
		super(context, databaseName, null, 750);
		this.context = context;
		this.databaseName = databaseName;
		this.version = 750;
	}

	@Override
	public final void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			try {
				// The inner catch logs a table-creation failure, so onCreate returns normally and
				// the database still opens.
				TableUtils.createTable(connectionSource, Usage.class);
			}
			catch (Exception e) {
				Logger.format("Failed to create database [%s]", e.getMessage());
			}
		}
		catch (Exception e) {
			Logger.errorWithException("TempDatabaseHelper", "Could not create database", e);
		}
		
	}

    @Override
    public final void onUpgrade(SQLiteDatabase db,
            ConnectionSource connectionSource, int oldVersion, int newVersion) {

        // Only logs the two versions: no table is altered, dropped or recreated.
        Logger.format("--> onUpgrade (oldVersion [%d], newVersion [%d]",
                oldVersion, newVersion);
    }

}

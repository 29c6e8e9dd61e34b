/*
 * Reads every row of the legacy location table, in ascending id order, into holders. Each holder
 * pairs a new Location with an UpgradeMapping of type location_id built from the row's id column,
 * and importLocations fills in the new id later. Latitude, longitude and granularity are read as
 * ints.
 */
package com.velnovel.android.da.service.engine.persistentStore.legacy;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.da.common.sdk.entities.Location;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;
import com.velnovel.android.da.service.engine.persistentStore.entities.UpgradeMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class LegacyLocationReader extends LegacyBaseController {

	// *******************************************************
	// Private Constants
	// *******************************************************

	private static final String logTag = StringUtils.truncate("LegacyLocationController", 23);


	// *******************************************************
	// Public methods
	// *******************************************************

	public static List<UpgradeMappingHolder> readLegacyLocations(SQLiteDatabase database) {
		Cursor cursor = null;
		List<UpgradeMappingHolder> mappingHolders = new ArrayList<UpgradeMappingHolder>();

		try {

			// An empty table leaves the list empty. An exception is logged and the holders read
			// before it are returned, so callers can receive a partial list.
			cursor = database.rawQuery("SELECT * FROM location ORDER BY id ASC", null);
			if ((cursor != null) && cursor.moveToFirst()) {
				Map<String, Integer> colNames = mapColumnNames(cursor);

				do {
					Location r = new Location();
					r.setLatitude(cursor.getInt(colNames.get("latitude")));
					r.setLongitude(cursor.getInt(colNames.get("longitude")));
					r.setGranularity(cursor.getInt(colNames.get("granularity")));

					UpgradeMapping um = buildUpgradeMapping(cursor, colNames, "location_id", "id", null);
					UpgradeMappingHolder umh = new UpgradeMappingHolder();
					umh.value = r;
					umh.mapping = um;

					mappingHolders.add(umh);
				} while (cursor.moveToNext());
			}

		} catch (Exception er) {
			Logger.error(logTag, er.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return mappingHolders;
	}
	
}

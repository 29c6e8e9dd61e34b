/*
 * Reads the legacy operators table into holders, one per row. Each holder pairs a MobileNetwork
 * built from the mcc and mnc columns with two mappings keyed on the row's _id. importOperators
 * fills in the new id of the first mapping, and the second also carries plan_id, linking the
 * operator to its legacy plan.
 */
package com.velnovel.android.da.service.engine.persistentStore.legacy;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.da.common.sdk.entities.MobileNetwork;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;
import com.velnovel.android.da.service.engine.persistentStore.entities.UpgradeMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class LegacyOperatorReader extends LegacyBaseController {

	// *******************************************************
	// Private Constants
	// *******************************************************

	private static final String logTag = StringUtils.truncate("LegacyOperatorController", 23);

    
	// *******************************************************
	// Public methods
	// *******************************************************

	public static List<UpgradeMappingHolder> readLegacyOperators(SQLiteDatabase legacyDatabase) {
		Cursor cursor = null;
		List<UpgradeMappingHolder> mappingHolders = new ArrayList<UpgradeMappingHolder>();

		try {

			// Only these four columns are selected, so mapColumnNames resolves just these names.
			// An empty table yields an empty list, and an exception is logged and yields the
			// holders read so far.
			cursor = legacyDatabase.rawQuery("SELECT _id,plan_id,mcc,mnc FROM operators", null);
			if ((cursor != null) && cursor.moveToFirst()) {
				Map<String, Integer> colNames = mapColumnNames(cursor);

				do {
					MobileNetwork mno = buildMobileNetwork(cursor, colNames, "mcc", "mnc");

					//build the upgrade mappings
					UpgradeMapping um = buildUpgradeMapping(cursor, colNames, "operator_id_mobile_network_id", "_id", null);
					UpgradeMapping um2 = buildUpgradeMapping(cursor, colNames, "operator_id_legacy_plan_id", "_id", "plan_id");

					UpgradeMappingHolder umh = new UpgradeMappingHolder();
					umh.value = mno; //build a new entity from old criterion
					umh.mapping = um;
					umh.secondaryMapping = um2;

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

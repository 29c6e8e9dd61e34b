/*
 * Imports a list of legacy usage records into the usage table and then saves the given
 * PersistentContext. LegacyUsageBatchExecutor writes the rows inside one callBatchTasks call,
 * whose result is the number of rows affected. The context update follows only if that batch
 * completes without throwing.
 */
package com.velnovel.android.da.service.engine.persistentStore;

import com.j256.ormlite.dao.Dao;
import com.velnovel.android.da.common.sdk.entities.PersistentContext;
import com.velnovel.android.da.common.sdk.entities.Usage;
import com.velnovel.android.da.common.util.Logger;

import java.util.List;
import java.util.concurrent.Callable;

final class ImportLegacyUsageCallable implements Callable<Boolean>
{
	
	ImportLegacyUsageCallable(
			PersistentStoreManager owner,
			List importedUsage, 
			PersistentContext persistentContext) {
		this.manager = owner;
		this.legacyUsage = importedUsage;
		this.persistentContext = persistentContext; 
	}

	final PersistentStoreManager manager;
	final List legacyUsage;
    final PersistentContext persistentContext;
	
	public final Boolean call() throws Exception 
	{
		Dao<Usage, Integer> dao = manager.databaseHelper.getUsageDao();
        int created = ((Integer) dao.callBatchTasks(new LegacyUsageBatchExecutor(this, dao))).intValue();

		manager.databaseHelper.getPersistentContextDao().update(persistentContext);
		Logger.format("<--> importLegacyUsageData(%s [%s], records [%d])", persistentContext.getKey(), persistentContext.getValue(), created);

		// Returns true whenever no exception escapes; a failure surfaces as the exception thrown
		// from call.
		return true;
	}
}

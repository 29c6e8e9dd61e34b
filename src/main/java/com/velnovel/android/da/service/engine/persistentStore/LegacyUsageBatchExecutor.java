/*
 * Batch body for ImportLegacyUsageCallable: runs each legacy item as a raw SQL statement, built
 * from the item's toString with its arguments, and returns the total affected-row count.
 */
package com.velnovel.android.da.service.engine.persistentStore;

import com.j256.ormlite.dao.Dao;
import com.velnovel.android.da.service.engine.persistentStore.entities.LegacyUsageItem;

import java.util.List;
import java.util.concurrent.Callable;

final class LegacyUsageBatchExecutor implements Callable {

	private final ImportLegacyUsageCallable owner;
	private final Dao dao;

	LegacyUsageBatchExecutor(
			ImportLegacyUsageCallable importLegacyUsageCallable, Dao usageDao) {
		owner = importLegacyUsageCallable;
		dao = usageDao;
	}

	@Override
	public final Object call() throws Exception {
        int sumCreated = 0;
		// TODO: Optimize this part by bulk
        for (LegacyUsageItem legacyUsageItem : (List<LegacyUsageItem>) owner.legacyUsage)
            sumCreated += dao.executeRaw(legacyUsageItem.toString(), legacyUsageItem.getArguments());

        // The sum is boxed to Integer, which the caller casts back.
        return sumCreated;
	}
}

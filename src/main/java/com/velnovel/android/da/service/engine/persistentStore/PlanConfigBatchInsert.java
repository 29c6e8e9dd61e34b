/*
 * Batch body for FetchPlansCallable that creates each given PlanConfig through the DAO, one create
 * call per item, and returns true once all are written. A failing create throws out of the batch.
 */
package com.velnovel.android.da.service.engine.persistentStore;

import com.j256.ormlite.dao.Dao;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;

import java.util.List;
import java.util.concurrent.Callable;

final class PlanConfigBatchInsert implements Callable {

	private final FetchPlansCallable owner;
	private final List plans;
	private final Dao dao;

	PlanConfigBatchInsert(FetchPlansCallable fetchPlansCallable, List list,
			Dao planConfigDao) {
		owner = fetchPlansCallable;
		plans = list;
		dao = planConfigDao;
	}

	@Override
	public final Object call() throws Exception {
        for (PlanConfig planConfig : (List<PlanConfig>) plans) {
            dao.create(planConfig);
        }

		return true;
	}
}

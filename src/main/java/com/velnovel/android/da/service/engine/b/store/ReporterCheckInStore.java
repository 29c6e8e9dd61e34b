/*
 * Declares saving ReporterCheckIn entries and listing all or only pending ones, plus presence,
 * pending and removal checks keyed by a CheckInReasonEnum, and the last check-in reason;
 * StoreFacade extends it.
 */
package com.velnovel.android.da.service.engine.b.store;

import com.velnovel.android.da.common.sdk.entities.CheckInReasonEnum;
import com.velnovel.android.da.service.engine.persistentStore.entities.ReporterCheckIn;

import java.util.List;

public interface ReporterCheckInStore
{

	boolean saveCheckIn(ReporterCheckIn reporterCheckIn);

	boolean hasCheckIn(CheckInReasonEnum checkInReasonEnum);

	boolean removeCheckIn(CheckInReasonEnum checkInReasonEnum);

	boolean hasPendingCheckIn(CheckInReasonEnum checkInReasonEnum);

	public List<ReporterCheckIn> getAllCheckIns();

	public List<ReporterCheckIn> getPendingCheckIns();

	CheckInReasonEnum getLastCheckInReason();


}

/*
 * Declares a presence check, a listing and a wipe of ZeroRatedTimeSlot entries per PlanConfig;
 * StoreFacade extends it.
 */
package com.velnovel.android.da.service.engine.b.store;

import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.ZeroRatedTimeSlot;

import java.util.List;

public interface ZeroRatedTimeSlotStore
{

	/**
	 * Same shape as ZeroRatedAppRuleStore.hasZeroRatedRules: one PlanConfig in, a boolean out.
	 */
	public boolean hasTimeSlots(PlanConfig planConfigEntity);

	/**
	 * Deletes every time slot of the plan config.
	 */
	public boolean wipeTimeSlots(PlanConfig planConfigEntity);

	public List<ZeroRatedTimeSlot> getTimeSlots(PlanConfig planConfigEntity);

}

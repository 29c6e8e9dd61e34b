package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.entities.ZeroRatedTimeSlot;

import java.util.List;

/**
 * Read-only view of zero-rated time slots with membership and overlap checks.
 */
public interface ZeroRatedSlotsCallbacks
{
    List<ZeroRatedTimeSlot> getSlots();

    boolean containsSlot(ZeroRatedTimeSlot timeSlot);

    boolean overlapsSlot(ZeroRatedTimeSlot slotToEdit);
}

package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.entities.ZeroRatedTimeSlot;

import java.util.List;

/**
 * Zero-rated time slots, with saving and deleting one.
 */
public interface ZeroRatedSlotsCallbacks
{
    List<ZeroRatedTimeSlot> getSlots();

    boolean saveSlot(ZeroRatedTimeSlot timeSlot);

    boolean deleteSlot(ZeroRatedTimeSlot slot);
}

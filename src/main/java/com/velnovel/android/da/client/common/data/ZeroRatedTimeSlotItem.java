package com.velnovel.android.da.client.common.data;

import com.velnovel.android.da.common.sdk.entities.ZeroRatedTimeSlot;

/**
 * A zero-rated time slot in the slot list, with the values it was last saved with, so unsaved
 * edits can be told and undone.
 */
public final class ZeroRatedTimeSlotItem
{
    /** State of a slot added in the list and not saved yet. */
    public static final byte STATE_NEW = 0;

    /** State of a slot saved in the engine. */
    public static final byte STATE_SAVED = 1;

    /**
     * Instantiates an item for a saved slot.
     *
     * @param slot the slot
     */
    public ZeroRatedTimeSlotItem(ZeroRatedTimeSlot slot)
    {
        this(slot, STATE_SAVED);
    }

    /**
     * Instantiates an item in the given state.
     *
     * @param slot the slot
     * @param state STATE_NEW or STATE_SAVED
     */
    public ZeroRatedTimeSlotItem(ZeroRatedTimeSlot slot, byte state)
    {
        this.slot = slot;
        this.state = state;
        keepValues();
    }

    /**
     * True for a new slot and for a saved slot whose times or days changed since it was saved.
     */
    public boolean isChanged()
    {
        return state == STATE_NEW
                || savedStartTime != slot.getStartTime()
                || savedEndTime != slot.getEndTime()
                || savedDays != slot.getDays();
    }

    /**
     * Marks the slot as saved with its current values.
     */
    public void markSaved()
    {
        state = STATE_SAVED;
        keepValues();
    }

    /**
     * Puts back the values the slot was last saved with.
     */
    public void revert()
    {
        slot.setStartTime(savedStartTime);
        slot.setDuration(savedEndTime - savedStartTime);
        slot.setDays(savedDays);
    }

    private void keepValues()
    {
        savedStartTime = slot.getStartTime();
        savedEndTime = slot.getEndTime();
        savedDays = slot.getDays();
    }

    /** The slot. */
    public final ZeroRatedTimeSlot slot;

    /** STATE_NEW or STATE_SAVED. */
    public byte state;

    private int savedStartTime;
    private int savedEndTime;
    private int savedDays;
}

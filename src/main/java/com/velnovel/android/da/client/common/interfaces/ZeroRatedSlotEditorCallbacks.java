package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.client.common.utils.ZeroRatedTimeFormatter;
import com.velnovel.android.da.common.sdk.entities.ZeroRatedTimeSlot;

/**
 * Edits zero-rated slots by saving, updating, removing and selecting them. It also switches slots
 * on or off and supplies a time formatter.
 */
public interface ZeroRatedSlotEditorCallbacks
{
    void setSlotsEnabled(boolean isEnabled);

    ZeroRatedTimeFormatter getTimeSlotHelper();

    void selectSlot(ZeroRatedTimeSlot timeSlot);
    
    void updateSlot(ZeroRatedTimeSlot slot);
    
    void saveSlot(ZeroRatedTimeSlot slot);
    
    void removeSlot(ZeroRatedTimeSlot slot);
}

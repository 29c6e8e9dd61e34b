package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.client.common.utils.ZeroRatedTimeFormatter;
import com.velnovel.android.da.common.sdk.entities.ZeroRatedTimeSlot;

/**
 * Edits zero-rated slots by saving or removing one and by opening the start-time or duration picker
 * for one. It also collapses or expands the add and delete controls and supplies a time formatter.
 */
public interface ZeroRatedSlotEditorCallbacks
{
    void setControlsCollapsed(boolean collapsed);

    ZeroRatedTimeFormatter getTimeSlotHelper();

    void showDurationPicker(ZeroRatedTimeSlot timeSlot);
    
    void showStartTimePicker(ZeroRatedTimeSlot slot);
    
    void saveSlot(ZeroRatedTimeSlot slot);
    
    void removeSlot(ZeroRatedTimeSlot slot);
}

package com.velnovel.android.da.client.common.interfaces;

/**
 * Stores the Wi-Fi cycle alignment the user chose: to the mobile plan's cycle or to the calendar.
 */
public interface AlignmentChoiceListener
{
    void saveAlignmentPreference(boolean alignToMobile);
}

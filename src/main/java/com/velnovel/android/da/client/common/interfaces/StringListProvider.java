package com.velnovel.android.da.client.common.interfaces;

import java.util.List;

/**
 * Supplies the hour labels HourPickerDialog shows, one per picker index.
 */
public interface StringListProvider
{
    List<String> getHourLabels();
}

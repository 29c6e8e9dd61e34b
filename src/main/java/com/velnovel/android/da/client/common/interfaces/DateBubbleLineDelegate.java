package com.velnovel.android.da.client.common.interfaces;

/**
 * Told the width a date bubble line was measured with.
 */
public interface DateBubbleLineDelegate
{
    void onWidthMeasured(int width);
}

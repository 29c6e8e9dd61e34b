/*
 * Getter and setter for a scroll position held as LayoutMetrics.
 */
package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.client.common.utils.LayoutMetrics;

public interface SelectionHolder
{
    LayoutMetrics getScrollPosition();

    void setScrollPosition(LayoutMetrics layoutMetrics);
}

/*
 * Writes the clicked interval into the shared IntervalMenu and only then calls
 * applySelectedInterval, so the provider sees the updated interval and selectedIndex when it is
 * called. For example id 6 selects provider index 2 with interval Unknown.
 */
package com.velnovel.android.da.client.common.view;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;

/**
 * Applies the interval picked from an IntervalMenu and notifies its provider.
 * Item ids 0-3 are the generic intervals; higher ids are user defined intervals offset by 4.
 */
public final class IntervalSelectionListener implements PopupMenu.OnMenuItemClickListener
{
    final IntervalMenu intervalMenu;
    
    public IntervalSelectionListener(IntervalMenu intervalMenu)
    {
        this.intervalMenu = intervalMenu;
    }
    
    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // signal
        item.setChecked(true);
        IntervalMenu menu = intervalMenu;
        // Reset first so that picking a fixed interval leaves no stale provider index behind.
        menu.selectedIndex = -1;
        
        switch (item.getItemId())
        {
            case 0:
                menu.interval = IntervalTypeEnum.Hourly;
                break;
            case 1:
                menu.interval = IntervalTypeEnum.Daily;
                break;
            case 2:
                menu.interval = IntervalTypeEnum.Weekly;
                break;
            case 3:
                menu.interval = IntervalTypeEnum.Monthly;
                break;
            default:
                menu.selectedIndex = item.getItemId() - 4;
                menu.interval = IntervalTypeEnum.Unknown;
                break;
        }
        
        if (menu.provider != null)
        {
            menu.provider.applySelectedInterval();
        }
        // Returning true tells PopupMenu the click was handled.
        return true;
    }
}

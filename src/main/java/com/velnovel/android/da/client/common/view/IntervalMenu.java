/*
 * Builds the entries of a popup menu of time intervals from what an IntervalCallbacks provider
 * reports: the supported fixed intervals first, then the provider's own labelled intervals. The
 * caller assigns popupMenu before calling populateMenu, which rebuilds the items on every call.
 * Item ids encode each choice so that IntervalSelectionListener can turn a click back into
 * interval and selectedIndex.
 */
package com.velnovel.android.da.client.common.view;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.View;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.interfaces.IntervalCallbacks;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;

/**
 * This class populates an interval menu with 2 sections:
 * generic intervals(hourly,daily,weekly,monthly) and
 * specific user defined intervals
 */
public final class IntervalMenu
{
    
    /**
     * Index of the provider-defined interval in use; -1 means a fixed interval is chosen instead.
     */
    public int selectedIndex = -1;
    public IntervalTypeEnum interval = IntervalTypeEnum.Daily;
    public Context context;
    IntervalCallbacks provider;
    public PopupMenu popupMenu;
    public View anchorView;
    
    public IntervalMenu(Context context, final IntervalCallbacks provider)
    {
        this.context = context;
        this.provider = provider;
        
    }
    
    public void setSelectedIndex(int index)
    {
        if (selectedIndex != index)
            selectedIndex = index;
    }
    
    public void populateMenu()
    {
        // Without a provider or an assigned popupMenu nothing is built, and the menu keeps
        // whatever items it had.
        if (provider != null && popupMenu != null)
        {
            // Clearing first lets repeated calls rebuild the list without duplicating items.
            popupMenu.getMenu().clear();
            
            // populate generic interval entries
            for (IntervalTypeEnum k : IntervalTypeEnum.values())
            {
                if (k != IntervalTypeEnum.Unknown && provider.isIntervalSupported(k))
                {
                    int itemId = -1;
                    int menuStringId = 0;
                    
                    // Ids 0 to 3 are what IntervalSelectionListener maps back to the same enum
                    // values, so the two switches must stay in step.
                    switch (k)
                    {
                        case Hourly:
                            itemId = 0;
                            menuStringId = R.string.DateTimeSelector_Hour;
                            break;
                        case Daily:
                            itemId = 1;
                            menuStringId = R.string.DateTimeSelector_Day;
                            break;
                        case Weekly:
                            itemId = 2;
                            menuStringId = R.string.DateTimeSelector_Week;
                            break;
                        case Monthly:
                            itemId = 3;
                            menuStringId = R.string.DateTimeSelector_Month;
                            break;
                    }
                    popupMenu.getMenu().add(0, itemId, 0, menuStringId);
                }
            }
            
            // populate arbitrary time intervals
            int n = provider.getIntervalCount();
            for (int i = 0; i < n; ++i)
            {
                String label = provider.getIntervalLabel(i);
                // A null label is skipped, but later entries still get id i + 4, so subtracting 4
                // from an id gives the provider's index; for example the third interval gets id 6.
                if (label != null)
                    popupMenu.getMenu().add(1, i + 4, 0, label);
            }
        }
    }
}

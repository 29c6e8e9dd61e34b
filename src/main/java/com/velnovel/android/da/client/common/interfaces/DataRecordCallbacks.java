package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.client.common.data.StoreItemEntry;

/**
 * Handles a tapped StoreItemEntry and reports the points balance.
 */
public interface DataRecordCallbacks
{
    void onEntryClicked(StoreItemEntry storeItemEntry);

    int getPointsBalance();
}

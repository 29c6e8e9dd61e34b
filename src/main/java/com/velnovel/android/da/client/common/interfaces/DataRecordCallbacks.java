package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.client.common.data.StoreItemEntry;

/**
 * Binds one StoreItemEntry record and reports the record count.
 */
public interface DataRecordCallbacks
{
    void onEntryClicked(StoreItemEntry storeItemEntry);

    int getRecordCount();
}

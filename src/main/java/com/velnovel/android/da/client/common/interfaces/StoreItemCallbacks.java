package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.entities.dataBuffer.StoreItem;

import java.util.List;

/**
 * Holds store items, the points balance, whether the wheel of fortune was clicked, and two checks
 * for redeem or sync work in progress.
 */
public interface StoreItemCallbacks
{
    void onWheelOfFortuneClicked();

    boolean syncIsDataBufferRedeemRequestRunning();

    boolean syncIsDataBufferSyncInProgress();

    void selectStoreItem(StoreItem storeItem);

    List<StoreItem> getStoreItems();

    int getPointsBalance();

    boolean isWheelOfFortuneClicked();
}

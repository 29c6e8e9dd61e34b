package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.entities.dataBuffer.GateStateEnum;

/**
 * Reports data buffer gate state, lock and open flags, position, capacity and buffer size, and
 * starts an animation.
 */
public interface GateStateCallbacks
{
    boolean isSyncOrRedeemRunning();

    boolean takeRedeemSuccess();

    void saveLastSeenGateState();

    void collectBonus();
    
    android.support.v4.view.OnApplyWindowInsetsListener getToolbarInsetsListener();
    
    void onDrawerIconClicked();

    int getTotalBalance();

    int getBonusBalance();

    int getBalance();

    int getAffordableItemCount(int balance);

    int takeBonusPoints();

    GateStateEnum getLastSeenGateState();

    boolean isGateOpen();

    GateStateEnum getGateState();
}

package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.entities.dataBuffer.GateStateEnum;

/**
 * Reports the data buffer gate state and the last seen one, the balances, one-shot redeem and bonus
 * results, and whether a sync, redeem or dialog is in progress. Collects the bonus on request.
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

    boolean isDialogShowing();

    GateStateEnum getGateState();
}

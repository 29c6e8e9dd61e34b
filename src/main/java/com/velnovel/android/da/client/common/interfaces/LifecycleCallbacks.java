package com.velnovel.android.da.client.common.interfaces;

/**
 * Two hooks with no arguments, called by a CoinTransitionView: one for each coin that reaches the
 * target, one when the last coin has arrived.
 */
public interface LifecycleCallbacks {    
    public void onCoinArrived();

    public void onTransitionFinished();
}

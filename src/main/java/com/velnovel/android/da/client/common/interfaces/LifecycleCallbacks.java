package com.velnovel.android.da.client.common.interfaces;

/**
 * Two hooks with no arguments, named after the start and stop lifecycle steps.
 */
public interface LifecycleCallbacks {    
    public void onStart();

    public void onStop();
}

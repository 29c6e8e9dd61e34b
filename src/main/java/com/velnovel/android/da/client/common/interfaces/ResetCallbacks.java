package com.velnovel.android.da.client.common.interfaces;

/**
 * Single hook, clearFilter, with no arguments and no result.
 */
public interface ResetCallbacks
{
    void clearFilter();
}

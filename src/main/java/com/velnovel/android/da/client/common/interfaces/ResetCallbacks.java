package com.velnovel.android.da.client.common.interfaces;

/**
 * Single hook, acceptTerms, with no arguments and no result.
 */
public interface ResetCallbacks
{
    void acceptTerms();
}

package com.velnovel.android.da.client.common.interfaces;

/**
 * Single-method sink for a status title string.
 */
public interface StatusTextCallbacks
{

    void setTitle(String title);

}

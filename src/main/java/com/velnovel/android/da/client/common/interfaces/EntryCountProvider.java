package com.velnovel.android.da.client.common.interfaces;

/**
 * Reports how many entries the implementer holds.
 */
public interface EntryCountProvider
{
    int getCount();
}

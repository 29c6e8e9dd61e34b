package com.velnovel.android.da.client.common.interfaces;

/**
 * Reports how many real entries the implementer holds, without the endless paging.
 */
public interface EntryCountProvider
{
    int getRealCount();
}

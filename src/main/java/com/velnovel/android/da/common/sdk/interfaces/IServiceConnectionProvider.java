package com.velnovel.android.da.common.sdk.interfaces;

import com.velnovel.android.da.common.sdk.IAsyncService;
import com.velnovel.android.da.common.sdk.ISyncService;

/**
 * Provides access to the async and sync service connections.
 */
public interface IServiceConnectionProvider {
    /**
     * Each connection has a separate availability getter, so callers can test a connection before
     * using it.
     */
    ISyncService getSyncService();

    IAsyncService getAsyncService();

    boolean getIsSyncServiceAvailable();

    boolean getIsAsyncServiceAvailable();
}

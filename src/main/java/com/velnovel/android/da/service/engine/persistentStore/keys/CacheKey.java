package com.velnovel.android.da.service.engine.persistentStore.keys;

import android.text.format.DateUtils;

/**
 * Key of a cached value. Subclasses fill key; equal keys name the same cached value. A key is
 * valid for one day after it was made, after which the cached value is dropped.
 */
public abstract class CacheKey
{
    /** How long a key stays valid. */
    public static final long LIFETIME_MS = DateUtils.DAY_IN_MILLIS;

    /** The text that identifies the cached value. */
    public String key;

    /** When this key was made, in epoch milliseconds. */
    public final long createdAt = System.currentTimeMillis();

    /**
     * @return true when timestamp lies within the lifetime of this key.
     */
    public final boolean isValidAt(long timestamp)
    {
        return timestamp >= createdAt && timestamp - createdAt < LIFETIME_MS;
    }

    @Override
    public String toString()
    {
        return key;
    }
}

package com.velnovel.android.da.service.engine.reporter;

import com.velnovel.android.da.common.util.AppUtil;
import com.velnovel.android.da.common.util.StringUtils;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.control.Engine;

/**
 * Assigns a key to one of a given number of buckets, based on a hex digest of the key.
 */
public final class BucketSelector {

    String serverHost;
    Integer reportingBucket;
    StoreFacade store;
    
    public BucketSelector(Engine engine) {
        store = engine.getEngine();
    }
    
    /**
     * Returns an int in the range of 0 to count - 1 depending on the bucket assignment of the given key,
     * or 0 if the key's digest is too short.
     */
    static int getBucket(String key, int count) {
        int bucket = 0;
        final String hash = AppUtil.hexDigest(key);
        if (StringUtils.isNotEmpty(hash) && hash.length() >= 8) {
            final String hashEnd = hash.substring(hash.length() - 8);
            // The last eight hex digits fit in 32 bits, so the parsed long is never negative and
            // the result stays in 0..count-1. For example, "0000000a" with count 4 gives bucket 2.
            bucket = (int) (Long.parseLong(hashEnd, 16) % count);
        }
        return bucket;
    }
}

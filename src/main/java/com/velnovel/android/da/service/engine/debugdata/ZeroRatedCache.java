/*
 * Memoises two zero-rating checks against the store: whether a plan has a zero-rated time slot
 * covering an instant, and whether a plan has a zero-rated rule for an app. Each answer is kept in
 * a static, access-ordered map capped by size, keyed by plan id plus instant or app id. Cached
 * answers are never rechecked against the store, so clearCaches is the only way to drop them.
 */
package com.velnovel.android.da.service.engine.debugdata;

import com.velnovel.android.da.common.sdk.entities.App;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.ZeroRatedTimeSlot;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Zero rated Caches.
 */
public final class ZeroRatedCache {

    /**
     * Keys use the exact millisecond, so only repeated checks of the same instant hit this cache.
     */
    private static final LinkedHashMap<String, Boolean> timeSlotCache = createLruMap(10);

    private static final LinkedHashMap<String, Boolean> appCache = createLruMap(200);

    public static boolean isInZeroRatedTimeSlot(StoreFacade storeFacade, PlanConfig planConfig, Date date) {
        boolean result;

        String cacheKey = buildCacheKey(planConfig.getId(), date.getTime());

        Boolean cachedValue = timeSlotCache.get(cacheKey);
        if (timeSlotCache.get(cacheKey) == null) {

            result = false;
            // Any one covering slot is enough; the first hit ends the scan.
            for (ZeroRatedTimeSlot timeSlot : storeFacade.getTimeSlots(planConfig)) {
                if (timeSlot.getIsTimeInSlot(date)) {
                    result = true;
                    break;
                }
            }

            timeSlotCache.put(cacheKey, result);
        }
        else {
            result = cachedValue;
        }

        return result;
    }

    public static boolean isZeroRatedApp(StoreFacade storeFacade, PlanConfig planConfig,
                                         App app) {
        boolean result;

        String cacheKey = buildCacheKey(planConfig.getId(), app.getId());

        Boolean cachedValue = appCache.get(cacheKey);
        if (appCache.get(cacheKey) == null) {

            result = storeFacade.getZeroRatedRule(app, planConfig) != null ? true : false;
            appCache.put(cacheKey, result);
        }
        else {
            result = cachedValue;
        }

        return result;
    }

    public static void clearCaches() {
        appCache.clear();
        timeSlotCache.clear();
    }

    private static String buildCacheKey(int planConfigId, long dateOrId) {
        // Locale.ENGLISH keeps the digits ASCII whatever the default locale; plan 7 at time 1000
        // gives "7:1000".
        return String.format(Locale.ENGLISH, "%d:%d", planConfigId, dateOrId);
    }

    private static <K, V> LinkedHashMap<K, V> createLruMap(final int maxEntries) {
        // Access order true makes get move an entry to the newest end, so the eviction below drops
        // the least recently used entry once size exceeds maxEntries. The initial capacity is 12
        // for a cap of 10 and 250 for a cap of 200.
        return new LinkedHashMap<K, V>(maxEntries * 5 / 4, 0.8f, true) {

            @Override
            protected final boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxEntries;
            }

        };
    }

}

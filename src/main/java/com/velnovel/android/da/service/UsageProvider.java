/*
 * Builds UsageResponse objects for three kinds of usage query, choosing a data source for each
 * kind and wrapping the result in bucketed containers. getUsage either aggregates per-app usage
 * through UsageAggregator or fetches combined buckets from the persistent store. getAppUsage reads
 * per-app usage from FaceTimeUsageProvider, and getLocationUsage fetches region usage from the
 * store and filters it by the whitelist region. The host service only supplies the Android
 * context.
 */
package com.velnovel.android.da.service;

import com.velnovel.android.da.common.sdk.entities.BucketedAppUsage;
import com.velnovel.android.da.common.sdk.entities.BucketedUsage;
import com.velnovel.android.da.common.sdk.entities.GeoRegion;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.MdmDate;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.Usage;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.sdk.entities.UsageResponse;
import com.velnovel.android.da.common.sdk.entities.UsageResponseTypeEnum;
import com.velnovel.android.da.service.alert.FaceTimeUsageProvider;
import com.velnovel.android.da.service.alert.UsageAggregator;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreManager;

import java.util.HashMap;
import java.util.List;

public final class UsageProvider implements UsageQuery {

    private ServiceHost service;
    
    public UsageProvider(ServiceHost service) {
    	this.service = service;
    }

    @Override
    public final UsageResponse getUsage(long startTime, long endTime, List<PlanConfig> planConfigurations, boolean combineUsage, boolean addServicesUsage, IntervalTypeEnum bucketingInterval, int bucketingIntervalCount, MdmDate mdmOverage, UsageFilterEnum usageFilter) {
        UsageResponse usageResponse = new UsageResponse();
        // combineUsage selects both the content type and which slot of the response is filled: the
        // app usage slot when false, the combined usage slot when true.
        if (combineUsage == false) {
            // GET APPLICATION USAGE
            BucketedAppUsage bucketedAppUsage = new BucketedAppUsage();
            usageResponse.setContentType(UsageResponseTypeEnum.ApplicationUsage);
            
            // GET USAGE -- NOT COMBINED
            HashMap<Long, List<Usage>> usage = UsageAggregator.aggregateUsage(this.service.getContext(), startTime, endTime, planConfigurations, addServicesUsage, bucketingInterval, bucketingIntervalCount, mdmOverage, usageFilter);
            
            // The bucket epoch is whichever key the map's iterator yields first, or 0 when there
            // are no buckets.
            bucketedAppUsage.setBucketEpoch((usage.size() > 0) ? usage.keySet().iterator().next() : 0);
            // The interval type and count are echoed from the request so the caller can read the
            // bucket width, for example Daily with count 1.
            bucketedAppUsage.setGroupingIntervalType(bucketingInterval);
            bucketedAppUsage.setGroupingIntervalCount(bucketingIntervalCount);
            bucketedAppUsage.setUsage(usage);
            usageResponse.setAppUsage(bucketedAppUsage);
            
        } else {
            // GET COMBINED USAGE
            BucketedUsage bucketedUsage = new BucketedUsage();
            usageResponse.setContentType(UsageResponseTypeEnum.CombinedUsage);
            
            // GET USAGE -- COMBINED
            List<Usage> bucketedUsageList = PersistentStoreManager.getInstance().fetchBucketedUsage2(startTime, endTime, planConfigurations, bucketingInterval, bucketingIntervalCount, usageFilter);
            HashMap<Long, Usage> combinedUsage = new HashMap<Long, Usage>();

            /* Convert the List to a Map */
            for (Usage usageItem: bucketedUsageList) {
                // Keys are bucket timestamps in milliseconds; when two items share a timestamp,
                // only the later one stays in the map.
                combinedUsage.put(usageItem.getUsageTimestamp().getTime(), usageItem);
            }

            // The epoch follows the same rule as in the per-app branch: the first key from the
            // iterator, or 0 for an empty map.
            bucketedUsage.setBucketEpoch((combinedUsage.size() > 0) ? combinedUsage.keySet().iterator().next() : 0);
            bucketedUsage.setGroupingIntervalType(bucketingInterval);
            bucketedUsage.setGroupingIntervalCount(bucketingIntervalCount);
            bucketedUsage.setUsage(combinedUsage);
            usageResponse.setUsage(bucketedUsage);
            
        }

        return usageResponse;
    }
    
    @Override
    public final UsageResponse getAppUsage(long startTime, long endTime, List<PlanConfig> planConfigs, IntervalTypeEnum aggregationInterval, int aggregationIntervalCount, MdmDate cycleEnd) {
    	
    	// There is no combined path here; app usage always comes from FaceTimeUsageProvider, with
    	// cycleEnd passed through unchanged.
    	UsageResponse usageResponse = new UsageResponse();
        BucketedAppUsage bucketedAppUsage = new BucketedAppUsage();
        usageResponse.setContentType(UsageResponseTypeEnum.ApplicationUsage);
        
        HashMap<Long, List<Usage>> appUsage = FaceTimeUsageProvider.getFaceTimeUsage(this.service.getContext(), startTime, endTime, planConfigs, aggregationInterval, aggregationIntervalCount, cycleEnd);
        
        bucketedAppUsage.setBucketEpoch((appUsage.size() > 0) ? appUsage.keySet().iterator().next() : 0);
        bucketedAppUsage.setGroupingIntervalType(aggregationInterval);
        bucketedAppUsage.setGroupingIntervalCount(aggregationIntervalCount);
        bucketedAppUsage.setUsage(appUsage);
        usageResponse.setAppUsage(bucketedAppUsage);
        
        return usageResponse;
    }
    
    @Override
    public final UsageResponse getLocationUsage(long startTime, long endTime, GeoRegion geoRegionWhitelist, List<PlanConfig> planConfigurations, boolean combineUsage, UsageFilterEnum usageFilter) {
        UsageResponse usageResponse = new UsageResponse();
        usageResponse.setContentType(UsageResponseTypeEnum.LocationUsage);

        // combineUsage goes to the store fetch and again to filterUsageByRegion, so both steps
        // agree on whether records are combined before the whitelist region narrows them.
        usageResponse.setLocationUsage(UsageAggregator.filterUsageByRegion(PersistentStoreManager.getInstance().fetchUsageInRegion2(startTime, endTime, planConfigurations, combineUsage, usageFilter), geoRegionWhitelist, combineUsage));
        
        return usageResponse;
    }
}

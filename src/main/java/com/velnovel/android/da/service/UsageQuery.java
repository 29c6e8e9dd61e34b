package com.velnovel.android.da.service;

import com.velnovel.android.da.common.sdk.entities.GeoRegion;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.MdmDate;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.sdk.entities.UsageResponse;

import java.util.List;

/**
* Interface for Usage Query operations
*/
public interface UsageQuery {
    
    /**
    * Query usage.
    * 
    * @param startTime Start time epoch.
    * @param endTime End time epoch.
    * @param planConfigurations Plan configurations to use for usage lookup.
    * @param combineUsage If should return a summary aggregate usage instead of a per application breakdown.
    * @param addServicesUsage If services data-use should be added to the per application breakdown.
    * @param bucketingInterval Aggregate usage buckets by interval type (hourly, daily, etc).
    * @param bucketingIntervalCount Aggregation bucket interval count.
    * @param mdmOverage MdmDate used for the per application breakdown.
    * @param usageFilter Usage filter type.
    * @return UsageResponse -- usage details.
    */
    UsageResponse getUsage(long startTime, long endTime, List<PlanConfig> planConfigurations, boolean combineUsage, boolean addServicesUsage, IntervalTypeEnum bucketingInterval, int bucketingIntervalCount, MdmDate mdmOverage, UsageFilterEnum usageFilter);
    
    /**
    * Queries a usage group for application usage.
    * 
    * @param startTime Usage range start.
    * @param endTime Usage range end.
    * @param planConfigurations Plan configurations to include.
    * @param bucketingInterval Aggregation bucket interval type (hourly, daily, etc).
    * @param bucketingIntervalCount Aggregation bucket interval count.
    * @param cycleEndMdmDate MdmDate of the cycle end.
    * @return UsageResponse -- app usage details.
    */
    UsageResponse getAppUsage(long startTime, long endTime, List<PlanConfig> planConfigurations, IntervalTypeEnum bucketingInterval, int bucketingIntervalCount, MdmDate cycleEndMdmDate);
    
    /**
    * Queries a usage group for location usage, filtered by the given region.
    * 
    * @param startTime Usage range start.
    * @param endTime Usage range end.
    * @param geoRegionWhitelist Region used to filter the usage.
    * @param planConfigurations Plan configurations to include.
    * @param combineUsageRecords Whether usage records are combined.
    * @param usageFilter Usage filter type.
    * @return UsageResponse -- location usage details.
    */
    UsageResponse getLocationUsage(long startTime, long endTime, GeoRegion geoRegionWhitelist, List<PlanConfig> planConfigurations, boolean combineUsageRecords, UsageFilterEnum usageFilter);
}

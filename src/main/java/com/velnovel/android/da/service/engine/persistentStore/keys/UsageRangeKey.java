package com.velnovel.android.da.service.engine.persistentStore.keys;

import com.velnovel.android.da.common.util.StringFormatUtil;
import com.velnovel.android.da.common.util.StringUtils;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * UsageRangeKey is a CacheKey subclass for a usage report request over a date
 * range, a set of plans and a usage filter.
 * 
 */
public final class UsageRangeKey extends CacheKey {
	
	/** List of plan IDs for which usage belongs to. */
    public List<Integer> planConfigIds = new ArrayList<Integer>(); 
    
    /** Plan usage type for which usage is being returned. */
    public UsageFilterEnum usageFilter;
    
    /** Start and end of the date range. */
	private long startTime;
	private long endTime;
	
	public UsageRangeKey(long startTime, long endTime, List<PlanConfig> planConfigs, UsageFilterEnum usageFilter) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.usageFilter = usageFilter;
		// equals and hashCode use only this string, so two keys match when start, end, plan ids in
		// list order and filter all match. Start 0, end 100 and plans 3, 7 give "0|100|3|7|"
		// followed by the filter name. A null filter or plan list throws here.
		key = StringFormatUtil.format("%d|%d|%s|%s", startTime, endTime, planIdsKey(planConfigs), usageFilter.name());
	}

	/**
	 * Returns true if the given timestamp is between [startTime, endTime)
	 * 
	 * @param timestamp
	 * @return true if the timestamp is within the date range.
	 */
	public final boolean isInRange(long timestamp) {
		// The end is exclusive, so a timestamp equal to endTime is out of range.
		return timestamp >= startTime && timestamp < endTime;
	}
	
	/**
	 * Creates a key for a set of plans.
	 * 
	 * @param planConfigs
	 * @return plan ids key as string
	 */
	private String planIdsKey(List<PlanConfig> planConfigs) {
		List<Integer> planIds = new ArrayList<Integer>();
		for (PlanConfig planConfig : planConfigs) {
			int id = planConfig.getId();
			// Building the key also fills the public planConfigIds, in the order of the given
			// plans.
			planConfigIds.add(id);
			planIds.add(id);
		}
		return StringUtils.join(planIds, "|");
	}

	@Override
	public final boolean equals(Object o) {
		boolean isEqual = false;
		if (o != null && o instanceof UsageRangeKey) {
			UsageRangeKey other = (UsageRangeKey) o;
			isEqual = key.equals(other.key);
		}
		return isEqual;
	}

	@Override
	public final int hashCode() {
		return key.hashCode();
	}


	
}

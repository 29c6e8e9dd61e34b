package com.velnovel.android.da.service.engine.persistentStore.defaults;

import com.velnovel.android.da.common.sdk.entities.HistoricalUsageInterval;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.util.AppUtil;

/**
 * Default limits for keeping usage history, chosen by the free data storage of the device:
 * historicalLimit for trimming old usage ("historical_usage_data_limit") and hourlyLimit for
 * collapsing hourly rows ("hourly_usage_data_limit"). TrimScheduler.CollapseTask reads both.
 */
public final class UsageLimitDefaults {

	/**
	 * Tier bounds are given in megabytes and kept in bytes. toInterval treats the start as
	 * inclusive and the end as exclusive.
	 */
	public final class TrimTier {
	    HistoricalUsageInterval interval;
	    long startBytes;
	    long endBytes;
	    
        public TrimTier (long startMbytes, long endMbytes, HistoricalUsageInterval interval) {
            // The parameters are long, so even Integer.MAX_VALUE megabytes multiplies without
            // overflow. 500 gives 524,288,000 bytes.
            this.startBytes = startMbytes * 1024 * 1024;
            this.endBytes = endMbytes * 1024 * 1024;
            this.interval = interval;
        }
	}
	
	/**
	 * Tiers for the amount of data in the usage table. Used to determine the level of 
	 * garbage collecting that will occur on the usage table.
	 */
    public final TrimTier [] historicalLimit = {
        new TrimTier (0, 500, new HistoricalUsageInterval(IntervalTypeEnum.Monthly, 3)),
        new TrimTier (500, 1024, new HistoricalUsageInterval(IntervalTypeEnum.Monthly, 6)),
        new TrimTier (1024, Integer.MAX_VALUE, new HistoricalUsageInterval(IntervalTypeEnum.Monthly, -1))
    };
	
    /**
     * Tiers for collapsing hourly usage rows. An interval count of -1, as in the top tier of each
     * array, fails the count >= 0 checks in TrimScheduler.CollapseTask.
     */
    public final TrimTier [] hourlyLimit = {
        new TrimTier (0, 250, new HistoricalUsageInterval(IntervalTypeEnum.Weekly, 1)),
        new TrimTier (250, 500, new HistoricalUsageInterval(IntervalTypeEnum.Monthly, 1)),
        new TrimTier (500, Integer.MAX_VALUE, new HistoricalUsageInterval(IntervalTypeEnum.Monthly, -1))
    };

    /** The instance of the UsageLimitDefaults */
    private static volatile UsageLimitDefaults instance = null;

    private UsageLimitDefaults()
    {}

    public static UsageLimitDefaults getInstance() {
        if(instance == null) {
            synchronized(UsageLimitDefaults.class) {
                if(instance == null) {
                    instance = new UsageLimitDefaults();
                }
            }
        }
        return instance;
    }

	/**
	 * Returns the interval of the first tier whose [startBytes, endBytes) holds the available
	 * bytes, or Monthly -1 when none does. 700 MB (734,003,200 bytes) picks Monthly 6 from
	 * historicalLimit.
	 */
	public static HistoricalUsageInterval toInterval(TrimTier[] tiers) {
		HistoricalUsageInterval defaultInterval = new HistoricalUsageInterval(IntervalTypeEnum.Monthly, -1);
		
        long totalBytes = AppUtil.getAvailableDataBytes();
        HistoricalUsageInterval chosenInterval = defaultInterval;
        
        for (TrimTier tier : tiers) {
        	if (tier.startBytes <= totalBytes && tier.endBytes > totalBytes) {
        		chosenInterval = tier.interval;
        		break;
        	}
        }
        return chosenInterval;
	}
}

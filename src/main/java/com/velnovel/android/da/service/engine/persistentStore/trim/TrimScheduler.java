package com.velnovel.android.da.service.engine.persistentStore.trim;

import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.velnovel.android.da.common.util.AppUtil;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.JsonPreferences;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.PeriodBoundary;
import com.velnovel.android.da.common.sdk.entities.HistoricalUsageInterval;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.service.engine.ServiceEngine;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;

import java.util.Date;

public class TrimScheduler {

	
	/**
	 * Tier bounds are given in megabytes and kept in bytes. findInterval treats the start as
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
    public final TrimTier [] dataTiers = {
        new TrimTier (0, 500, new HistoricalUsageInterval(IntervalTypeEnum.Monthly, 3)),
        new TrimTier (500, 1024, new HistoricalUsageInterval(IntervalTypeEnum.Monthly, 6)),
        new TrimTier (1024, Integer.MAX_VALUE, new HistoricalUsageInterval(IntervalTypeEnum.Monthly, -1))
    };
	
    /**
     * An interval count of -1, as in the top tier of each array, fails the count >= 0 checks in
     * CollapseTask.
     */
    public final TrimTier [] weeklyTiers = {
        new TrimTier (0, 250, new HistoricalUsageInterval(IntervalTypeEnum.Weekly, 1)),
        new TrimTier (250, 500, new HistoricalUsageInterval(IntervalTypeEnum.Monthly, 1)),
        new TrimTier (500, Integer.MAX_VALUE, new HistoricalUsageInterval(IntervalTypeEnum.Monthly, -1))
    };
    
	
    /** The an instance of the TrimScheduler */
    private static volatile TrimScheduler instance = null;
    
	/* --- Private constructor insures against direct instantiation --- */
    private TrimScheduler() 
    {}
    
    /**
     * The volatile field is what makes this double-checked locking publish a fully built instance.
     */
    public static TrimScheduler getInstance() {
        if(instance == null) {
            synchronized(TrimScheduler.class) {
                if(instance == null) {
                    instance = new TrimScheduler();
                }
            }
        }
        return instance;
    }  
   
	/**
	 * Stopping is cooperative. The flag is set only while a collapse runs, and the collapse loop
	 * reads it between windows. Both perform methods reset it to false when they end.
	 */
	public static void stopTrimming() {
		Logger.format2("--> shouldStopTrimming");
		
		if (UsageTrimmer.isCollapseRunning()) {
			UsageTrimmer.setStopRequested(true);
		}

		Logger.format2("<-- shouldStopTrimming");
	}
	
	/**
	 * This is a non-static inner class with a private constructor, so only TrimScheduler code can
	 * create it.
	 */
	public final class CollapseTask extends AsyncTask<StoreFacade, Object, Boolean> {

        private CollapseTask() {}

        /**
         * Run periodic tasks on the usage table such as trimming out old usage data and
         * collapsing usage data into larger granularity.
         * 
         * @param storeFacades A pointer to the StoreFacade instance.
         * @return A boolean representing whether or not trimming was successful.
         */
        @Override
        protected final Boolean doInBackground(StoreFacade... storeFacades) {

            // Only the first facade is used, and calling with no arguments throws.
            StoreFacade storeFacade = storeFacades[0];
            boolean success = true;
            boolean trimmed = false;

            //Try to trim out old rows.
            HistoricalUsageInterval reportingInterval = JsonPreferences.readPreference(
            		"historical_usage_data_limit", HistoricalUsageInterval.class, 
            		ServiceEngine.getInstance().service.getPreferenceStore());
            
            // Only run trim under certain conditions.
            if (reportingInterval != null
                    && reportingInterval.getIntervalCount() >= 0) {

                // Check if we have enough data. If we are not beyond the trim
                // date, do nothing.
                long latest = storeFacade.getLatestUsageDate(
                        storeFacade.getAllPlanConfigs(),
                        UsageCategoryEnum.Data, false)
                        .getTime();
                // The count is negated so the start lies that many intervals before now.
                Date trimDate = IntervalDates.getIntervalStart(new Date(),
                        reportingInterval.getIntervalType(), reportingInterval
                                .getIntervalCount() * -1,
                        PeriodBoundary.StartBoundary);
                // A latest date of 0 means no data usage was found, so nothing is trimmed.
                if (latest != 0 && latest < trimDate.getTime()) {
                	trimmed = UsageTrimmer.performTrim2(storeFacade.getPersistentStore(), trimDate.getTime());
                }
            }

            //Collapse old rows into larger granularity.
            long nextCollapseTime = storeFacade.getLongValue(
                    UsageTrimmer.NEXT_HOURLY_COLLAPSE_START_TIME_KEY, 0);
            HistoricalUsageInterval collapseInterval = JsonPreferences.readPreference(
            		"hourly_usage_data_limit", HistoricalUsageInterval.class, 
            		ServiceEngine.getInstance().service.getPreferenceStore());

            boolean collapsed = false;
            // Only collapse under certain conditions.
            if (collapseInterval != null
                    && collapseInterval.getIntervalCount() >= 0) {
                long nextCollapse = storeFacade.getLongValue(
                        UsageTrimmer.NEXT_DAILY_COLLAPSE_START_TIME_KEY, 0);
                // The daily collapse runs only when its stored pointer is more than eight days
                // before the start of today (the seven-day buffer plus one day). A pointer of 0
                // always qualifies.
                if (nextCollapse < IntervalDates.getDayStart(new Date())
                        .getTime()
                        - UsageTrimmer.COLLAPSE_BUFFER_MS
                        - DateUtils.DAY_IN_MILLIS) {
                    Date collapseDate = IntervalDates.getIntervalStart(
                            new Date(), collapseInterval.getIntervalType(),
                            collapseInterval.getIntervalCount() * -1,
                            PeriodBoundary.StartBoundary);
                    
                    // The hourly collapse below overwrites this result whenever it also runs.
                    collapsed = UsageTrimmer.performCollapse2(storeFacade 
                    		.getPersistentStore(), UsageTrimmer.DAILY,
                    		collapseDate.getTime());
                }
            } 
            
            //Run the hourly collapse only if its start pointer is more than eight days behind the start of today.
    		if (nextCollapseTime < IntervalDates.getDayStart(new Date()).getTime() - UsageTrimmer.COLLAPSE_BUFFER_MS - DateUtils.DAY_IN_MILLIS) {

    			// The hourly collapse ends a week before today's start, so rows from the last
    			// seven days are left uncollapsed.
    			long collapseDate = IntervalDates.getDayStart(new Date()).getTime() - UsageTrimmer.COLLAPSE_BUFFER_MS;
    			
    			//Use the new cursor-based collapse function
    			collapsed = UsageTrimmer.performCollapse2(storeFacade
                        .getPersistentStore(), UsageTrimmer.HOURLY, collapseDate);
    		}
                
            // Both trimming and collapsing have to be true to return true.
            success = trimmed & collapsed;
            // success is true only when a trim ran and the last collapse that ran succeeded. A
            // step that was skipped counts as false.
            Logger.format2("<-- AsyncCollapseTask::doInBackground (%s)", String
                    .valueOf(success));
            return Boolean.valueOf(success);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            result.booleanValue();
        }
    }
	
	/**
	 * Returns the interval of the first tier whose [startBytes, endBytes) holds the available
	 * bytes, or Monthly -1 when none does. 700 MB (734,003,200 bytes) picks Monthly 6 from
	 * dataTiers.
	 */
	public static HistoricalUsageInterval findInterval(TrimTier[] tiers) {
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

package com.velnovel.android.da.service.engine.persistentStore.trim;

import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.JsonPreferences;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.PeriodBoundary;
import com.velnovel.android.da.common.sdk.entities.HistoricalUsageInterval;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.service.engine.ServiceEngine;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;

import java.util.Date;

public class TrimScheduler {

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
		Logger.format("--> shouldStopTrimming");
		
		if (UsageTrimmer.isCollapseRunning()) {
			UsageTrimmer.setStopRequested(true);
		}

		Logger.format("<-- shouldStopTrimming");
	}
	
	/**
	 * This is a non-static inner class, so it is created through a TrimScheduler instance
	 * (scheduler.new CollapseTask()).
	 */
	public final class CollapseTask extends AsyncTask<StoreFacade, Object, Boolean> {

        public CollapseTask() {}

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
            HistoricalUsageInterval reportingInterval = JsonPreferences.read(
            		"historical_usage_data_limit", HistoricalUsageInterval.class, 
            		ServiceEngine.getInstance().service.getSyncService());
            
            // Only run trim under certain conditions.
            if (reportingInterval != null
                    && reportingInterval.getIntervalCount() >= 0) {

                // Check if we have enough data. If we are not beyond the trim
                // date, do nothing.
                long earliest = storeFacade.getEarliestUsageDate(
                        storeFacade.getAllPlanConfigs(),
                        UsageCategoryEnum.Data, false)
                        .getTime();
                // The count is negated so the start lies that many intervals before now.
                Date trimDate = IntervalDates.getIntervalStart(new Date(),
                        reportingInterval.getIntervalType(), reportingInterval
                                .getIntervalCount() * -1,
                        PeriodBoundary.StartBoundary);
                // An earliest date of 0 means no data usage was found, so nothing is trimmed.
                if (earliest != 0 && earliest < trimDate.getTime()) {
                	trimmed = UsageTrimmer.performTrim2(storeFacade.getPersistentStore(), trimDate.getTime());
                }
            }

            //Collapse old rows into larger granularity.
            long nextCollapseTime = storeFacade.getLongValue(
                    UsageTrimmer.NEXT_HOURLY_COLLAPSE_START_TIME_KEY, 0);
            HistoricalUsageInterval collapseInterval = JsonPreferences.read(
            		"hourly_usage_data_limit", HistoricalUsageInterval.class, 
            		ServiceEngine.getInstance().service.getSyncService());

            boolean collapsed = false;
            boolean collapseFailed = false;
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
                    
                    // A failure here is kept even if the hourly collapse below succeeds.
                    collapsed = UsageTrimmer.performCollapse2(storeFacade 
                    		.getPersistentStore(), UsageTrimmer.DAILY,
                    		collapseDate.getTime());
                    collapseFailed = !collapsed;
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
            success = trimmed & collapsed & !collapseFailed;
            // success is true only when a trim ran and every collapse that ran succeeded. A
            // step that was skipped counts as false.
            Logger.format("<-- AsyncCollapseTask::doInBackground (%s)", String
                    .valueOf(success));
            return Boolean.valueOf(success);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            result.booleanValue();
        }
    }
	
	
}

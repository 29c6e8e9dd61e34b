package com.velnovel.android.da.service.engine.persistentStore.trim;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.format.DateUtils;

import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringFormatUtil;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreHelper;

import java.util.Date;

/**
 * This class is responsible for performing trimming/collapsing of the usage
 * table to purge old data, and collapse shorter granularity data into larger granularity.
 * <p>
 * In order to perform trimming and collapsing quickly on very large usage tables a temporary database is
 * used. This temporary database executes the various trimming/collapsing operations and then the rows
 * are swapped with the existing rows in the usage table.
 * <p>
 * The collapse works through the range one week at a time: the rows of the window are collapsed
 * into the trim table of the temporary database, the original rows are deleted from the usage table
 * and the collapsed rows are copied back.
 */
public final class UsageTrimmer extends TrimBase {
    
    
    /** Determines if the collapse process is running. */
    private static boolean collapseRunning = false;

    /** Sets if a stop of the collapse process was requested. */
    private static boolean stopRequested = false;
    
	//Log	
	private static String logTag = "UsageTableTrim";
    
    /** One week in milliseconds. */
    public static final long COLLAPSE_BUFFER_MS = 7 * DateUtils.DAY_IN_MILLIS;;
    
	/** Key of the start time of the next hourly collapse. */
    public static final String NEXT_HOURLY_COLLAPSE_START_TIME_KEY = "next_hourly_collapse_start_time";  
    
    /** Key of the start time of the next daily collapse. */
    public static final String NEXT_DAILY_COLLAPSE_START_TIME_KEY = "next_daily_collapse_start_time";
    
    /** Collapse levels. */
	static final int HOURLY = 1;
    /**
     * collapseRange treats any level other than DAILY as HOURLY.
     */
    static final int DAILY = 2;
    
    /**
     * #region Private Constants
     */
    private static String trimTableName = "usage_trim";
    private static String usageTableName = "usage";
    private static String dropTrimTableSql = "DROP TABLE IF EXISTS '" + trimTableName +"';";
    /**
     * The id column autoincrements, so rows copied through this table get new ids. Its other
     * columns must cover every column named in insertTrimRowSql.
     */
    private static String createTrimTableSql = "CREATE TABLE " + trimTableName + " (app_version_id INTEGER, wifi_network_id INTEGER, timestamp BIGINT, usage_category INTEGER, screen_session_id INTEGER, radio_access_technology INTEGER, plan_config_id INTEGER, location_id INTEGER, mobile_network_id INTEGER, flags TINYINT, ingress_usage BIGINT, egress_usage BIGINT, id INTEGER PRIMARY KEY AUTOINCREMENT, time_zone_offset INTEGER);";
    /**
     * Merges category 0 plan rows that share a timestamp and all grouping columns, summing both
     * byte counts. Wifi network and screen session become NULL, and radio access technology
     * becomes 0. time_zone_offset is not grouped, so SQLite takes it from one row of each group.
     */
    private static String hourlyCollapseSql = "select sum(ingress_usage) as ingress_usage, sum(egress_usage) as egress_usage,  app_version_id, NULL as wifi_network_id, timestamp, usage_category, NULL as screen_session_id, 0 as radio_access_technology, plan_config_id, location_id, mobile_network_id, flags, time_zone_offset from usage where plan_config_id > 0 and usage_category = 0 and timestamp >= %d and timestamp < %d group by location_id, timestamp, app_version_id, flags, plan_config_id, mobile_network_id, usage_category";
    /**
     * Rounds each timestamp down to local midnight. With a +2 h offset (7,200,000 ms), 90,000,000
     * becomes (97,200,000 / 86,400,000) * 86,400,000 - 7,200,000 = 79,200,000. The offset sits in
     * parentheses so that a negative one never forms "--", which SQL reads as a comment.
     */
    private static String dailyCollapseSql = "select sum(ingress_usage) as ingress_usage, sum(egress_usage) as egress_usage,  app_version_id, NULL as wifi_network_id, (timestamp + (%d)) / 86400000 * 86400000 - (%d) as timestamp, usage_category, NULL as screen_session_id, 0 as radio_access_technology, plan_config_id, NULL as location_id, mobile_network_id, flags, time_zone_offset from usage where plan_config_id > 0 and usage_category = 0 and timestamp >= %d and timestamp < %d group by (timestamp + (%d)) / 86400000 * 86400000 - (%d), app_version_id, flags, plan_config_id, mobile_network_id, usage_category";
    
    private static String insertTrimRowSql = "insert into %s (ingress_usage, egress_usage, app_version_id, wifi_network_id, timestamp, usage_category, screen_session_id, radio_access_technology, plan_config_id, location_id, mobile_network_id, flags, time_zone_offset) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
    /**
     * This must keep the same filter as the collapse queries, so that exactly the rows that were
     * summed are deleted before their sums are copied back.
     */
    private static String deleteCollapsedSql = "delete from usage where plan_config_id > 0 and usage_category = 0 and timestamp >= %d and timestamp < %d";
    /**
     * Unlike the collapse delete, this removes every plan and category in the range.
     */
    private static String deleteUsageRangeSql = "delete from usage where timestamp >= %d and timestamp < %d";
    private static String selectTrimRowsSql = "select ingress_usage, egress_usage, app_version_id, wifi_network_id, timestamp, usage_category, screen_session_id, radio_access_technology, plan_config_id, location_id, mobile_network_id, flags, time_zone_offset from " + trimTableName;
    private static String clearTrimTableSql = "delete from " + trimTableName;
    private static String readPersistentValueSql = "select value from persistent_context where key like '%s' ";
    private static String minUsageTimestampSql = "select min(timestamp) from usage where usage.usage_category = 0";
    /**
     * The value is stored as quoted text, and readLongValue reads it back with getLong.
     */
    private static String writePersistentValueSql = "INSERT OR REPLACE INTO persistent_context(key,value) VALUES('%s', '%d')";
    
    private static String tempDatabaseName = "mdm_temp.db";
    
    /**
     * Delete the temporary database file for trimming the usage table.
     *
     * @param context A pointer to the DA service.
     */
    private static void deleteTempDatabase(Context context) {
        context.deleteDatabase(tempDatabaseName);           
    }    

    /**
     * Performs the actual collapse into the temporary database.
     *
     * @param db The database to run the trim on.
     * @param temp The temporary database to hold temporary values for this trim.
     * @param startTime the start time for the range being collapsed.
     * @param endTime the end time for the range being collapsed.
     * @param granularity the target granularity for the collapse (either DAILY or HOURLY).
     */
    private static void collapseRange(SQLiteDatabase db, SQLiteDatabase temp, long startTime, long endTime, int granularity) {
    	
    	Cursor result;
    	
    	switch (granularity) {
    		case DAILY:
			// Seconds are turned into milliseconds to match the timestamps.
			long tzOffset = IntervalDates.getTimeZoneOffsetSeconds() * DateUtils.SECOND_IN_MILLIS;
			// order of the parameters matters. the array has them in the order they appear here
			result = db.rawQuery(StringFormatUtil.format(dailyCollapseSql, tzOffset, tzOffset, startTime, endTime, tzOffset, tzOffset), null);
    			break;
    		case HOURLY:
    		default:
    			result = db.rawQuery(StringFormatUtil.format(hourlyCollapseSql, startTime, endTime), null);
    			break;
    	}
		
		// The collapsed rows land in the trim table of the temporary database, not in usage.
		try {
			copyRows(result, temp, trimTableName);
		} finally {
			if (result != null) {
				result.close();
			}
		}
		
    }
    
    /**
     * copyRows copies rows from an excecution of a sql query. One has to run the query before
     * calling the method. Each value is bound at its column position in the cursor, so the
     * columns of the query must be in the same order as the parameters of the insertTrimRowSql.
     *
     * @param rawRows the rows to be copied into the database.
     * @param db the database to copy the rows into.
     * @param tableName the tableName that is being copied into.
     */
    private static void copyRows(Cursor rawRows, SQLiteDatabase db, String tableName) {
	    // If there are rows.
	        if (rawRows != null && rawRows.moveToFirst()) {

	            // Statements
	            SQLiteStatement st = db.compileStatement(StringFormatUtil.format(insertTrimRowSql, tableName));
	            
	            // Columns ordered as they appear in the query
				int[] cols = {rawRows.getColumnIndex("ingress_usage"),
	                rawRows.getColumnIndex("egress_usage"),
	                rawRows.getColumnIndex("app_version_id"),
	                rawRows.getColumnIndex("wifi_network_id"),
	                rawRows.getColumnIndex("timestamp"),
	                rawRows.getColumnIndex("usage_category"),
	                rawRows.getColumnIndex("screen_session_id"),
	                rawRows.getColumnIndex("radio_access_technology"),
	                rawRows.getColumnIndex("plan_config_id"),
	                rawRows.getColumnIndex("location_id"),
	                rawRows.getColumnIndex("mobile_network_id"),
	                rawRows.getColumnIndex("flags"),
	                rawRows.getColumnIndex("time_zone_offset")
	                };

	            db.beginTransaction(); // It's much faster to wrap it in a transaction
	            try {
	            do {
	            	
	                // Insert into the table.
	                st.clearBindings();
	                
	                for (int i = 0; i < cols.length; i++) {
	                	if (rawRows.isNull(cols[i])) {
	                		// Cursor indexes are 0-based and bind positions are 1-based, hence the
	                		// +1. A NULL stays NULL instead of becoming 0.
	                		st.bindNull(cols[i] + 1);
	                	}
	                	else {
	                		// Every copied column is an integer type, so all values are bound as
	                		// long.
	                		st.bindLong(cols[i] + 1, rawRows.getLong(cols[i]));
	                	}
	                }
	                
	                
	                st.execute();
	            } while (rawRows.moveToNext());
	            
	            db.setTransactionSuccessful();
	            } finally {
	                db.endTransaction();
	                st.close();
	            }
	        }
    }
    

    
    /**
     * Used to copy temp rows back over to the real database. This should only be called after the temp database has finished
     * doing collapses on the temp database for part of the range that needs to be trimmed.
     *
     * @param temp The temporary database which holds the temp rows after a collapse/trim on the temp db.
     * @param db The database to replace the collapsed/trimmed rows with.
     */
    private static void copyTrimRowsBack(SQLiteDatabase temp, SQLiteDatabase db) {
    	
        //Result.
        Cursor result;
        // The trim table holds only the current window, because performCollapse2 clears it after
        // each copy back.
        result = temp.rawQuery(selectTrimRowsSql, null);
        try {
            copyRows(result, db, usageTableName);
        } finally {
            if (result != null) {
                result.close();
            }
        }
        
    }   
    


    /**
     * Gets the start time for the collapse of the usage table.
     *
     * @param db The database to query.
     * @param collapseFormat Either hourly or daily.
     *
     * @return Long returning the start time:
     *         1.) If the start time is 0 or the start time is in the future, returns the min timestamp in the usage table.
     *         2.) Else returns the start time.
     */
    private static long getCollapseStart(SQLiteDatabase db, int collapseFormat) {
        // Stays 0 when no pointer is stored and no usage row can be read, and performCollapse2
        // then skips the collapse. Errors are logged and leave the last value read.
        long startTime = 0;
        Cursor result = null;

        try {
            // Determine when to run a collapse for this table.
            startTime = readLongValue(db, collapseFormat == DAILY ? UsageTrimmer.NEXT_DAILY_COLLAPSE_START_TIME_KEY
                    : UsageTrimmer.NEXT_HOURLY_COLLAPSE_START_TIME_KEY);

            long now = (new Date()).getTime();

            // If the start is 0 or in the future, fetch the first row to run the collapse from.  
            if (startTime == 0 || startTime > now) {
                
                // A pointer of 0 means none was stored. A pointer in the future is treated the
                // same way, so both restart from the oldest category 0 row.
                result = db.rawQuery(minUsageTimestampSql, null);
                if (result != null && result.moveToFirst()) {
                    startTime = result.getLong(0);
                }

            }
        }

        catch (Exception e) {
        	Logger.error(logTag, e.toString());
        }
        finally {
            if (result != null) {
                result.close();
            }
        }
        return startTime;
    }
    
    /**
     * Reads a long from the persistent_context table.
     *
     * @returns 0 if the value does not exist or cannot be read.
     */
    private static long readLongValue(SQLiteDatabase db, String key) {
        Cursor result = null;
        // 0 doubles as "not set", so a stored 0 cannot be told apart from a missing key.
        long value = 0;

        try {

            result = db.rawQuery(StringFormatUtil.format(readPersistentValueSql, key), null);
            if (result != null && result.moveToFirst()) {
                value = result.getLong(0);
            }
        }

        catch (Exception e) {
        	Logger.error(logTag, e.toString());
        }
        finally {
            if (result != null) {
                result.close();
            }
        }

        return value;
    }
    

    /**
     * This is the main function called when collapsing the usage table.
     *
     * @param persistentStoreHelper The persistentStoreHelper
     * @param collapseLevel The level to collapse (DAILY or HOURLY).
     * @param collapseEnd The date to end the collapse. All values earlier than this date get collapsed.
     *
     * @return A boolean returning whether or not the collapse was a success.
     */
    public static boolean performCollapse2(PersistentStoreHelper persistentStoreHelper, int collapseLevel, long collapseEnd) {
    	
    	new StringBuilder("--> performCollapse(). Start time: ").append(new Date());
    	
    	SQLiteDatabase db = persistentStoreHelper.getWritableDatabase();
    	
        // The temporary file is deleted in the finally block below once a collapse has started.
        TempDatabaseHelper tempDatabaseHelper = new TempDatabaseHelper(persistentStoreHelper.context, tempDatabaseName);
        SQLiteDatabase temp = tempDatabaseHelper.getWritableDatabase();
        
    		
    		if (db != null && temp != null) {
    			
    			// The collapseStart is the timestamp where the collapse 
				// will first occur.
				long collapseStart = getCollapseStart(db, collapseLevel);
    			
    			// For trim or collapsing to have happened, collapseStart
				// must be more than a day before the end.
				if (collapseStart != 0 && collapseEnd > collapseStart + DateUtils.DAY_IN_MILLIS) {
    			
    		            // Reached only with more than one day between start and end. A range of
    		            // 1.5 days runs, while exactly one day does not.
    		            try {
    		                // Set the running collapse.
    		                setCollapseRunning(true);

    		                //Drop and re-create the trim table on the temp database.
    		                temp.execSQL(dropTrimTableSql);
    		                // The drop above clears rows left by a run that ended before its
    		                // cleanup.
    		                temp.execSQL(createTrimTableSql);
    		     
    		                // Size of the collapseWindow in milliseconds
    		          		long collapseWindow = DateUtils.DAY_IN_MILLIS * 7;
    		          		
    		                			                
    		                //Get the total number of work units for collapsing 
    		        		long totalWorkUnits =  (long) (collapseEnd - collapseStart) / collapseWindow;
    		        		
    		        		// totalWorkUnits counts whole weeks only. For 20 days it is 2, while
    		        		// the loop runs three windows (7, 7 and 6 days), so progress can pass
    		        		// 100%. Under seven days it is 0, and the float division yields
    		        		// Infinity.
    		        		float percentComplete = 0;
    		        		float percentAtLastHeartbeat = 0;
    		        		long completedWorkUnits = 0;

    		        		long intervalStart = collapseStart;
    		        		long intervalEnd = 0;
    		        		
    		        		
    		                while (intervalStart < collapseEnd) {
    		                    
    		                	// The last window is clipped to collapseEnd and may be shorter
    		                	// than a week.
    		                	intervalEnd = intervalStart + collapseWindow;
    		                	//We may have a interval range that extends beyond the collapse end.. if so, bump the interval end back 
    		                	//to fit the collapse end.  
    		                	if (intervalEnd > collapseEnd) {
    		                		intervalEnd = collapseEnd;
    		                	}
    		                	
    		                    // Attempt to collapse the next window.
    		                	collapseRange(db, temp, intervalStart, intervalEnd, collapseLevel);

    		                	// Stopping here leaves usage and the pointer untouched, so this
    		                	// window is collapsed again on the next run. Its temp rows go when
    		                	// the temp file is deleted.
    		                	if (isStopRequested()) {
    		                		break;
    		                	}

    		                    //Begin transaction.
    		                    db.beginTransaction();
    		                    try {

    		                    // Delete uncollapsed rows that previously existed in the window in the velnovel database.
    		                    db.execSQL(StringFormatUtil.format(deleteCollapsedSql, intervalStart, intervalEnd));
    		                    
    		                    // Copy the collapsed rows back from the temp table.
    		                    copyTrimRowsBack(temp, db);

    		                    // Finish transaction immediately. Allows another quick transaction from other thread to take place.
    		                    db.setTransactionSuccessful();
    		                    } finally {
    		                    // The delete and the copy back commit together, so a reader never
    		                    // sees the window empty or counted twice.
    		                    db.endTransaction();
    		                    }

    		                    // Clear the trim table for the next window.
    		                    temp.execSQL(clearTrimTableSql);

    		                    //Update the starting point for the next time.  
    		                    String key = collapseLevel == DAILY ? NEXT_DAILY_COLLAPSE_START_TIME_KEY : NEXT_HOURLY_COLLAPSE_START_TIME_KEY;
    		                    // The pointer is written after the commit and outside the
    		                    // transaction. If the process dies in between, the next run
    		                    // collapses this window again, which regroups already merged rows
    		                    // to the same sums.
    		                    db.execSQL(StringFormatUtil.format(writePersistentValueSql, key
    		                    									,intervalEnd));
    		        	                
    		                    
    		                    
    		                    completedWorkUnits++;
    		                    
    		                    // Progress is kept in per mille to give one decimal of a percent:
    		                    // 1 of 8 units gives 125, shown as 12.5%.
    		                    percentComplete = ((float) completedWorkUnits / totalWorkUnits)*1000;
    		                    
    		                    int roundedPercentComplete = (int) percentComplete;
    		                    
    		                    if(roundedPercentComplete > percentAtLastHeartbeat) {
    		                    	percentAtLastHeartbeat = roundedPercentComplete;
    		                    	new StringBuilder("performAsyncCollapsing. Percentage: ").append(roundedPercentComplete / 10.0F).append("%");
    		                    }
    		                    
    		                    if (isStopRequested()){
    		                    	break;
    		                    }
    		                    
    		                    //Give up time to other threads.
    		            		Thread.sleep(50L);
    		                    
    		                    // Advancing a full week after a clipped window puts intervalStart
    		                    // at or past collapseEnd, which ends the loop.
    		                    intervalStart += collapseWindow;
    		                }

    		                db.execSQL(dropTrimTableSql);

    		                
    		                
    		                // This is also reached after a stop request, so true does not mean the
    		                // whole range was collapsed.
    		                return true;
    		            }
    		            catch (Exception e) {
    		                Logger.error(logTag, Logger.format("Error [%s]", e.getMessage()));
    		                
    		            }
    		            finally {
    		            	// Runs for success, stop and error alike. It closes and deletes the
    		            	// temp database, clears caches and resets both flags for the next run.
    		            	if (temp.isOpen()) {
		                		temp.close();
		                		tempDatabaseHelper.close();
    		            	}
    	                
		                // Delete the database we created.
    	                deleteTempDatabase(persistentStoreHelper.context);
    	                persistentStoreHelper.clearCaches2();
    	                // Reset here so that a stop request aimed at this run cannot cancel the
    	                // next one.
    	                setStopRequested(false);
    	                setCollapseRunning(false);
    	                new StringBuilder("<-- performCollapse(). End time: ").append(new Date());
    		            }
    		            
    		        } 
    			}
    		 
    		// Reached when a database could not be opened, the range is too short, or the collapse
    		// threw.
    		if (temp != null && temp.isOpen()) {
    			temp.close();
    			tempDatabaseHelper.close();
    			deleteTempDatabase(persistentStoreHelper.context);
    		}
    		return false;
               	    
    }
    
    /**
     * Perform a basic trim operation between start of time and trimEnd date.
     *
     * @param persistentStoreHelper The PersistentStoreHelper.
     * @param trimEnd The end date of the trim operation.
     *
     */
    
    public static boolean performTrim2(PersistentStoreHelper persistentStoreHelper, long trimEnd) {
    	
    	new StringBuilder("--> performTrim(). Start time: ").append(new Date());
        try {
            // Set the running collapse.
            setCollapseRunning(true);
            // Deletes every row with a timestamp in [0, trimEnd), for all plans and categories.
            // collapseRunning is set, so stopTrimming can flag a stop, but this single delete
            // never checks it.
            persistentStoreHelper.getWritableDatabase().execSQL(StringFormatUtil.format(deleteUsageRangeSql, 0L, trimEnd));
            
        } catch (SQLException e) {
        	// Only SQLException is caught. Any other exception propagates after the finally block
        	// runs.
        	Logger.error(logTag, "Caught an exception while deleting usage rows." + " ex: " + e.getMessage());
        	
        	return false;
        }
        finally{
        	// have to clear the caches so that the getUsage call doesn't get anything too old
			persistentStoreHelper.clearCaches2();
                       		                
            // Properly setup for the next trim
            setStopRequested(false);
            setCollapseRunning(false);
        }
               	    
        return true;
    	
    }

    /**
     * The flag accessors share the class lock, so a change made on one thread is seen on another.
     */
    public static synchronized boolean isCollapseRunning() {
        return collapseRunning;
    }

    private static synchronized void setCollapseRunning(boolean collapseRunning) {
        UsageTrimmer.collapseRunning = collapseRunning;
    }
    
    /**
     * Determines if a stop is requested. Be sure to setup the trimmer for the next
     * trim by calling setStopRequested(false).
     *
     * @return A boolean returning whether or not a stop was requested.
     */
    private static synchronized boolean isStopRequested() {
        return stopRequested;
    }
    
    /**
     * Set if a stop is requested or not.
     *
     * @param stop the stopRequested to set
     */
    public static synchronized void setStopRequested(boolean stop) {
        stopRequested = stop;
    }

    

}

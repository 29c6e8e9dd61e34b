package com.velnovel.android.da.common.sdk;

/**
 * Enumeration of all asynchronous message types for communication between framework components
 */
public enum AsyncMessageEnum {

	/**
	 * Message codes follow declaration order, so inserting, removing or reordering constants
	 * changes every later code; sender and receiver must share the same order.
	 */
	FetchedAllTriggeredAlerts,

	FetchedAllTriggeredAlertsForPlan,
	
	FetchedRawUsage,

	FetchedUsage,

	FetchedUsageInRegion,

	FetchedTotalUsage,

	FetchedEarliestUsageDate,

	FetchedActiveSubscriber,

	CheckedDatabaseConnection,

	ExportedDatabase,

	ImportedDatabase,
	
	/**
	 * AsyncMessage code sent when engine state changes
	 */
	EngineStateChanged,

	/**
	 * AsyncMessage code that the database is available
	 */
	DatabaseAvailable,
	 
	DatabaseMigrationProgress,
	
	/**
	 * AsyncMessage code that the data usage engine has triggered alerts
	 */
	AlertsTriggered,
	
	/**
	 * AsyncMessage code that the data usage engine has updated usage
	 */
	UsageUpdated,
	
	/**
	 * AsyncMessage code that the configuration has changed
	 */
	ConfigurationChanged,
	
	SharedPlanResponse,
	
	SharedPlanGroupDetailsUpdated,
	
	/**
	 * AsyncMessage code that the shared plan data usage has updated
	 */
	SharedPlanUsageUpdated,
	
	FetchedDatabaseExtract,

	FetchedDebugPackage,
	
	LocationSettingsChanged,
	
	FetchedLeanplumRetentionCheckIns,
	
	AppOpsModeChanged,

    AutomationHelper,

	PlanMatcherResponse,
	
	RecommendedPlansResponse,
	
	DataBufferResponse,
	
	DataBufferRegistrationResponse,
	
	DataBufferRedeemResponse;
	
	public final int toMessageCode() {
		// Codes start at 1, so 0 is never a valid code; FetchedAllTriggeredAlerts is 1 and
		// DataBufferRedeemResponse is 31.
		return ordinal() + 1;
	}

    /**
     * values() returns a new array on every call, so it is cached once.
     */
    private static final AsyncMessageEnum _values[] = values();
	public static AsyncMessageEnum fromMessageCode(int what) {
		// Codes outside 1 to 31, including 0 and negatives, return null.
		if (what > 0 && what <= _values.length) {
            return _values[what - 1];
        } else {
            return null;
        }
	}
}

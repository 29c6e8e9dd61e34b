package com.velnovel.android.da.common.sdk.enums;

/** Enum of all the message types processed by the AsyncHandler. */
public enum AsyncMessageEnum {
    /**
     * Codes follow declaration order: FetchedAllTriggeredAlerts is 1 and
     * DataBufferCollectBonusResponse is 35. Inserting or reordering a constant shifts every code
     * after it.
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
    EngineStateChanged,
    DatabaseAvailable,
    DatabaseMigrationProgress,
    AlertsTriggered,
    UsageUpdated,
    ConfigurationChanged,
    SharedPlanResponse,
    SharedPlanGroupDetailsUpdated,
    SharedPlanUsageUpdated,
    FetchedDatabaseExtract,
    FetchedDebugPackage,
    LocationSettingsChanged,
    FetchedLeanplumRetentionCheckIns,
    AppOpsModeChanged,
    AutomationHelper,
    PlanMatcherResponse,
    RecommendedPlansResponse,
    DataGenerationComplete,
    DataBufferResponse,
	DataBufferRegistrationResponse,
	DataBufferRedeemResponse,
	DataBufferCheckInResponse,
	DataBufferCollectMilestoneResponse,
	DataBufferCollectBonusResponse,

    ;	// Yup, semi-colon after the final item


    /** Integer value of this enum, offset by 1 since Message.what will be 0 by default and that would map to index 0 here */
    public final int toMessageCode() { return this.ordinal() + 1; }


    /**
     * Cached once because values() returns a fresh copy on every call.
     */
    private static final AsyncMessageEnum[] _values = AsyncMessageEnum.values();
    /**
     * Returns null for 0, for negatives, and for any code above the number of constants.
     */
    public static AsyncMessageEnum fromMessageCode(int code)
    { return (code > 0 && code <= _values.length) ? _values[code-1] : null; }
}

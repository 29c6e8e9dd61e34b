package com.velnovel.android.da.service.engine.states;

/**
 * The collectors the engine can run; EngineProfile lists the ones started for an engine type.
 */
public enum CollectorType
{
    DataUsageCollector,
    AppScreenTimeCollector,
    AppInstallationEventCollector,
    TelephonyUsageCollector
}

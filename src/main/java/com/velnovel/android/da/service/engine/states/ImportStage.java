package com.velnovel.android.da.service.engine.states;

/**
 * Progress of the legacy database import, stored by name under "import_legacy_database_status".
 * The synchronous stages run in declaration order up to SynchronousImportComplete; the historic
 * usage is imported afterwards in the background.
 */
public enum ImportStage
{
    NotStarted,
    NotRequired,
    DatabaseVersionTooOld,
    ImportingOperators,
    ImportingPlans,
    ImportingContextValues,
    ImportingLocations,
    ImportingPackages,
    ImportingWifiNetworks,
    SynchronousImportComplete,
    ImportingHistoricUsage,
    AsynchronousImportComplete,
    Error
}

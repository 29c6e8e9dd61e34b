package com.velnovel.android.da.service.engine.states;

/**
 * Result of checking a database file offered for import.
 */
public enum MigrationStatus
{
    LegacyDatabaseReady,
    PhoenixVersion,
    InvalidFile,
    InvalidVersion,
    LegacyCopyError,
    Error
}

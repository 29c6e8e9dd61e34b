package com.velnovel.android.da.service.engine.persistentStore.entities;

/**
 * Kind of an app installation event. The ordinal is what the event_type column holds, so the
 * constants must keep their order.
 */
public enum AppInstallationEventTypeEnum
{
    Unknown,
    Install,
    Upgrade,
    Reinstall,
    Uninstall,
    UninstallPending,
    Present;

    /**
     * The stored value, as it appears in the event_type column. Raw queries join these into an
     * IN (...) list, so it must be the ordinal, not the name.
     */
    @Override
    public String toString()
    {
        return String.valueOf(ordinal());
    }
}

/*
 * Mutable holder that pairs an UpgradeMapping with an arbitrary value and a second mapping that is
 * visible only within this package; it has no behaviour of its own.
 */
package com.velnovel.android.da.service.engine.persistentStore.legacy;

import com.velnovel.android.da.service.engine.persistentStore.entities.UpgradeMapping;

public final class UpgradeMappingHolder
{
    // +---------------------------------------------------------------------+
    // | Properties                                                          |
    // +---------------------------------------------------------------------+
    public UpgradeMapping mapping;
    public Object value;
    UpgradeMapping secondaryMapping;
}

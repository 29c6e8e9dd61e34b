package com.velnovel.android.da.service.engine.persistentStore.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.da.common.util.StringFormatUtil;

/**
 * Maps a legacy database id, keyed "&lt;table&gt;|&lt;legacy id&gt;", to the id it was given in
 * this database (or, for the operator-to-plan mappings, to the legacy id it refers to). Mapped to
 * a row in the "upgrade_mapping" table.
 */
@DatabaseTable(tableName = "upgrade_mapping")
public class UpgradeMapping
{
    @DatabaseField(columnName = "id", generatedId = true)
    public int id;

    @DatabaseField(columnName = "key")
    public String key;

    /** Null until the mapping is resolved. */
    @DatabaseField(columnName = "new_id", canBeNull = true)
    public Integer newId;

    public UpgradeMapping()
    {
    }

    @Override
    public String toString()
    {
        return StringFormatUtil.format("UpgradeMapping(key [%s], newId [%s])", key, String.valueOf(newId));
    }
}

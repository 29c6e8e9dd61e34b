package com.velnovel.android.da.common.sdk.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One stored setting: a key and its value as text, mapped to a row in the "persistent_context"
 * table.
 */
@DatabaseTable(tableName = "persistent_context")
public class PersistentContext
{
    /**
     * Printed in toString in place of a null field.
     */
    private static final String NULL = "null";

    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;

    @DatabaseField(columnName = "key")
    private String mKey;

    @DatabaseField(columnName = "value", canBeNull = true)
    private String mValue;

    /**
     * Constructor used by ORMLite
     */
    public PersistentContext()
    {
    }

    public PersistentContext(String key, String value)
    {
        mKey = key;
        mValue = value;
    }

    public int getId()
    {
        return mId;
    }

    public String getKey()
    {
        return mKey;
    }

    public String getValue()
    {
        return mValue;
    }

    public void setValue(String value)
    {
        mValue = value;
    }

    /**
     * A value that is not a decimal int throws NumberFormatException.
     */
    public int getValueAsInt()
    {
        return Integer.parseInt(mValue);
    }

    /**
     * A value that is not a decimal long throws NumberFormatException.
     */
    public long getValueAsLong()
    {
        return Long.parseLong(mValue);
    }

    /**
     * Two contexts are the same setting for a migration when their keys match; the values may
     * differ.
     */
    public boolean isEquivalentForDatabaseMigration(PersistentContext rhs)
    {
        return StringUtils.equals(mKey, rhs.getKey());
    }

    private List<String> getFields()
    {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mId [%d]", mId));
        fields.add(Logger.format("mKey [%s]", mKey == null ? NULL : mKey));
        fields.add(Logger.format("mValue [%s]", mValue == null ? NULL : mValue));
        return fields;
    }

    @Override
    public String toString()
    {
        return StringUtils.join(getFields(), ",");
    }
}

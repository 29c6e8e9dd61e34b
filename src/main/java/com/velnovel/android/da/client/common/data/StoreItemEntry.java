package com.velnovel.android.da.client.common.data;

import com.velnovel.android.da.common.sdk.entities.dataBuffer.StoreItem;

/**
 * The Class StoreItemEntry.
 */
public final class StoreItemEntry
{
    /**
     * Instantiates a new store item entry.
     *
     * @param type the type
     * @param name the name
     */
    public StoreItemEntry(int type, String name)
    {
        // Type is stored as given, and item stays null.
        this.type = type;
        this.name = name;
    }

    /**
     * Instantiates a new store item entry.
     *
     * @param item the item
     */
    public StoreItemEntry(StoreItem item)
    {
        // Item entries use type 2, the same as the field default. Name stays null.
        this.type = 2;
        this.item = item;
    }

    /** The type. */
    public int type = 2;
    
    /** The name. */
    public String name = null;

    /** The item. */
    public StoreItem item = null;
}

package com.velnovel.android.da.client.common.data;

/**
 * The source of the data a drawer screen shows; screens that show none return null.
 */
public abstract class DataSource
{
}

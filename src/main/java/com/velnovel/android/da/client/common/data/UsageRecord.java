package com.velnovel.android.da.client.common.data;

import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;

/**
 * The Class UsageRecord.
 */
public final class UsageRecord
{    
    /** The index. */
    public int index = 0;
    
    /** The count. */
    public int count = 0;
    
    /** The percent. */
    public double percent = 0;
    
    /** The bytes. */
    public long bytes = 0;
    
    /** The label. */
    public String label = null;
    
    /** The category. */
    public UsageCategoryEnum category;
    
}

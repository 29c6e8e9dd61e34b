package com.velnovel.android.da.client.common.data;

/**
 * The Enum Theme.
 */
public enum Theme
{
    
	/** The light. */
	Light,
    
	/** The dark. */
	Dark;

}

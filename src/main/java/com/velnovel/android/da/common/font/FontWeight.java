package com.velnovel.android.da.common.font;

/**
 * PURPOSE: Defines the different font weights (as found in typefaces) that can be requested
 */

public enum FontWeight
{
	/**
	 * Values are system family names, except Icomoon, which is an asset path.
	 */
	Default ("sans-serif"),
	Light ("sans-serif-light"),
	Regular ("sans-serif"),
	SemiBold ("sans-serif-medium"),
	Bold ("sans-serif-bold"),
	Icomoon ("fonts/icomoon.ttf");

	final String fileName;


	FontWeight (String fileName)
	{
		this.fileName = fileName;
	}
}

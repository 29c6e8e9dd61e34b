/*
 * Maps the installer package name reported for the app to a known install source. Each constant
 * holds the installer package it matches. fromInstaller compares the name against the two store
 * packages and separates a missing installer from an unrecognised one.
 */
package com.velnovel.android.da.common.util;

import android.text.TextUtils;

public enum InstallSource
{
    /********************************************************************
     * 
     * enumeration definition
     * 
     ********************************************************************/
    UNKNOWN(null),
    SIDE_LOADED(""),
    PLAY_STORE("com.android.vending"),
	AMAZON_PLAYSTORE("com.amazon.venezia");
	
    /********************************************************************
     * 
     * private properties
     * 
     ********************************************************************/
	private String packageName;
	
    /********************************************************************
     * 
     * constructor
     * 
     ********************************************************************/
	private InstallSource(String packageName)
	{
		this.packageName = packageName;
	}
	
    /********************************************************************
     * 
     * static methods
     * 
     ********************************************************************/
	public static InstallSource fromInstaller(String installerPackageName) 
	{
		InstallSource returnSource = InstallSource.UNKNOWN;
		
		// TextUtils.isEmpty is true for both null and "", so both count as SIDE_LOADED. UNKNOWN is
		// returned only for a non-empty name that matches neither store, and its null package name
		// is never compared.
		if (TextUtils.isEmpty(installerPackageName))
		{
			returnSource = InstallSource.SIDE_LOADED;
		}
		else if (installerPackageName.equalsIgnoreCase(PLAY_STORE.packageName))
		{
			returnSource = InstallSource.PLAY_STORE;
		}
		else if (installerPackageName.equalsIgnoreCase(AMAZON_PLAYSTORE.packageName))
		{
			returnSource = InstallSource.AMAZON_PLAYSTORE;
		}
		
		return returnSource;
	}
}

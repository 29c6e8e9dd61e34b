/*
 * Stores typed objects as JSON strings in preferences held by a remote sync service. read fetches
 * the string for a key and parses it with the shared Gson instance. write serialises the value and
 * hands it to the service. Both methods turn every failure into a neutral result instead of
 * throwing.
 */
package com.velnovel.android.da.common.util;

import android.os.RemoteException;

import com.google.gson.Gson;
import com.velnovel.android.da.common.sdk.ISyncService;

public final class JsonPreferences
{
	/********************************************************************
	 *
	 * private properties
	 * 
	 ********************************************************************/
    private static final Gson gson = new Gson();
    
    /********************************************************************
     *
     * static methods
     * 
     ********************************************************************/
    public static <T> T read(String key, Class<T> type, ISyncService syncService)
    {
        T returnValue = null;
		// The outer catch swallows everything else, including JSON parse errors and a null
		// syncService, so read then returns null.
		try 
        {
	        try
			{
	            // A missing key comes back as the default "", which is then handed to Gson like
	            // any stored value.
	            String value = syncService.fetchPreference(key, "");
	            // The type argument tells Gson which class to build; the stored JSON must match
	            // that class's field layout.
	            returnValue = gson.fromJson(value, type);
	        }
			catch (RemoteException e)
			{
	            Logger.error("JsonContextUtil", "Caught an RemoteException when reading from a json preference. "
	                    + "e: " + e.getMessage());
			}
		}
        catch (Throwable e) 
        {
        	// any other failure is ignored
		}

        return returnValue;
    }

    public static <T> boolean write(String key, T value, Class<T> type, ISyncService syncService)
    {
    	boolean toReturn = false;
    	try
    	{
	    	try
			{
	    		// The result is whatever the service reports; any exception leaves it false.
	    		toReturn = syncService.updatePreference(key, gson.toJson(value, type));
	    	}
			catch (RemoteException e)
			{
	            Logger.error("JsonContextUtil",
	                    "Caught an RemoteException when reading from a json preference. " + "e: " + e.getMessage());
			}
		}
		catch (Throwable e) 
        {
			// any other failure is ignored
		}
        return toReturn;
    }
}

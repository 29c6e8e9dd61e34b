package com.velnovel.android.da.service.engine.persistentStore.trim;

/**
 * This base class provides common shared elements for derived trim classes.
 *
 */
public class TrimBase {
    
    
    /*************/
    //Data Members
    /*************/
	
    //Define the log label/tag
    private static String label = "BaseTrim";

}

/*
 * Writes error and warning messages to logcat under one shared "MDM" tag, with the caller's class
 * tag prefixed to each message. When file logging has been switched on, every message is also
 * appended to a log file on external storage. That file is chosen on the first write and reused
 * for the rest of the process. The two flags are static and shared by all callers.
 */
package com.velnovel.android.da.common.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Logger
{
	/********************************************************************
	 * 
	 * private properties
	 * 
	 ********************************************************************/
	private static boolean fileLoggingEnabled = false;
	private static String logFileName = null;

	/********************************************************************
	 * 
	 * static methods
	 * 
	 ********************************************************************/
	private static boolean isLoggable(final String tag, final int level) 
	{
        // VERBOSE is below DEBUG and is always rejected. Otherwise a message passes if either the
        // class tag or the shared "MDM" tag is enabled at that level.
        return Log.DEBUG <= level 
        		&& (Log.isLoggable(tag, level) 
        				|| Log.isLoggable("MDM", level));
    }

    public static void errorWithException(final String classTag, final String msgString, final Exception e) 
    {
        if (isLoggable(classTag, Log.ERROR)) 
        {
            Log.e("MDM", tagPrefix(classTag) + msgString, e);
        }
        
    	// The file write does not depend on the logcat check above; it is gated only by
    	// fileLoggingEnabled.
    	writeToFile(classTag, msgString);
    }
    
    public static void error(final String classTag, final String msgString) 
    {
        if (isLoggable(classTag, Log.ERROR)) 
        {
        	Log.e("MDM", tagPrefix(classTag) + msgString);
        }

        writeToFile(classTag, msgString);
    }
    
    public static void warn(final String classTag, final String msgString) 
    {
        if (isLoggable(classTag, Log.WARN)) 
        {
        	 Log.w("MDM", tagPrefix(classTag) + msgString);
        }
        
        writeToFile(classTag, msgString);
    }
    
    private static String tagPrefix(final String tagName) 
    {
        return tagName + " - ";
    }
        
	/**
	 * Locale.US keeps digits and decimal separators the same whatever the device locale is.
	 */
	public static String format(final String format, Object... args)
	{
		return String.format(Locale.US, format, args);
	}
	
    public static void setFileLoggingEnabled(final boolean enabled) 
    {
        // Takes effect on the next writeToFile call; messages logged while it was off are not
        // written to the file afterwards.
        Logger.fileLoggingEnabled = enabled;

        new StringBuilder().append("Log to file. ").append(enabled ? "enabled" : "disabled");
    }
    
    /********************************************************************
     * 
     * private methods
     * 
     ********************************************************************/
    private static void writeToFile(final String classTag, final String msgString)
    {
    	if (!fileLoggingEnabled)
    	{
    		return;
    	}
    	
		String extStorageDirectory = Environment.getExternalStorageDirectory() + "/mdm/logs";
		File file = new File(extStorageDirectory);
		// mkdirs creates any missing parent folders and does nothing if they already exist.
		file.mkdirs();

		// The name is fixed on the first write after file logging is enabled, as the current time
		// in milliseconds plus ".log". All later writes in the process append to that one file.
		if (logFileName == null) 
		{
			logFileName = System.currentTimeMillis() + ".log";
		}
		
		File logFile = new File(file, logFileName);
		if (!logFile.exists()) 
		{
			try 
			{
				// A failure here is only logged; the FileWriter below still attempts to open, and
				// create, the file.
				logFile.createNewFile();
			}
			catch (IOException e) 
			{
				Log.e("MDM", "Unable to create log file. ex: " + e.getMessage());
			}
		}
		
		String formattedMsg = null;
		try 
		{
			// A new formatter is built on each call, so no SimpleDateFormat instance is shared
			// between threads.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
			String dateStr = fmt.format(new Date());

			// Every file line is marked " D " whatever level the message was logged at.
			formattedMsg = dateStr + " D " + tagPrefix(classTag) + msgString;

			// The true flag opens the file in append mode, and the finally block closes the writer
			// even if appending fails.
			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
			try
			{
				buf.append(formattedMsg);
				buf.newLine();
			}
			finally
			{
				buf.close();
			}
		}
		catch (IOException e) 
		{
			Log.e("MDM", "Unable to write log to file. ex: " + e.getMessage());
		}
	}
}

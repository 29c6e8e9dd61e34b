/*
 * Stand-in for the crash-reporting kit (obfuscated name com.a.a.a_2, a Crashlytics-style kit) that
 * is not available from a public repository. It keeps the log lines and custom keys in memory and
 * writes them to the Android log; nothing is sent anywhere and no call fails.
 */
package com.a.a;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class a_2
{
    private static final String TAG = "CrashReportKit";
    private static final int MAX_LINES = 200;

    private static final List<String> lines = new ArrayList<String>();
    private static final Map<String, String> keys = new HashMap<String, String>();

    /** The kit instance handed to the reporter's start call. */
    public a_2()
    {
    }

    /** Records a log line. */
    public static void a(String message)
    {
        record(message);
    }

    /** Records a log line under a tag. */
    public static void a(String tag, String message)
    {
        record(tag + ": " + message);
    }

    /** Records a custom key. */
    public static void b(String key, String value)
    {
        synchronized (keys)
        {
            keys.put(key, value);
        }
        Log.d(TAG, "key " + key + " = " + value);
    }

    /** The log lines recorded so far, oldest first. */
    public static List<String> getLines()
    {
        synchronized (lines)
        {
            return new ArrayList<String>(lines);
        }
    }

    /** The custom keys recorded so far. */
    public static Map<String, String> getKeys()
    {
        synchronized (keys)
        {
            return new HashMap<String, String>(keys);
        }
    }

    private static void record(String line)
    {
        synchronized (lines)
        {
            if (lines.size() >= MAX_LINES)
            {
                lines.remove(0);
            }
            lines.add(line);
        }
        Log.d(TAG, String.valueOf(line));
    }
}

/*
 * Stand-in for the page/event tracker (obfuscated name com.c.a.b_2, an analytics agent with
 * page start/end, resume/pause and event calls) that is not available from a public repository.
 * It records the calls in memory; nothing is sent anywhere and no call fails.
 */
package com.c.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class b_2
{
    private static final int MAX_EVENTS = 200;
    private static final List<String> events = new ArrayList<String>();

    /** A page was shown. */
    public static void a(String page)
    {
        record("pageStart " + page);
    }

    /** A page was left. */
    public static void b(String page)
    {
        record("pageEnd " + page);
    }

    /** The context (activity) was resumed. */
    public static void b(Context context)
    {
        record("resume " + (context == null ? null : context.getClass().getSimpleName()));
    }

    /** The context (activity) was paused. */
    public static void a(Context context)
    {
        record("pause " + (context == null ? null : context.getClass().getSimpleName()));
    }

    /** A named event happened. */
    public static void a(Context context, String event)
    {
        record("event " + event);
    }

    /** The calls recorded so far, oldest first. */
    public static List<String> getEvents()
    {
        synchronized (events)
        {
            return new ArrayList<String>(events);
        }
    }

    private static void record(String event)
    {
        synchronized (events)
        {
            if (events.size() >= MAX_EVENTS)
            {
                events.remove(0);
            }
            events.add(event);
        }
    }
}

/*
 * Reports screen starts and ends and named events to the b_2 calls, using each enum's name as the
 * identifier. The screen-name calls run whether or not a context is given, while the calls that
 * take a context are skipped when it is null.
 */
package com.velnovel.android.da.client.common.utils;

import android.content.Context;

import com.velnovel.android.da.client.common.data.Screen;
import com.velnovel.android.da.client.common.data.TrackingEvent;

public final class PageTracker
{
	public static void trackPageStart( Context context, Screen screen )
	{
		String.format("startPage(%s)", screen.name());
		if (context != null)
		{
			com.c.a.b_2.b(context);
			String.format("event(%s)", screen.name());
			com.c.a.b_2.a(context, screen.name());
		}
		com.c.a.b_2.a(screen.name());
	}
	
	public static void trackPageEnd( Context context, Screen screen )
	{
		String.format("endPage(%s)", screen.name());
		com.c.a.b_2.b(screen.name());
		if (context != null)
		{
			com.c.a.b_2.a(context);
		}
	}
	
	/**
	 * Without a context the event is not reported at all.
	 */
	public static void trackEvent( Context context, TrackingEvent event )
	{
		if (context != null)
		{
			String.format("event(%s)", event.name());
			com.c.a.b_2.a(context, event.name());
		}
	}
}

/*
 * Looks up app resources by their name and type at run time through Resources.getIdentifier in the
 * app's own package. It returns strings, plural strings, colours or bitmaps, with a fixed fallback
 * value when the name is not found.
 */
package com.velnovel.android.da.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class ResourceUtils 
{
	public static int getResourceId(final Context context, final String name, final String type)
	{
		// getIdentifier returns 0 when no resource matches, which is why the callers below check
		// for id > 0.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
	
	public static String getString(final Context context, final String name) 
	{
		String result = null;
		int id = getResourceId(context, name, "string");
		if (id > 0)
		{
			result = context.getResources().getString(id);
		}

		return result;
	}
	
	public static String getPlurals(final Context context, final String name, final int value) 
	{
		String result = "";
		int id = getResourceId(context, name, "plurals");
		if (id > 0)
		{
			// value is used twice: as the quantity that picks the plural form, and as the format
			// argument. With value 1 the "one" form is chosen and any %d in it becomes 1.
			result = context.getResources().getQuantityString(id, value, value);
		}

		return result;
	}

	public static int getColor(final Context context, final String name) 
	{
		int color = 0;
		int id = getResourceId(context, name, "color");

		if (id > 0)
		{
			color = context.getResources().getColor(id);
		}

		return color;
	}
	
	public static Bitmap getBitmap(final Context context, final String name, final String type) 
	{
		// Unlike the methods above, no id check is made here before decoding.
		return BitmapFactory.decodeResource(context.getResources(), getResourceId(context, name, type));
	}
}

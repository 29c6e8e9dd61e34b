package com.velnovel.android.da.common.font;

import android.content.Context;
import android.graphics.Typeface;

import com.velnovel.android.da.common.util.Logger;

import java.util.Hashtable;

/**
 * PURPOSE: Provides a common place for loading fonts for grabbing specific
 * weights/styles (from the common typefaces contained in the system font
 * families, or the icon font in the assets directory)
 */
public final class FontLoader
{
	/**
	 * Keyed by family name or asset path, so Default and Regular share one entry.
	 */
	private final static Hashtable<String, Typeface> cache = new Hashtable<> ();

	public static Typeface typefaceFor (Context context,
										FontWeight weight)
	{
		return loadTypeface (context, weight.fileName);
	}

	private static Typeface loadTypeface (Context context,
										  String fileName)
	{
		// Locked so that concurrent callers do not create the same typeface twice.
		synchronized (cache)
		{
			Typeface typeface = cache.get (fileName);
			if (typeface == null)
			{
				try
				{
					// The medium family is requested in bold style. All others use normal style.
					typeface = Typeface.create (fileName,
												fileName.equals ("sans-serif-medium") ? Typeface.BOLD : Typeface.NORMAL);

					if (fileName.equals ("fonts/icomoon.ttf"))
					{
						// The icon font comes from assets, replacing the family lookup made just
						// above.
						typeface = Typeface.createFromAsset (context.getAssets (), fileName);
					}

					// Failures are not cached, so they are retried on every call and return null.
					if (typeface != null)
					{
						cache.put (fileName, typeface);
					}
				}
				catch (Exception ex)
				{
					Logger.error ("CustomFonts", Logger.format ("Could not get typeface [%s], error returned [%s]", fileName, ex.getMessage ()));
				}
			}

			return typeface;
		}
	}
}

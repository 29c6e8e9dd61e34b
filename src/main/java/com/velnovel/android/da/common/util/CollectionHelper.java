package com.velnovel.android.da.common.util;

import java.util.Collection;

public final class CollectionHelper
{
	/**
	 * True for a null collection or one without elements.
	 */
	public static boolean isNullOrEmpty(final Collection<?> collection)
	{
		return collection == null || collection.isEmpty();
	}
}

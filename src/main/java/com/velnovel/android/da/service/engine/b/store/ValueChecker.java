package com.velnovel.android.da.service.engine.b.store;

public interface ValueChecker
{

	/**
	 * Takes an int index and answers only true or false.
	 */
	public boolean isValid(int index);

}

package com.velnovel.android.da.service.engine.b.store;

/**
 * A single refresh call with no argument and no result; StoreFacade inherits it.
 */
public interface StoreRefresher
{

	/**
	 * Instructs the Store to do a refresh 
	 */
	public void refresh();

}

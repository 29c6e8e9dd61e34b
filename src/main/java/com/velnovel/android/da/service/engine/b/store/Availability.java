/*
 * Declares a single boolean availability query; StoreFacade extends it.
 */
package com.velnovel.android.da.service.engine.b.store;

public interface Availability
{

	public boolean isAvailable();

}

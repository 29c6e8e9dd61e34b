/*
 * Declares a single boolean enabled query; StoreFacade extends it.
 */
package com.velnovel.android.da.service.engine.b.store;

public interface Enablement
{

	public boolean isEnabled();

}

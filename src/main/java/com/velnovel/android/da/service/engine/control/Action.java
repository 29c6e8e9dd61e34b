/*
 * Declares one callback method, run2, that takes no argument and returns nothing.
 */
package com.velnovel.android.da.service.engine.control;

public interface Action
{

	void run2();

}

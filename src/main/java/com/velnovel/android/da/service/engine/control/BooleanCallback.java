/*
 * Declares a single callback that receives one boolean success flag.
 */
package com.velnovel.android.da.service.engine.control;

public interface BooleanCallback
{

	public void onResult(boolean isSuccess);


}

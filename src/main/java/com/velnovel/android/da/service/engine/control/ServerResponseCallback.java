/*
 * Declares a single callback that receives a ServerResponseCodeEnum code.
 */
package com.velnovel.android.da.service.engine.control;

import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;

public interface ServerResponseCallback
{

	public void onResponseCode(ServerResponseCodeEnum code);


}

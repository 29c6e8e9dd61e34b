/*
 * Declares a single callback method that receives an Android Intent.
 */
package com.velnovel.android.da.service.engine.control;

import android.content.Intent;

public interface IntentCallback
{

	public void onIntent(Intent intent);


}

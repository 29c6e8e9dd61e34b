package com.velnovel.android.da.service.engine.b.store;

import com.velnovel.android.da.common.sdk.entities.ScreenSession;

/**
 * Both operations take the ScreenSession and report their outcome as a boolean.
 */
public interface ScreenSessionStore
{

	/**
	 * Saves a ScreenSession to the store.
	 */
	public boolean saveScreenSession(ScreenSession screenSession);

	/**
	 * Updates the stored row of the given ScreenSession by its id.
	 */
	public boolean updateScreenSession(ScreenSession screenSession);

}

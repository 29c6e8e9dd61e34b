package com.velnovel.android.da.service.engine.b.store;

import com.velnovel.android.da.common.sdk.entities.PersistentContext;

import java.util.List;

/**
 * Provides a way to save/retrieve simple keyed values in the store.
 */
public interface PersistentContextStore
{

	/**
	 * Each typed getter takes a fallback from the caller; getContext takes no fallback.
	 * getContextByKey is the setter: it stores the String under the key, creating or updating
	 * the row, and returns that context.
	 */
	public int getIntValue(String persistentContextKey, int defaultValue);

	public long getLongValue(String persistentContextKey, long defaultValue);

	public boolean getBooleanValue(String persistentContextKey, boolean defaultValue);

	public String getStringValue(String persistentContextKey, String defaultValue);


	/**
	 * Saving takes a whole PersistentContext, not a key and a value.
	 */
	public boolean savePersistentContext(PersistentContext currentSubscriberProperty);

	public PersistentContext getContext(String persistentContextKey);

	public PersistentContext getContextByKey(String persistentContextKey, String defaultValue);

	public List<PersistentContext> getAllContexts();

	public void clearContexts();

}

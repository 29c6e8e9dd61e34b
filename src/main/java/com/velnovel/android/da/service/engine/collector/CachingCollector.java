package com.velnovel.android.da.service.engine.collector;

import com.velnovel.android.da.service.engine.ThreadedComponent;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.core.control.settings.SubscriberSettings;
import com.velnovel.android.da.service.engine.core.events.EventListener;
import com.velnovel.android.da.service.engine.core.events.ListenerCollection;

public abstract class CachingCollector extends ThreadedComponent implements
		SubscriberSettings
{
	public final ListenerCollection<EventListener> entryCache = new ListenerCollection<EventListener>();

	@Override
	public void onEngineReady(Engine engine)
	{
		super.onEngineReady(engine);
	}

	@Override
	public void run2()
	{
		// The cache is cleared before super.run2() clears the engine and looper.
		entryCache.clear();
		super.run2();
	}

	public final void addEntry(EventListener dataUsageEntry)
	{
		// Entries accumulate in entryCache until run2 clears it.
		entryCache.register(dataUsageEntry);
	}
}

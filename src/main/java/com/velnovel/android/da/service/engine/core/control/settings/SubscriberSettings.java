package com.velnovel.android.da.service.engine.core.control.settings;

/**
 * A collector as handed out by Engine.getCollector. The engine starts it as an EngineAware and
 * stops it as an Action; callers cast it to the collector class they asked for.
 */
public interface SubscriberSettings
{
}

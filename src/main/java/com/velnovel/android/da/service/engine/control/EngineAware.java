package com.velnovel.android.da.service.engine.control;

/*
 * For components that wait for the Engine until it is ready
 * and then make use of the Engine
 */
public interface EngineAware
{

	/**
	 * The Engine arrives as the argument, so the component need not fetch it.
	 */
	void onEngineReady(Engine engine);

}

/*
 * Empty marker interface with no methods for event dispatcher types.
 */
package com.velnovel.android.da.service.engine.core.events;

public interface EventDispatcher {

}

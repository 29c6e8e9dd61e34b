/*
 * Empty marker interface; types such as AlertRuleListener extend it.
 */
package com.velnovel.android.da.service.engine.core.events;

public interface EventSource {
}

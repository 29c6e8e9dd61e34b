package com.velnovel.android.da.service.engine.alarm;

import com.velnovel.android.da.service.engine.core.events.EventSource;

/**
 * Representation of a listener for alert rule manipulation.
 */
public interface AlertRuleListener extends EventSource {

    /**
     * Called when alert rules have been updated.
     */
    void onRulesUpdated();
}

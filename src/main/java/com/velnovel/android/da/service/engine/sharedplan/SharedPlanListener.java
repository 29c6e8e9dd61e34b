/*
 * Declares no members, so implementing it means implementing EventSource only.
 */
package com.velnovel.android.da.service.engine.sharedplan;

import com.velnovel.android.da.service.engine.core.events.EventSource;

public interface SharedPlanListener extends EventSource {


}

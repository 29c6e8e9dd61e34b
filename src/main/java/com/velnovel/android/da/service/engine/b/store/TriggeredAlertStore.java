/*
 * Declares saving, updating, removing and listing TriggeredAlert entries, either all of them or
 * those of one AlertRule between two long timestamps; StoreFacade extends it.
 */
package com.velnovel.android.da.service.engine.b.store;

import com.velnovel.android.da.common.sdk.entities.AlertRule;
import com.velnovel.android.da.common.sdk.entities.TriggeredAlert;

import java.util.List;

public interface TriggeredAlertStore
{

	public List<TriggeredAlert> getTriggeredAlertsForRule(AlertRule triggeredByRule, long periodStartTimestamp, long periodEndTimestamp);

	public List<TriggeredAlert> getAllTriggeredAlerts();

	/**
	 * SharedPlanTriggeredAlertStore declares the same three names for SharedPlanTriggeredAlert, so
	 * StoreFacade holds them as overloads.
	 */
	public boolean updateTriggeredAlert(TriggeredAlert triggeredAlert);

	public boolean saveTriggeredAlert(TriggeredAlert triggeredAlert);

	public boolean removeTriggeredAlert(TriggeredAlert triggeredAlert);

}

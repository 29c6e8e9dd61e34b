/*
 * Declares persistence operations for AppInstallationEvent records: a single lookup keyed by a
 * long id plus an AppVersion, two time-based list queries, and add and remove calls that return a
 * boolean; StoreFacade extends it.
 */
package com.velnovel.android.da.service.engine.b.store;

import com.velnovel.android.da.common.sdk.entities.AppVersion;
import com.velnovel.android.da.service.engine.persistentStore.entities.AppInstallationEvent;

import java.util.List;

public interface AppInstallationEventStore
{

	public AppInstallationEvent getInstallationEvent(long id, AppVersion packageVersion);

	public List<AppInstallationEvent> getInstallationEvents(long eventTime);

	public List<AppInstallationEvent> getInstallationEventsInRange(long fromDate, long toDate);

	public boolean addInstallationEvent(AppInstallationEvent appInstallationEvent);

	public boolean removeInstallationEvent(AppInstallationEvent appInstallationEvent);

}

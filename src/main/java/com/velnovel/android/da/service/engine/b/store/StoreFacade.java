package com.velnovel.android.da.service.engine.b.store;

import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreHelper;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreListener;

/**
 * One object that serves every store interface. Methods with the same name from different stores
 * become overloads, so null arguments may need casts.
 */
public interface StoreFacade
        extends AlertRuleStore,
        UsageStore,
        WidgetStore,
        WifiNetworkStore,
        ZeroRatedAppRuleStore,
        ZeroRatedTimeSlotStore,
        AppStore,
        AppInstallationEventStore,
        AppVersionStore,
        AvailablePlanStore,
        AvailableRegionStore,
        StoreRefresher,
        ValueChecker,
        LocationStore,
        MobileNetworkStore,
        MobileSubscriberStore,
        PersistentContextStore,
        PhoneNumberStore,
        PlanConfigStore,
        PlanCostCalculationStore,
        ReporterCheckInStore,
        ScreenSessionStore,
        SharedPlanAlertRuleStore,
        SharedPlanPlanConfigStore,
        SharedPlanTriggeredAlertStore,
        SharedPlanGroupStore,
        Availability,
        TelephonyLogStore,
        TriggeredAlertStore,
        Enablement
{

    /**
     * Attach and detach take a PersistentStoreListener, while getPersistentStore returns the
     * PersistentStoreHelper.
     */
    public void attachPersistentStore(PersistentStoreListener db);

    public void detachPersistentStore(PersistentStoreListener db);

    public PersistentStoreHelper getPersistentStore();

    /**
     * @return true when the device runs the given API level or a later one.
     */
    public boolean isApiLevelAtLeast(int apiLevel);

    /**
     * Deletes every store item.
     */
    public boolean clearStoreItems();

    /**
     * Deletes every check-in milestone item.
     */
    public void clearMilestones();

}

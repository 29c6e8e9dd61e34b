package com.velnovel.android.da.service.engine.b.store;

import com.velnovel.android.da.service.engine.persistentStore.PersistentStore;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreClient;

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
     * Attach and detach take a PersistentStoreClient, while getPersistentStore returns a
     * PersistentStore.
     */
    public void attachPersistentStore(PersistentStoreClient db);

    public void detachPersistentStore(PersistentStoreClient db);

    public PersistentStore getPersistentStore();

}

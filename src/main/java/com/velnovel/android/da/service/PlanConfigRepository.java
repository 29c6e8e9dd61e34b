/*
 * Reads the current subscriber's plan configurations from the persistent store and selects among
 * them by plan mode. Every public method ends in loadPlanConfigs, which looks up the subscriber by
 * the host's account name and keeps only Mobile, Roaming and Wifi configs. getActivePlanConfig
 * picks a mode from the network context monitor's state and returns the first config of that mode.
 * Nothing is cached, so each call reads the store again.
 */
package com.velnovel.android.da.service;

import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.states.MonitorType;
import com.velnovel.android.da.service.engine.monitor.networkContext.NetworkContextMonitor;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreManager;

import java.util.ArrayList;
import java.util.List;

public final class PlanConfigRepository implements PlanConfigSource {

    private ServiceHost host;

    public PlanConfigRepository(ServiceHost host) {
        this.host = host;
    }

    @Override
    public final List<PlanConfig> getPlanConfigs() {
        return loadPlanConfigs();
    }

    @Override
    public final PlanConfig getActivePlanConfig() {
        // The registry entry for this monitor type is cast to NetworkContextMonitor, so whatever
        // is registered under that type must be one.
        NetworkContextMonitor nwMonitor = (NetworkContextMonitor) this.host.getMonitorRegistry().getListenerRegistry(
                MonitorType.NetworkContextMonitor);
        PlanModeTypeEnum planMode;

        // Wi-Fi wins over everything: a device on Wi-Fi that also reports roaming still gets Wifi.
        // Roaming needs both a connection and isRoaming; otherwise, including when disconnected,
        // Mobile is chosen.
        if (nwMonitor.contextState.wifiConnected) {
            planMode = PlanModeTypeEnum.Wifi;
        } else {
            if (nwMonitor.contextState.connected && nwMonitor.isRoaming()) {
                planMode = PlanModeTypeEnum.Roaming;
            } else {
                planMode = PlanModeTypeEnum.Mobile;
            }
        }

        // Get the Plan Configuration list that matches the planMode,
        // then return the first object, or null if there is none
        List<PlanConfig> configs = getPlanConfigsByMode(planMode);
        return configs.isEmpty() ? null : configs.get(0);
    }

    @Override
    public List<PlanConfig> getPlanConfigsByMode(PlanModeTypeEnum planMode) {
        List<PlanConfig> configurations = loadPlanConfigs();
        List<PlanConfig> result = new ArrayList<PlanConfig>();

        for (PlanConfig config : configurations) {
            // The loaded order is kept, so the first match here is the config that
            // getActivePlanConfig returns.
            if (config.getPlanModeType() == planMode) {
                result.add(config);
            }
        }

        return result;
    }

    private List<PlanConfig> loadPlanConfigs() {
        List<PlanConfig> planConfigs = new ArrayList<PlanConfig>();

        StoreFacade store = PersistentStoreManager.getInstance();
        MobileSubscriber subscriber = store.getSubscriberByImsi(this.host.getAccountName());

        // When no subscriber matches the account name, an empty list comes back, so callers get an
        // empty list rather than null.
        if (subscriber == null) {
            return planConfigs;
        }

        planConfigs = store.getPlanConfigs(subscriber);

        List<PlanConfig> result = new ArrayList<PlanConfig>();

        // Configs whose mode is none of the three handled cases fall to the default branch and are
        // dropped.
        for (PlanConfig planConfig : planConfigs) {
            switch (planConfig.getPlanModeType()) {
                case Mobile:
                    result.add(planConfig);
                    break;
                case Roaming:
                    result.add(planConfig);
                    break;
                case Wifi:
                    result.add(planConfig);
                    break;
                default:
                    break;
            }
        }

        return result;
    }
}

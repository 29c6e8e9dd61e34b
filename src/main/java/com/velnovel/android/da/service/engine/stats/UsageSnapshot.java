/*
 * Bundles one moment's traffic stats maps with the subscriber, network, plan, radio, Wi-Fi,
 * location and tethering state; StatsPersister.loadSnapshot fills only the public subscriber,
 * network, timestamp, timezone and roaming fields.
 */
package com.velnovel.android.da.service.engine.stats;

import com.velnovel.android.da.common.sdk.entities.Location;
import com.velnovel.android.da.common.sdk.entities.MobileNetwork;
import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.RatEnum;
import com.velnovel.android.da.common.sdk.entities.ScreenSession;
import com.velnovel.android.da.common.sdk.entities.WifiNetwork;

import java.util.Date;

/**
 * Contains a snapshot of traffic statistics and related metadata in one object
 */
public final class UsageSnapshot {
    public MobileSubscriber mobileSubscriber;
    public MobileNetwork mobileNetwork;
    /**
     * Set by loadSnapshot from a millisecond count held in the store.
     */
    public Date timestamp;
    public int timezoneOffset;

    TrafficStatsMap statsMap;
    TrafficStatsMap secondaryStatsMap;
    PlanConfig planConfig;
    public boolean roaming;
    ScreenSession screenSession;
    RatEnum ratType;
    WifiNetwork wifiNetwork;
    Location location;
    String usbTetherIface;
    String wifiTetherIface;
    boolean usbTethering;
    boolean wifiTethering;
}

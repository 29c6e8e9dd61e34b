package com.velnovel.android.da.service.engine.monitor.networkContext;

import com.velnovel.android.da.common.sdk.entities.RatEnum;

/**
 * The SIM, mobile, Wi-Fi and tethering state last read by NetworkContextMonitor. The monitor
 * locks on this object while it updates it.
 */
public class NetworkContextState
{
    // SIM
    public boolean simPresent;
    public String subscriberId;
    public String line1Number;
    public String simMcc;
    public String simMnc;
    public String simOperatorName;
    public String simCountryIso;

    // Mobile network
    public RatEnum rat;
    public String operatorName;
    /** Connected over a mobile network. */
    public boolean connected;
    /** Null until roaming has been determined. */
    public Boolean roaming;
    public String networkMcc;
    public String networkMnc;
    public String countryIso;

    // Wi-Fi
    public String bssid;
    public String ssid;
    public boolean wifiHotspot;
    public boolean wifiConnected;

    // Tethering
    public boolean usbTethered;
    public String usbInterface;
    public boolean wifiTethered;
    public String wifiInterface;

    @Override
    public String toString()
    {
        return "NetworkContextState{simPresent=" + simPresent
                + ", simMcc=" + simMcc
                + ", simMnc=" + simMnc
                + ", simOperatorName=" + simOperatorName
                + ", simCountryIso=" + simCountryIso
                + ", rat=" + rat
                + ", operatorName=" + operatorName
                + ", connected=" + connected
                + ", roaming=" + roaming
                + ", networkMcc=" + networkMcc
                + ", networkMnc=" + networkMnc
                + ", countryIso=" + countryIso
                + ", ssid=" + ssid
                + ", wifiConnected=" + wifiConnected
                + ", usbTethered=" + usbTethered
                + ", usbInterface=" + usbInterface
                + ", wifiTethered=" + wifiTethered
                + ", wifiInterface=" + wifiInterface
                + "}";
    }
}

package com.velnovel.android.da.service.engine.monitor.networkContext;

import android.net.ConnectivityManager;

/**
 * Kind of network interface a traffic counter belongs to.
 */
public enum InterfaceType
{
    Unknown,
    Mobile,
    Wifi,
    WifiLink,
    Vpn,
    LoopBack;

    /**
     * Maps a ConnectivityManager network type; mobile sub-types and WiMAX count as Mobile.
     */
    public static InterfaceType fromType(int networkType)
    {
        switch (networkType)
        {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
            case ConnectivityManager.TYPE_WIMAX:
                return Mobile;
            case ConnectivityManager.TYPE_WIFI:
                return Wifi;
            case ConnectivityManager.TYPE_VPN:
                return Vpn;
            default:
                return Unknown;
        }
    }

    /**
     * Guesses the type from an interface name ("wlan0" gives Wifi, "rmnet0" gives Mobile).
     * Names that give no hint are Unknown.
     */
    public static InterfaceType fromName(String name)
    {
        return fromNameOrDefault(name, Unknown);
    }

    /**
     * Guesses the type from an interface name, or returns defaultType if the name is null or gives
     * no hint.
     */
    public static InterfaceType fromNameOrDefault(String name, InterfaceType defaultType)
    {
        if (name != null)
        {
            String lower = name.toLowerCase(java.util.Locale.US);
            for (String[] prefix : NAME_PREFIXES)
            {
                if (lower.startsWith(prefix[0]))
                {
                    return valueOf(prefix[1]);
                }
            }
        }
        return defaultType;
    }

    /**
     * Interface name prefixes and the type they stand for; the first match wins.
     */
    private static final String[][] NAME_PREFIXES = {
            {"lo", "LoopBack"},
            {"p2p", "WifiLink"},
            {"wlan", "Wifi"},
            {"tiwlan", "Wifi"},
            {"athwlan", "Wifi"},
            {"tun", "Vpn"},
            {"ipsec", "Vpn"},
            {"rmnet", "Mobile"},
            {"v4-rmnet", "Mobile"},
            {"ccmni", "Mobile"},
            {"pdp", "Mobile"},
            {"wwan", "Mobile"},
            {"cdma_rmnet", "Mobile"},
            {"svnet", "Mobile"},
            {"seth_w", "Mobile"},
            {"qmi", "Mobile"},
            {"ppp", "Mobile"},
    };
}

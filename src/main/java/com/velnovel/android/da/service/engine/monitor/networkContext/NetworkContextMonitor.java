/*
 * Tracks the device's SIM, mobile network, Wi-Fi and tethering context and tells registered
 * NetworkContextListener objects when it changes. onEngineReady fetches the system services,
 * detects an active Wi-Fi hotspot, runs the SIM, mobile and Wi-Fi updates once and creates a
 * NetworkContextReceiver. After that, broadcast intents and messages 1, 2 and 1001 drive the same
 * updates through processMessage2 and processReceiverIntent. The three update methods synchronize
 * on contextState, write its fields, and find, create or save MobileNetwork, WifiNetwork and
 * MobileSubscriber records through the StoreFacade. Getters such as isRoaming, getCountryIso,
 * getMcc and getMnc read contextState first and fall back to values stored under "last_known_*"
 * keys.
 */
package com.velnovel.android.da.service.engine.monitor.networkContext;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velnovel.android.da.common.sdk.entities.CheckInReasonEnum;
import com.velnovel.android.da.common.sdk.entities.MobileNetwork;
import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.sdk.entities.RatEnum;
import com.velnovel.android.da.common.sdk.entities.WifiNetwork;
import com.velnovel.android.da.common.sdk.enums.IntentTypeEnum;
import com.velnovel.android.da.common.util.AppUtil;
import com.velnovel.android.da.common.util.Invoker;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.NumberParser;
import com.velnovel.android.da.common.util.StringUtils;
import com.velnovel.android.da.service.engine.endpoints.ServerEndpoints;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.core.events.EventDispatcher;
import com.velnovel.android.da.service.engine.http.ServiceHttpClient;
import com.velnovel.android.da.service.engine.monitor.BaseMonitor;
import com.velnovel.android.da.service.engine.stats.DataUsageCollector;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One instance is shared through getInstance. Its public fields hold the cached context, and the
 * update methods replace them.
 */
public class NetworkContextMonitor extends BaseMonitor {

    private static final String probeUrl = ServerEndpoints.scheme + "://" + ServerEndpoints.host;

    private TelephonyManager telephonyManager;
    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;
    private NetworkContextReceiver receiver;
    private String[] tetherableUsbRegexs;
    private String[] tetherableWifiRegexs;
    private final String propertyGetter;
    private final String propertiesClass;

    // Cached context
    public NetworkContextState contextState;
    /**
     * subscriber, wifiNetwork, mobileNetwork and homeNetwork hold the last records chosen by the
     * update methods. Each update compares a freshly looked-up record with the cached one using
     * equals to decide whether to report a change.
     */
    public MobileSubscriber subscriber;
    public WifiNetwork wifiNetwork;
    public MobileNetwork mobileNetwork;
    public MobileNetwork homeNetwork;
    /**
     * Rebuilt as a new map, keyed by interface name, on every populateInterfaceTypes call;
     * vpnActive is set by the same call.
     */
    public Map<String, InterfaceType> interfaceTypes;
    public boolean vpnActive;

    private static NetworkContextMonitor _instance;

    private NetworkContextMonitor() {
        propertyGetter = "get";
        propertiesClass = "android.os.SystemProperties";
    }

    /**
     * Creates the instance lazily. The second null check under the class lock stops two threads
     * that both saw null from each creating one.
     */
    public static NetworkContextMonitor getInstance() {
        if (_instance == null) {
            synchronized (NetworkContextMonitor.class) {
                if (_instance == null) {
                    _instance = new NetworkContextMonitor();
                }
            }
        }
        return _instance;
    }

    /**
     * Order matters here. The services must be fetched before getTetherableRegexs uses
     * connectivityManager, and contextState must exist before the update methods, which
     * synchronize on it. updateSimState runs before updateMobileState because the roaming check
     * reads simMcc, simCountryIso and subscriberId, which the SIM update writes. The receiver is
     * created last, after the first state is in place.
     */
    @Override
    public final void onEngineReady(Engine engine) {
        super.onEngineReady(engine);

        telephonyManager = (TelephonyManager) engine.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        connectivityManager = (ConnectivityManager) engine.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) engine.getContext().getSystemService(Context.WIFI_SERVICE);

        // Starting from a fresh state and null records means the first comparisons in the update
        // methods are made against null.
        contextState = new NetworkContextState();
        subscriber = null;
        wifiNetwork = null;
        mobileNetwork = null;
        homeNetwork = null;

        tetherableUsbRegexs = getTetherableRegexs("getTetherableUsbRegexs");
        tetherableWifiRegexs = getTetherableRegexs("getTetherableWifiRegexs");

        // The hotspot check calls WifiManager's isWifiApEnabled by reflection. Any reflection
        // failure is logged and leaves isWifiApEnabled false, so no Wi-Fi tethering is recorded at
        // start.
        boolean isWifiApEnabled = false;
        try {
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            Object res = method.invoke(wifiManager);
            isWifiApEnabled = (res != null) ? (Boolean) res : false;
        } catch (NoSuchMethodException ex) {
            Logger.error("NetworkContextMonitor", "isWifiApEnabled NoSuchMethodException: " + ex.getMessage());
        } catch (IllegalArgumentException ex) {
            Logger.error("NetworkContextMonitor", "isWifiApEnabled IllegalArgumentException: " + ex.getMessage());
        } catch (IllegalAccessException ex) {
            Logger.error("NetworkContextMonitor", "isWifiApEnabled IllegalAccessException: " + ex.getMessage());
        } catch (InvocationTargetException ex) {
            Logger.error("NetworkContextMonitor", "isWifiApEnabled InvocationTargetException: " + ex.getMessage());
        }

        // if it's enabled determine what interface is being used
        if (isWifiApEnabled) {
            String interfaceName = null;
            // Takes the first interface name, in the order DataUsageCollector returns them, that
            // matches any tetherable Wi-Fi pattern. With an empty pattern array nothing matches
            // and interfaceName stays null.
            for (String iface : DataUsageCollector.getInterfaceNames(getEngine().getContext())) {
                boolean found = false;
                for (String regex : this.tetherableWifiRegexs) {
                    if (iface.matches(regex)) {
                        found = true;
                        break;
                    }
                }

                if (found) {
                    interfaceName = iface;
                    break;
                }
            }

            // Only a matching interface marks Wi-Fi as tethered; an enabled hotspot with no
            // matching interface leaves wifiTethered at its default.
            if (interfaceName != null) {
                this.contextState.wifiTethered = true;
                this.contextState.wifiInterface = interfaceName;
            }
        }

        updateSimState();
        updateMobileState();
        updateWifiState();

        updateReceiver(true);
    }

    /**
     * stopAndWait is called before the managers and contextState are set to null, because the
     * update methods dereference them. updateReceiver(false) then unregisters the receiver without
     * creating a new one.
     */
    @Override
    public final void run2() {
        stopAndWait();

        this.wifiNetwork = null;
        this.subscriber = null;
        this.mobileNetwork = null;
        this.homeNetwork = null;
        this.contextState = null;
        this.wifiManager = null;
        this.connectivityManager = null;
        this.telephonyManager = null;

        updateReceiver(false);

        super.run2();
    }

    /**
     * Any current receiver is unregistered and dropped before a new one is optionally created, so
     * calling this twice with true still leaves a single receiver. An IllegalArgumentException,
     * which Context.unregisterReceiver throws for a receiver that is not registered, is logged,
     * and the reference is still cleared.
     */
    private void updateReceiver(boolean autoStart) {
        if (receiver != null) {
            try {
                receiver.engine.getContext().unregisterReceiver(receiver);
            } catch (IllegalArgumentException ex) {
                Logger.error("NetworkContextReceiver",
                        "Caught an IllegalArgumentException while unregistering receiver. Ex: " + ex.getMessage());
            }
            receiver = null;
        }

        if (autoStart) {
            receiver = new NetworkContextReceiver(getEngine());
        }
    }

    /**
     * super.processMessage2 runs first; codes other than 1, 2 and 1001 are ignored here.
     */
    @Override
    protected final void processMessage2(Message msg) {
        super.processMessage2(msg);

        // Message 1 notifies listeners only on a change. 1001 hands a pending receiver intent to
        // processReceiverIntent. 2 refreshes the SIM only and notifies no one.
        switch (msg.what) {
            case 1:
                updateNetworkState(true);
                break;
            case 2:
                updateSimState();
                break;
            case 1001:
                // a receiver intent is pending
                processReceiverIntent(pollReceiverIntent());
                break;
        }
    }

    /**
     * Connectivity and RAT changes run updateNetworkState(false), so listeners get
     * onContextChanged even when nothing differs. A tether broadcast only rewrites the tethering
     * fields. A SIM change refreshes the SIM without onContextChanged, though a new or changed
     * subscriber can still reach listeners as onSimChanged through notifySimCheckIn.
     */
    @Override
    public final void processReceiverIntent(Intent intent) {
        new StringBuilder("processReceiverIntent. intent: ").append(intent);

        IntentTypeEnum intentType = IntentTypeEnum.fromAction(intent.getAction());
        switch (intentType) {
            case ConnectivityChanged:
            case RatStateChanged:
                connectivityManager.getActiveNetworkInfo();
                updateNetworkState(false);
                break;
            case TetherStateChanged:
                processTetherIntent(intent);
                break;
            case SimStateChanged:
                updateSimState();
                new StringBuilder("Current ActiveNetworkContextState - ").append(contextState);
                break;
            default:
                Logger.warn("NetworkContextMonitor", Logger.format("Unexpected intent type: %s", intentType.name()));
                break;
        }
    }

    /**
     * Returns an empty string when telephonyManager is not set, as after run2, or when getDeviceId
     * throws SecurityException for lack of permission. Otherwise it returns whatever getDeviceId
     * gives.
     */
    public final String getImei() {
        String imei = "";
        if (telephonyManager != null) {
            try {
                imei = telephonyManager.getDeviceId();
            } catch (SecurityException ex) {
                Logger.error("NetworkContextMonitor", "Caught an exception while getting IMEI. ex: " + ex.getMessage());
            }
        }

        return imei;
    }

    /**
     * Returns null when reading the Wi-Fi connection info throws SecurityException.
     */
    public final String getMacAddress2() {
        String macAddress = null;
        try {
            WifiInfo info = wifiManager.getConnectionInfo();
            macAddress = info.getMacAddress();
        } catch (SecurityException ex) {
            Logger.errorWithException("NetworkContextMonitor", "Can't access wifi state: " + ex.getMessage(), ex);
        }

        return macAddress;
    }

    /**
     * Returns null when reading the line number throws SecurityException.
     */
    public final String getPhoneNumber() {
        String phoneNumber = null;
        try {
            phoneNumber = telephonyManager.getLine1Number();
        } catch (SecurityException ex) {
            Logger.errorWithException("NetworkContextMonitor", "Can't access phone state: " + ex.getMessage(), ex);
        }
        return phoneNumber;
    }

    /**
     * A CDMA phone type changes how updateSimState finds the SIM operator and how
     * updateMobileState decides roaming.
     */
    private boolean isCdma() {
        return telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA;
    }

    /**
     * Picks the path by API level: from Lollipop every network is enumerated, and below it three
     * fixed types are queried by reflection. Any exception is logged and leaves the map with
     * whatever was added before it.
     */
    public final void populateInterfaceTypes() {
        interfaceTypes = new HashMap<>();

        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                appendLollipopInterfaceTypes(interfaceTypes);
            } else {
                appendPreLollipopInterfaceTypes(interfaceTypes);
            }

        } catch (Exception e) {
            Logger.error("NetworkContextMonitor", Logger.format("Problem populating network interface map [%s]", e.getMessage()));
        }
    }

    // region Interface Types
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void appendLollipopInterfaceTypes(Map<String, InterfaceType> map) {
        // Only networks with both link properties and network info are used, and Unknown types
        // stay out of the map. vpnActive becomes true when any network has TYPE_VPN, whatever its
        // state, and false otherwise.
        Logger.format("--> appendLollipopNetworkInterfaceTypes(%d)", map.size());

        // Lollipop
        Network[] allNetworks = connectivityManager.getAllNetworks();
        boolean foundVpn = false;
        for (Network net : allNetworks) {
            LinkProperties linkProperties = connectivityManager.getLinkProperties(net);
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(net);
            if (linkProperties == null || networkInfo == null) {
                continue;
            }
            InterfaceType interfaceType = InterfaceType.fromType(networkInfo.getType());

            if (interfaceType != InterfaceType.Unknown) {
                map.put(linkProperties.getInterfaceName(), interfaceType);
            }

            if (networkInfo.getType() == ConnectivityManager.TYPE_VPN) {
                new StringBuilder("VPN interface found: ").append(linkProperties.getInterfaceName()).append(". STATE: ")
                        .append(networkInfo.getState());
                foundVpn = true; // VPN connection has been found
            }
        }

        vpnActive = foundVpn;

        Logger.format("<-- appendLollipopNetworkInterfaceTypes(%d)", map.size());
    }

    /**
     * Queries mobile, Wi-Fi and VPN in that order, skipping a type whose interface name is empty
     * or unavailable. Names starting with "p2p" are kept out of the map, but a VPN type with any
     * non-empty name still sets vpnActive.
     */
    private void appendPreLollipopInterfaceTypes(Map<String, InterfaceType> map) {
        int[] networkTypes = {
                ConnectivityManager.TYPE_MOBILE,
                ConnectivityManager.TYPE_WIFI,
                ConnectivityManager.TYPE_VPN
        };
        Logger.format("--> appendPreLollipopNetworkInterfaceTypes(%d)", map.size());

        boolean foundVpn = false;
        for (int netType : networkTypes) {
            LinkProperties linkProperties = getLinkProperties(netType);
            String ifaceName = getInterfaceName(linkProperties);
            if (!TextUtils.isEmpty(ifaceName)) {
                if (!ifaceName.startsWith("p2p")) {
                    map.put(ifaceName, InterfaceType.fromType(netType));
                }

                if (netType == ConnectivityManager.TYPE_VPN) {
                    foundVpn = true; // VPN connection has been found
                }
            }
        }

        vpnActive = foundVpn;

        Logger.format("<-- appendPreLollipopNetworkInterfaceTypes(%d)", map.size());
    }
    //endregion

    // region Network State Monitoring
    private void updateNetworkState(boolean onlyIfChanged) {
        // Determine if any relevant information has changed.
        if (updateSimState() | updateMobileState() | updateWifiState() || !onlyIfChanged) {
            // Reached when any of the three updates reported a change, or when onlyIfChanged is
            // false. The single | in the condition makes all three updates run every time, so each
            // refreshes contextState even after an earlier one already reported a change.
            synchronized (listeners) {
                if (listeners.size() > 0) {
                    for (EventDispatcher listener : listeners) {
                        ((NetworkContextListener) listener).onContextChanged();
                    }
                }
            }
        }

        // Whether or not listeners were notified, the engine is given the country that
        // getCountryForMcc finds for getMcc, which may be the stored default.
        Engine engine = getEngine();
        PagerState.getCountryForMcc(contextState.simMcc);
        engine.log(PagerState.getCountryForMcc(getMcc()));

        new StringBuilder("Current ActiveNetworkContextState - ").append(contextState);
    }

    /**
     * The broadcast's "activeArray" list names the interfaces that are tethered now. A missing
     * list is treated as empty, so every tether flag is cleared.
     */
    private void processTetherIntent(Intent intent) {
        ArrayList<String> active = intent.getStringArrayListExtra("activeArray");
        if (active == null) {
            active = new ArrayList<>();
        }

        new StringBuilder("activeArray: ").append(active);

        // USB and then Wi-Fi are scanned separately, each taking the first active interface that
        // matches any pattern of its kind. Example: with active ["rndis0", "wlan0"] and a USB
        // pattern matching "rndis0", usbInterface is "rndis0", and the Wi-Fi scan starts again
        // from the first entry.
        String usbInterface = null;
        boolean usbTethered = false;
        for (String ifname : active) {
            for (String regex : tetherableUsbRegexs) {
                if (ifname.matches(regex)) {
                    usbTethered = true;
                    usbInterface = ifname;
                    break;
                }
            }

            if (usbTethered) {
                break;
            }
        }

        String wifiInterface = null;
        boolean wifiTethered = false;
        for (String ifname : active) {
            for (String regex : tetherableWifiRegexs) {
                if (ifname.matches(regex)) {
                    wifiTethered = true;
                    wifiInterface = ifname;
                    break;
                }
            }

            if (wifiTethered) {
                break;
            }
        }

        // TETHERING
        contextState.usbTethered = usbTethered;
        contextState.usbInterface = usbInterface;
        contextState.wifiTethered = wifiTethered;
        contextState.wifiInterface = wifiInterface;

        notifyListeners();
    }

    /**
     * Calls the named no-argument ConnectivityManager method by reflection and casts its result to
     * String[]. Any lookup or invocation failure is logged and yields an empty array, so the
     * pattern loops in onEngineReady and processTetherIntent match nothing.
     */
    private String[] getTetherableRegexs(String getTetherableRegexsString) {
        Method getTetherableRegexs = null;
        String[] regexs = new String[0];

        try {
            getTetherableRegexs = connectivityManager.getClass().getMethod(getTetherableRegexsString);
        } catch (NoSuchMethodException ex) {
            Logger.error("NetworkContextMonitor", getTetherableRegexsString + " NoSuchMethodException: " + ex.getMessage());
        }

        if (getTetherableRegexs != null) {
            try {
                regexs = (String[]) getTetherableRegexs.invoke(connectivityManager);
            } catch (IllegalArgumentException ex) {
                Logger.error("NetworkContextMonitor", getTetherableRegexsString + " IllegalArgumentException: " + ex.getMessage());
            } catch (IllegalAccessException ex) {
                Logger.error("NetworkContextMonitor", getTetherableRegexsString + " IllegalAccessException: " + ex.getMessage());
            } catch (InvocationTargetException ex) {
                Logger.error("NetworkContextMonitor", getTetherableRegexsString + " InvocationTargetException: " + ex.getMessage());
            } catch (Exception e) {
                Logger.error("NetworkContextMonitor", getTetherableRegexsString + " Exception: " + e.getMessage());
            }
        }

        return regexs;
    }

    /**
     * Returns true when the mobile record, radio technology, mobile-connection state or roaming
     * state changed. It reads the telephony and connectivity services, decides roaming and writes
     * rat, operatorName and connected. It also writes roaming, network MCC, MNC and country when
     * they differ from the current values, then picks the MobileNetwork for the current MCC and
     * MNC.
     */
    private boolean updateMobileState() {
        boolean result = false;

        synchronized (contextState) {
            RatEnum rat = RatEnum.fromTelephonyManagerType(telephonyManager.getNetworkType());
            String operatorName = telephonyManager.getNetworkOperatorName();
            String networkCountryISO = telephonyManager.getNetworkCountryIso();

            // Roaming starts from the current value, taken from contextState or the stored last
            // state, and keeps it when none of the rules below can decide.
            boolean roaming = isRoaming();
            boolean connected = false;

            boolean ratChanged = (rat != contextState.rat);
            boolean connectionStateChanged;
            boolean roamingStateChanged;

            // SIM MCC and MNC joined, checked below with isValidOperator; a null field joins as
            // the text "null".
            String simData = contextState.simMcc + contextState.simMnc;
            String operator = telephonyManager.getNetworkOperator().trim();

            // The defaults are the last known network values from getMcc and getMnc, so an
            // operator string that cannot be parsed leaves them as they were.
            String networkMcc = getMcc();
            String networkMnc = getMnc();

            //parse network operator numeric for mcc and mnc
            if (!TextUtils.isEmpty(operator) && TextUtils.isDigitsOnly(operator)) {
                // Only all-digit operator strings of 4 to 6 characters are split: the first three
                // digits are the MCC and the rest the MNC. For example, "310260" gives MCC "310"
                // and MNC "260".
                int length = operator.length();
                if ((length > 3) && (length < 7)) {
                    networkMcc = operator.substring(0, 3);
                    networkMnc = operator.substring(3, length);
                }
            }

            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

            // validNetworkMcc requires the parsed network MCC to be above zero.
            int mcc = NumberParser.toInt(networkMcc);
            boolean validNetworkMcc = (mcc > 0);

            // Connected here means the active network is a mobile or WiMAX type; updateWifiState
            // tracks Wi-Fi separately. Without an active network, connected stays false.
            if (activeNetworkInfo != null) {
                switch (activeNetworkInfo.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_MOBILE_DUN:
                    case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    case ConnectivityManager.TYPE_MOBILE_MMS:
                    case ConnectivityManager.TYPE_MOBILE_SUPL:
                    case ConnectivityManager.TYPE_WIMAX:
                        connected = true;
                        break;
                }
                Logger.format("isMobileRoaming = %s, isMobileConnected = %s",
                        String.valueOf(roaming), String.valueOf(connected));
                Logger.format("activeNetworkInfo.getType() = %s, activeNetworkInfo = %s",
                        activeNetworkInfo.getTypeName(), activeNetworkInfo.toString());
            }

            // 1. If the active network reports roaming, trust it
            if (activeNetworkInfo != null && activeNetworkInfo.isRoaming()) {
                roaming = true;
            } else if (isCdma() && !isValidOperator(simData)) {
                //2. For cdma devices we return activeNetworkInfo.isRoaming()
                roaming = activeNetworkInfo != null && activeNetworkInfo.isRoaming();
            } else {
                // Neither earlier rule applied. The network country falls back to the last known
                // country and then to the country of the network MCC before the comparison.
                if (TextUtils.isEmpty(networkCountryISO)) networkCountryISO = getCountryIso();
                if (TextUtils.isEmpty(networkCountryISO) && validNetworkMcc)
                    networkCountryISO = PagerState.getCountryForMcc(NumberParser.toInt(networkMcc));

                //3. Check if networkCountryIso is available
                if (!TextUtils.isEmpty(networkCountryISO)) {
                    // Roaming when the network country differs from the SIM country, ignoring
                    // case. For example, network "fr" and SIM "de" give true, and a null
                    // simCountryIso also gives true.
                    roaming = !networkCountryISO.equalsIgnoreCase(contextState.simCountryIso);
                }
                //4. Otherwise compare the network mcc with the sim mcc
                else if (validNetworkMcc) {
                    // Reached only when no country is known: the network and SIM MCCs are compared
                    // as numbers.
                    roaming = NumberParser.toInt(networkMcc) != NumberParser.toInt(contextState.simMcc);
                }
            }

            // Both change flags compare against the values from before this update, since
            // contextState is only written on the next lines.
            connectionStateChanged = contextState.connected != connected;
            roamingStateChanged = isRoaming() != roaming;

            contextState.rat = rat;
            contextState.operatorName = operatorName;
            contextState.connected = connected;

            // Update saved context values
            if (isRoaming() != roaming) {
                // Each changed value also goes to the store's getContextByKey under a
                // "last_known_*" key. isRoaming, getMcc, getMnc and getCountryIso read those keys
                // when contextState has no value.
                contextState.roaming = roaming;
                getEngine().getEngine().getContextByKey("last_known_roaming_state", String.valueOf(roaming));
            }
            // The comparison is against getMcc, so a network MCC equal to the stored value is not
            // copied into contextState; getMcc still returns it through the fallback.
            if (!TextUtils.equals(networkMcc, getMcc())) {
                contextState.networkMcc = networkMcc;
                getEngine().getEngine().getContextByKey("last_known_network_mcc", networkMcc);
            }
            if (!TextUtils.equals(networkMnc, getMnc())) {
                contextState.networkMnc = networkMnc;
                getEngine().getEngine().getContextByKey("last_known_network_mnc", networkMnc);
            }
            if (!TextUtils.equals(networkCountryISO, getCountryIso())) {
                contextState.countryIso = networkCountryISO;
                getEngine().getEngine().getContextByKey("last_known_network_country_iso", networkCountryISO);
            }

            Logger.format("ratChanged: %s, connectionStateChanged: %s, roamingStateChanged: %s",
                    String.valueOf(ratChanged),
                    String.valueOf(connectionStateChanged),
                    String.valueOf(roamingStateChanged));

            // A mobile record is chosen only when a subscriber id is known and the current MCC is
            // a positive number. A non-numeric MNC is used as "-1".
            MobileNetwork m_network = null;

            String mobileMcc = getMcc();
            String mobileMnc = getMnc();
            String mobileCountryIso = getCountryIso();

            if (contextState.subscriberId != null && StringUtils.isNumeric(mobileMcc) && Integer.valueOf(mobileMcc) > 0) {
                m_network = getOrCreateMobileNetwork(mobileMcc, StringUtils.isNumeric(mobileMnc) ? mobileMnc : "-1", mobileCountryIso);
            }

            // Determine if any relevant information has changed.
            result = ((m_network != null) && !m_network.equals(mobileNetwork)) || ratChanged || connectionStateChanged || roamingStateChanged;

            // The cached mobileNetwork is only replaced, never cleared, so it keeps the last
            // record while no subscriber id or MCC is available.
            if (m_network != null && !m_network.equals(mobileNetwork)) {
                mobileNetwork = m_network;
            }
        }
        return result;
    }

    /**
     * Returns true when the Wi-Fi record differs from the cached one, including when Wi-Fi goes
     * from some BSSID to none. It writes bssid, ssid and the connection flag into contextState and
     * resets wifiHotspot to false. It then finds or creates the WifiNetwork for the BSSID and SSID
     * and decides whether it is public.
     */
    private boolean updateWifiState() {
        boolean result = false;

        synchronized (contextState) {
            String bssid = null;
            String ssid = null;
            boolean connected = false;
            WifiInfo info;

            // A SecurityException is treated like having no connection info: BSSID and SSID stay
            // null and Wi-Fi counts as disconnected.
            try {
                info = wifiManager.getConnectionInfo();
            } catch (SecurityException ex) {
                info = null;
                Logger.errorWithException("NetworkContextMonitor", "Can't access wifi state: " + ex.getMessage(), ex);
            }

            if (info != null) {
                bssid = info.getBSSID();
                ssid = info.getSSID();
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                connected = networkInfo != null ? networkInfo.isConnected() : false;
            }

            contextState.bssid = bssid;
            contextState.ssid = ssid;
            contextState.wifiHotspot = false;
            contextState.wifiConnected = connected;

            final StoreFacade store = getEngine().getEngine();
            final String cBssid = contextState.bssid;
            final String cSsid = contextState.ssid;
            final boolean cConnected = contextState.wifiConnected;
            boolean resp = true;
            WifiNetwork network = null;

            // With no BSSID there is no record. The result is true only if a record was cached,
            // that is when Wi-Fi was just lost, and wifiNetwork becomes null below.
            if (TextUtils.isEmpty(cBssid)) {
                resp = wifiNetwork != null;
            } else {
                // A null SSID is looked up and stored as an empty string. Records are keyed by
                // BSSID and SSID, and an unknown pair gets a new, unsaved record.
                final String safeSsid = (cSsid != null) ? cSsid : "";
                network = store.findNetwork(cBssid, safeSsid);

                if (network == null) {
                    network = new WifiNetwork();
                    network.setBssid(cBssid);
                    network.setSsid(safeSsid);
                }

                // A record already marked public is kept as it is and not saved again; the checks
                // below run only for non-public records.
                if (!network.getIsPublic()) {
                    // When connected, a stored public network with the same SSID makes this record
                    // public too, with no server probe. A disconnected record is simply saved.
                    if (cConnected) {
                        WifiNetwork existing = store.getNetworkByName(network.getSsid() != null ? network.getSsid() : "");
                        if (existing != null && existing.getIsPublic()) {
                            network.setIsPublic(true);
                            saveWifiNetwork(store, network);
                        } else {
                            // The record is saved as non-public first, so it exists in the store
                            // before the asynchronous probe saves it again with the result.
                            network.setIsPublic(false);
                            saveWifiNetwork(store, network);

                            // Probe the server to find out whether the network is public
                            final WifiNetwork probedNetwork = network;
                            // The request to ServerEndpoints.getBaseUrl returns at once. Its
                            // callbacks run after this method has finished and change
                            // probedNetwork, the same object assigned to wifiNetwork below, so the
                            // cached record's public flag changes later without a change report.
                            ServiceHttpClient.getRequest(
                                    getContext(),
                                    ServerEndpoints.getBaseUrl(getContext()),
                                    new AsyncHttpResponseHandler() {
                                        // A missing or empty body, or any body other than exactly
                                        // ServerEndpoints.apiKeyHash, gives true. Only a body
                                        // equal to the hash gives false, and an encoding error
                                        // also leaves false.
                                        private boolean isPublicResponse(byte[] responseBody) {
                                            boolean responseResult = false;

                                            try {
                                                String responseString = null;

                                                if (responseBody != null) {
                                                    responseString = new String(responseBody, "UTF-8");
                                                }

                                                if (responseString == null || responseString.isEmpty() || !responseString.equals(ServerEndpoints.apiKeyHash)) {
                                                    responseResult = true;
                                                }
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }

                                            return responseResult;
                                        }

                                        @Override
                                        public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                            probedNetwork.setIsPublic(isPublicResponse(responseBody));

                                            saveWifiNetwork(store, probedNetwork);

                                            new StringBuilder("onSuccess. headers: ").append(headers);
                                            new StringBuilder("onSuccess. responseString: ").append(responseBody);
                                        }

                                        @Override
                                        public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                            // Redirect statuses 300 to 399 are judged by their
                                            // body, as on success. Any other failure marks the
                                            // network non-public.
                                            if (statusCode >= 300 && statusCode < 400) {
                                                probedNetwork.setIsPublic(isPublicResponse(responseBody));

                                                saveWifiNetwork(store, probedNetwork);
                                            } else {
                                                probedNetwork.setIsPublic(false);
                                                saveWifiNetwork(store, probedNetwork);
                                            }
                                            new StringBuilder("onFailure. headers: ").append(headers);
                                            new StringBuilder("onFailure. responseString: ").append(responseBody);
                                        }
                                    });
                        }
                    } else {
                        saveWifiNetwork(store, network);
                    }
                }

                // Return true when the network changes
                resp = !network.equals(wifiNetwork);
            }

            // Assigned on every call, so wifiNetwork always holds this call's object, or null when
            // there is no BSSID.
            wifiNetwork = network;
            result = resp;
        }

        return result;
    }

    /**
     * Returns true when the home network or the subscriber record changed. The SIM is read only
     * when it is ready and its operator numeric is usable; then the sim* fields are written and
     * the home MobileNetwork is resolved. The SIM's hashed IMSI is matched to a stored
     * MobileSubscriber, and a new or changed SIM triggers a check-in.
     */
    private boolean updateSimState() {
        boolean result = false;

        synchronized (contextState) {
            String data = null, mcc = null, mnc = null, countryIso = null, operatorName = null, subscriberId = null, phoneNumber = null;
            boolean simPresent = false;

            if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                data = telephonyManager.getSimOperator();
                // On CDMA phones the SIM operator may not map to a known country. In that case the
                // home operator numeric is read from the system property through Invoker's
                // reflective static call.
                if ((!isValidOperator(data) && isCdma())) {
                    //we are dealing with cdma based network, we try retrieving the home network operator
                    //to use it when determining whether the network is roaming
                    data = (String) Invoker.invokeStatic("get", "android.os.SystemProperties", new Class[]{String.class},
                            "ro.cdma.home.operator.numeric");
                }

                // At least five characters are needed: three for the MCC and the rest for the MNC,
                // so "20810" gives MCC "208" and MNC "10". Shorter or empty data leaves simPresent
                // false.
                if (!TextUtils.isEmpty(data) && data.length() >= 5) {
                    mcc = data.substring(0, 3);
                    mnc = data.substring(3, data.length());

                    operatorName = telephonyManager.getSimOperatorName();
                    // CDMA SIMs take their country from the MCC lookup rather than from
                    // getSimCountryIso.
                    countryIso = isCdma() ? PagerState.getCountryForMcc(mcc) : telephonyManager.getSimCountryIso();
                    try {
                        subscriberId = telephonyManager.getSubscriberId();
                    } catch (SecurityException ex) {
                        subscriberId = null;
                        Logger.warn("NetworkContextMonitor", "No permission. ex: " + ex.getMessage());
                    }
                    // An empty or unreadable subscriber id is replaced by
                    // AppUtil.buildVersionSortKey of MCC and MNC, so the subscriber id is set from
                    // those two values.
                    if ((subscriberId == null || subscriberId.isEmpty())) {
                        subscriberId = AppUtil.buildVersionSortKey(mcc, mnc);
                    }

                    try {
                        phoneNumber = telephonyManager.getLine1Number();
                    } catch (SecurityException ex) {
                        // Denied access to the number gives an empty string, not null, so it is
                        // still hashed below.
                        phoneNumber = "";
                        Logger.warn("NetworkContextMonitor", "No permission. ex: " + ex.getMessage());
                    }

                    simPresent = true;
                }
            }

            // When no usable SIM is read, only simPresent changes. subscriberId, line1Number and
            // the other sim* fields keep the last present SIM's values and are still used below.
            contextState.simPresent = simPresent;

            if (simPresent) {
                contextState.subscriberId = subscriberId;
                contextState.line1Number = phoneNumber;
                contextState.simMcc = mcc;
                contextState.simMnc = mnc;
                contextState.simOperatorName = operatorName;
                contextState.simCountryIso = countryIso;
                contextState.simPresent = simPresent;

                // Look up or create the home network of the SIM
                MobileNetwork network = getOrCreateMobileNetwork(
                        contextState.simMcc,
                        contextState.simMnc,
                        contextState.simCountryIso);

                // Assign a new home network if necessary
                if (!network.equals(homeNetwork)) {
                    // The home network is only ever replaced, never cleared when the SIM goes
                    // away.
                    homeNetwork = network;
                    result = true;
                }
            }

            // Update subscriber identity information and send a check in if
            //  the subscriber id is valid and is different
            StoreFacade store = getEngine().getEngine();
            // Both values require a subscriber id. Without one, the IMSI hash falls back to the
            // stored "last_known_subscriber_id" (default "-1"), and the phone and MD5 hashes
            // become "-1", which marks an unknown SIM in the rest of this method.
            String cSubscriberId = (contextState.subscriberId != null) ? contextState.subscriberId : null;
            String cLine1Number = (contextState.subscriberId != null) ? contextState.line1Number : null;
            String hashedIMSI = (cSubscriberId == null) ?
                    store.getStringValue("last_known_subscriber_id", "-1") :
                    AppUtil.sha256Hex(cSubscriberId);
            String hashedPhoneNumber = (cLine1Number == null) ?
                    "-1" :
                    AppUtil.sha256Hex(cLine1Number);
            String MD5HashedIMSI = (cSubscriberId == null) ?
                    "-1" :
                    AppUtil.hexDigest(cSubscriberId);

            MobileSubscriber existing = store.getSubscriberByImsi(hashedIMSI);

            boolean newSim = false;
            boolean simChanged = false;

            // An unknown hash creates and saves a subscriber with the current home network. It
            // counts as a new SIM unless the hash is "-1".
            if (existing == null) {
                existing = new MobileSubscriber();
                existing.setHashedIMSI(hashedIMSI);
                existing.setHashedPhoneNumber(hashedPhoneNumber);
                existing.setHomeNetwork(homeNetwork);
                existing.setMD5HashedIMSI(MD5HashedIMSI);
                store.saveSubscriber(existing, true);

                newSim = !hashedIMSI.equals("-1");

            } else {
                // For a known subscriber, a change means the hash differs from the one stored
                // under "subscriber_id"; a "-1" hash never counts.
                String existingImsi = store.getStringValue("subscriber_id", null);
                if (!hashedIMSI.equals("-1") && !hashedIMSI.equals(existingImsi)) {
                    simChanged = true;
                }

                // A changed MD5 hash also updates the stored record and counts as a SIM change.
                // hexDigest's algorithm is blanked in this source and gives null: no hash, no change.
                if (MD5HashedIMSI != null && !MD5HashedIMSI.equals("-1") && !MD5HashedIMSI.equals(existing.getMD5HashedIMSI())) {
                    existing.setMD5HashedIMSI(MD5HashedIMSI);
                    store.updateSubscriber(existing);
                    simChanged = true;
                }
            }

            // The cached subscriber is replaced and reported whenever the record differs, even
            // without a SIM change.
            if (!existing.equals(subscriber)) {
                subscriber = existing;
                result = true;
            }

            // The hash is passed under "subscriber_id" even when it is "-1". Only a real hash also
            // becomes the last known id and leads to notifySimCheckIn.
            if (newSim || simChanged) {
                store.getContextByKey("subscriber_id", hashedIMSI);

                if (!hashedIMSI.equals("-1")) {
                    store.getContextByKey("last_known_subscriber_id", hashedIMSI);
                    notifySimCheckIn(newSim);
                }
            }
        }

        return result;
    }

    /**
     * Valid means at least five characters whose first three map to a country through
     * PagerState.getCountryForMcc; null or empty data is invalid.
     */
    private static boolean isValidOperator(String data) {
        return !TextUtils.isEmpty(data) && data.length() >= 5 && !TextUtils.isEmpty(PagerState.getCountryForMcc(data.substring(0, 3)));
    }

    /**
     * Looks the network up by MCC and MNC and adds it on first sight. An existing record gets its
     * country replaced when a non-null country differs, while a null country never overwrites a
     * stored one.
     */
    private MobileNetwork getOrCreateMobileNetwork(String mcc, String mnc, String countryIso) {
        StoreFacade store = getEngine().getEngine();
        MobileNetwork network = store.getNetwork(mcc, mnc);

        // First time we've encountered this mcc/mnc pair; create a network
        if (network == null) {
            network = new MobileNetwork();
            network.setMcc(mcc);
            network.setMnc(mnc);
            network.setIsoCountryCode(countryIso);
            store.addNetwork(network);
        }
        // This is an existing network for this mcc / mnc but its country differs, so update its country
        else if (countryIso != null && !countryIso.equals(network.getIsoCountryCode())) {
            network.setIsoCountryCode(countryIso);
            store.updateNetwork(network);
        }

        return network;
    }

    /**
     * The id decides between adding a new record and handing a stored one back to the store.
     */
    static void saveWifiNetwork(StoreFacade storeFacade, WifiNetwork network) {
        if (network.getId() == 0) {
            storeFacade.addNetwork(network);
        } else {
            // The store's removeNetwork(WifiNetwork) is its update of a stored network.
            storeFacade.removeNetwork(network);
        }
    }

    /**
     * The check-in is skipped while the engine reports busy, but listeners still get onSimChanged.
     * isNewSim is true for a first-seen subscriber and false for a changed one.
     */
    private void notifySimCheckIn(boolean isNewSim) {
        // Do a sim check in unless the engine is busy
        if (!getEngine().isBusy()) {
            CheckInReasonEnum reason = isNewSim ? CheckInReasonEnum.NewSim : CheckInReasonEnum.SimChange;
            getEngine().getScheduler().recordCheckIn(reason);
        }

        synchronized (listeners) {
            if (listeners.size() > 0) {
                for (EventDispatcher listener : listeners) {
                    ((NetworkContextListener) listener).onSimChanged(isNewSim);
                }
            }
        }
    }

    /**
     * Every registered dispatcher is cast to NetworkContextListener, so each must implement it or
     * the loop throws ClassCastException.
     */
    private void notifyListeners() {
        synchronized (listeners) {
            if (listeners.size() > 0) {
                for (EventDispatcher listener : listeners) {
                    ((NetworkContextListener) listener).onTetherChanged();
                }
            }
        }
    }

    /**
     * A mobile-type active network, as set by updateMobileState, or a connected Wi-Fi network
     * counts as connected.
     */
    public final boolean isConnected() {
        return contextState.connected || contextState.wifiConnected;
    }

    /**
     * Reports roaming only while Wi-Fi is not connected.
     */
    public final boolean isMobileRoaming() {
        return isRoaming() && !contextState.wifiConnected;
    }

    /**
     * Reads the "mobile_data" secure setting; a missing setting defaults to 1 and so counts as
     * enabled.
     */
    public final boolean isMobileDataEnabled() {
        return Settings.Secure.getInt(getEngine().getContext().getContentResolver(), "mobile_data", 1) == 1;
    }

    /**
     * When contextState.roaming is null, the stored last roaming state is returned, defaulting to
     * false.
     */
    public final boolean isRoaming() {
        Boolean roaming = contextState.roaming;

        if (roaming == null) {
            roaming = getEngine().getEngine().getBooleanValue("last_known_roaming_state", false);
        }

        return roaming;
    }

    /**
     * An empty cached country falls back to the stored last country, defaulting to an empty
     * string.
     */
    public final String getCountryIso() {
        String countryIso = contextState.countryIso;
        if (TextUtils.isEmpty(countryIso)) {
            countryIso = getEngine().getEngine().getStringValue("last_known_network_country_iso", "");
        }

        return countryIso;
    }

    /**
     * An empty cached MCC falls back to the stored last network MCC, defaulting to "-1".
     */
    private String getMcc() {
        String mcc = contextState.networkMcc;
        if (TextUtils.isEmpty(mcc)) {
            mcc = getEngine().getEngine().getStringValue("last_known_network_mcc", "-1");
        }

        return mcc;
    }

    /**
     * An empty cached MNC falls back to the stored last network MNC, defaulting to "-1".
     */
    private String getMnc() {
        String mnc = contextState.networkMnc;
        if (TextUtils.isEmpty(mnc)) {
            mnc = getEngine().getEngine().getStringValue("last_known_network_mnc", "-1");
        }

        return mnc;
    }

    /**
     * Calls getInterfaceName by reflection. Null link properties or any failure give null, which
     * callers treat like an empty name through TextUtils.isEmpty.
     */
    private static String getInterfaceName(LinkProperties linkProperties) {
        String result = null;

        if (linkProperties != null) {
            try {
                Method method = linkProperties.getClass().getMethod("getInterfaceName");
                if (method != null) {
                    result = (String) method.invoke(linkProperties);
                }
            } catch (NoSuchMethodException ex) {
                Logger.warn("NetworkContextMonitor", "Method getInterfaceName is not defined");
            } catch (Exception ex) {
                Logger.warn("NetworkContextMonitor", Logger.format("Error [%s]", ex.getMessage()));
            }
        }

        return result;
    }

    /**
     * Any lookup or invocation failure is logged and gives null, which getInterfaceName turns into
     * a null name, so appendPreLollipopInterfaceTypes skips that type.
     */
    private LinkProperties getLinkProperties(int netType) {
        LinkProperties result = null;

        try {
            // hidden API, looked up by reflection
            Method method = connectivityManager.getClass().getMethod("getLinkProperties", int.class);
            if (method != null) {
                result = (LinkProperties) method.invoke(connectivityManager, netType);
            }
        } catch (NoSuchMethodException ex) {
            Logger.warn("NetworkContextMonitor", "Method getLinkProperties is not defined");
        } catch (Exception ex) {
            Logger.warn("NetworkContextMonitor", Logger.format("Error [%s]", ex.getMessage()));
        }

        return result;
    }
    // endregion
}

package com.velnovel.android.da.service.engine.stats;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.velnovel.android.da.common.sdk.SuperApps;
import com.velnovel.android.da.common.sdk.entities.CheckInReasonEnum;
import com.velnovel.android.da.common.util.AppOpsUtil;
import com.velnovel.android.da.common.util.AppUtil;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringFormatUtil;
import com.velnovel.android.da.common.util.StringUtils;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.states.MonitorType;
import com.velnovel.android.da.service.engine.monitor.networkContext.InterfaceType;
import com.velnovel.android.da.service.engine.monitor.networkContext.NetworkContextMonitor;
import com.velnovel.android.da.service.engine.monitor.networkContext.PersistedInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Parser to extract stats from various stats related proc files and convert into a <code>TrafficStatsMap</code> of
 * <code>TrafficStatsEntry</code>
 */
public final class StatsFactory
{
    /**
     * Owning engine
     */
    private Engine engine;

    /**
     * Flag to force use of NetworkStats method to get stats
     */
    Boolean forceNetworkStatsPolling;
    
    /**
     * Connectivity service
     */
    private ConnectivityManager connectivityManager;

    /**
     * Used to read the Wi-Fi MAC address
     */
    private WifiManager wifiManager;

    /**
     * The wireless network interfaces file
     */
    final File wirelessFile;

    /**
     * The detailed qtaguid stats file
     */
    final File qtaguidStatsFile;

    /**
     * The <code>NetworkInterfaceFormat</code> file
     */
    final File ifaceStatFmtFile;

    /**
     * The <code>NetworkInterfaceAllLayers</code> file
     */
    final File ifaceStatAllFile;

    /**
     * The <code>ApplicationStats</code> directory
     */
    final File uidStatDir;

    /**
     * Proc version file
     */
    final File versionFile;
    
    /**
     * Per-process qtaguid stats file
     */
    final File pidStatsFile;

    /**
     * Internal <code>StatsType</code> definition to determine the most suitable <code>StatsType</code> for the
     * device on which the code is running
     */
    StatsType statsFetchType;

    // File constants
    private final String ifaceStatFmtPath = "net/xt_qtaguid/iface_stat_fmt";

    private final String uidStatPath = "uid_stat";

    private final String tcpRcvName = "tcp_rcv";
    private final String tcpSndName = "tcp_snd";

    private final String versionName = "version";
    private final String tunFlagsPathFormat = "/sys/class/net/%s/tun_flags";

    // Map between interface names and InterfaceType
    private Map<String, InterfaceType>      interfaceTypes;
    
    // List of persisted interfaces
    private Map<String, PersistedInterface> persistedInterfaces;
    
    // NetworkStatsManager for reading the network stats on M and later
    private NetworkStatsManager networkStatsManager;
    
    // Failed NetworkStats queries are limited per hour, so keep track of that
    private long networkStatsWindowStart;
    private int networkStatsQueryCount;
    private final long windowMillis = 2 * 60 * 60 * 1000;
    private final int maxNetworkStatsQueries = 5;
    
    // Holds last time StatsType was determined
    private long lastStatsTypeTime;

    /**
     * Constructor for <code>StatsFactory</code>
     * 
     * @param engineRef reference to the owning Engine
     */
    public StatsFactory(Context context, Engine engineRef)
    {
        // All stats files are resolved under /proc/.
        this(context, new File("/proc/"), engineRef);
    }


    private StatsFactory(Context context, File rootDir, Engine engineRef)
    {
        this.engine = engineRef;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager =  (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wirelessFile = new File(rootDir, "net/wireless");
        qtaguidStatsFile = new File(rootDir, "net/xt_qtaguid/stats");
        ifaceStatFmtFile = new File(rootDir, ifaceStatFmtPath);
        ifaceStatAllFile = new File(rootDir, "net/xt_qtaguid/iface_stat_all");
        uidStatDir = new File(rootDir, uidStatPath);
        versionFile = new File(rootDir, versionName);
        
        int pid = android.os.Process.myPid();
        // For pid 1234 this is /proc/1234/net/xt_qtaguid/stats.
        pidStatsFile = new File(rootDir, String.valueOf(pid) + "/net/xt_qtaguid/stats"); 

        // This must come last, since determineStatsType2 reads the files set above and the engine.
        // statsFetchType is still null here, so the NetworkStats shortcut inside it cannot apply
        // on this first call.
        statsFetchType = determineStatsType2();
    }

    /**
     * Fetches all stats from the device. The source of the stats depends upon the current <code>StatsType</code>,
     * which is determined again at most once a minute while it is not <code>DetailedApplicationStats</code>.
     * 
     * @return A <code>TrafficStatsMap</code> of the TrafficStatsEntry items read
     */
    public final TrafficStatsMap fetchStats(long timeStamp)
    {
        if (statsFetchType != StatsType.DetailedApplicationStats)
        {
            new StringBuilder().append("Not an ideal StatsFetchType! ").append(statsFetchType);

            // Check again at most once a minute
            if (System.currentTimeMillis() - lastStatsTypeTime >= 60000)
            {
                // The type is re-checked at most every 60000 ms, counted from the last run of
                // determineStatsType2. Once DetailedApplicationStats is chosen it is never
                // re-checked.
                statsFetchType = determineStatsType2();
                
                new StringBuilder().append("StatsFetchType is now changed to ").append(statsFetchType);
            }
        }
        
        return fetchStatsOfType(statsFetchType, timeStamp);
    }

    /**
     * Fetches all stats from the device based on the <code>StatsType</code> provided. One can use this or
     * {@link #fetchStats(long)} interchangeable.
     * 
     * @return A <code>TrafficStatsMap</code> of the TrafficStatsEntry items read
     */
    public final TrafficStatsMap fetchStatsOfType(StatsType type, long timeStamp)
    {
        TrafficStatsMap result = null;
        
        // The map is refreshed on every fetch, so interfaces that appeared since the last fetch
        // are typed before the readers call getInterfaceType.
        interfaceTypes = appendKnownInterfaceTypes2();

        try
        {
            switch (type)
            {
                case InterfaceStatsIpLayerOnly:
                    result = readInterfaceStatsIpLayer();
                    break;
                case InterfaceStatsAllLayers:
                    result = readInterfaceStatsAllLayers();
                    break;
                case NetworkStats:
                    // When usage access is blocked nothing is queried and an empty map results.
                    if (!AppOpsUtil.isUsageAccessBlocked(engine.getContext()))
                    {
                        // Limit the number of failed queries per hour
                        long now = System.currentTimeMillis();
                        
                        // Is it a new window?
                        if (networkStatsWindowStart == 0 || now - networkStatsWindowStart > 3600000)
                        {
                            // The window is 3600000 ms, one hour, and starts at the first query
                            // after the previous window ran out. Resetting here allows up to
                            // maxNetworkStatsQueries, 5, failed queries per window.
                            networkStatsWindowStart = now;
                            networkStatsQueryCount = 0;
                        }
                        
                        // Only failed queries are counted, so successful queries are never
                        // limited. After 5 failures in a window, this type yields an empty map
                        // until the window ends.
                        if (networkStatsQueryCount < maxNetworkStatsQueries)
                        {
                            result = new TrafficStatsMap(StatsType.NetworkStats, SystemClock.elapsedRealtime());
                            // Below M the map stays empty and the failure count is left unchanged.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            {
                                // Query Wifi stats and, unless that failed, Mobile stats
                                // The Bools mean whether or not a query failed
                                long startTime = System.currentTimeMillis(); 
                                // The range runs from windowMillis before timeStamp to
                                // windowMillis past the current time. windowMillis is 2 * 60 * 60
                                // * 1000 = 7,200,000 ms.
                                boolean wifiFailed = queryNetworkStats(ConnectivityManager.TYPE_WIFI, timeStamp - windowMillis, startTime + windowMillis, result);
                                // Mobile is queried only when the Wi-Fi query did not fail, so a
                                // Wi-Fi failure leaves the map without mobile entries. Both
                                // queries merge into the same result map.
                                boolean failed = wifiFailed ? wifiFailed : queryNetworkStats(ConnectivityManager.TYPE_MOBILE, timeStamp - windowMillis, startTime + windowMillis, result);
                                
                                // Report check in reason when there was a problem with getting attribution
                                if (failed)
                                {
                                    networkStatsQueryCount++;
                                    engine.getScheduler().recordCheckIn(CheckInReasonEnum.NetworkStatsAttributionException);
                                }
                            }
                        }
                        else
                        {
                            result = null;
                        }
                    }
                    break;
                case ApplicationStats:
                    result = readApplicationStats();
                    break;
                case DetailedApplicationStats:
                    result = readDetailedApplicationStats();
                    break;
            }
        } catch (IllegalStateException e)
        {
            Logger.error("StatsFactory", Logger.format("Problem fetching stats [%s], error [%s]", type.name(), e.getMessage()));
            result = null;
        }

        // This never returns null. A parse failure, blocked usage access or a used-up query budget
        // each yield an empty map of the requested type.
        return result == null ? new TrafficStatsMap(type, SystemClock.elapsedRealtime()) : result;
    }

    /**
     * Determines the <code>StatsType</code> to use.
     * <p>
     * Forced to {@link StatsType#NetworkStats} by the debug setting, and kept at {@link StatsType#NetworkStats}
     * while usage access is not denied. Otherwise the <code>StatsType</code> values are walked from last to first
     * and the first one whose stats contain data of another uid is taken.
     * 
     * @return the <code>StatsType</code> determined
     */
    final StatsType determineStatsType2()
    {
        StatsType statsType = null;
        
        if (forceNetworkStatsPolling == null)
        {
            // The setting is read once per instance, so later changes to it are not picked up.
            forceNetworkStatsPolling = engine.getEngine().getIntValue("debug_force_network_stats_polling", 0) != 0;
        }

        if (forceNetworkStatsPolling)
        {
            // Forced by the debug setting
            statsType = StatsType.NetworkStats;
        }
        else
        {
            List<StatsType> list = new ArrayList<StatsType>(Arrays.asList(StatsType.values()));
            // The walk runs from the last enum value to the first. If no type passes, the loop
            // ends on the first enum value, and that value is returned even though it was not
            // found valid.
            ListIterator<StatsType> iter = list.listIterator(list.size());
            boolean dataStatsConsideredValid = false;

            // Walk stats types from last to first
            while (iter.hasPrevious() && !dataStatsConsideredValid)
            {
                statsType = iter.previous();

                // Stay with NetworkStats as long as usage access is not denied
                if (statsFetchType == StatsType.NetworkStats && !AppOpsUtil.isUsageAccessDenied(engine.getContext()))
                {
                    statsType = StatsType.NetworkStats;
                    break;
                }

                // determine validity of the detected StatsType
                TrafficStatsMap fileStatsValue = (statsType == StatsType.NetworkStats) ? fetchStatsOfType(statsType, System.currentTimeMillis()) : fetchStatsOfType(statsType, 0L);
                dataStatsConsideredValid = areDataStatsConsideredValid2(fileStatsValue);
            }
        }

        Logger.format("<-- determineStatsType([%s])", statsType == null ? "null" : statsType.name());
        lastStatsTypeTime = System.currentTimeMillis(); 
        
        return statsType;
    }

    /**
     * Applies the validation logic
     * 
     * @param fileStatsValue entries to be iterated through for validation
     * @return true if valid
     */
    private static boolean areDataStatsConsideredValid2(TrafficStatsMap fileStatsValue)
    {
        Logger.format("--> areDataStatsConsideredValid(%s)", fileStatsValue.statsType.name());

        int uid = android.os.Process.myUid();
        boolean result = false;
        
        Logger.format("    myUid [%d]", uid);

        for (Iterator<TrafficStatsEntry> iter = fileStatsValue.entries.values().iterator(); iter.hasNext() && !result;)
        {
            TrafficStatsEntry currentStats = iter.next();

            Logger.format("    uid [%d]", currentStats.uid);

            // As long as we have data pertaining to some other application it is assumed that the proc data being
            // parsed is valid
            result = (currentStats.uid != uid);
        }

        Logger.format("<-- areDataStatsConsideredValid(%s)", String.valueOf(result));

        return result;
    }
    
    /**
     * Populate the known network interface mapping table
     * 
     * @return Map of known network interfaces
     */
    private Map<String, InterfaceType> appendKnownInterfaceTypes2()
    {
    	Map<String, InterfaceType> interfaceTypes;
    	try
    	{
	    	NetworkContextMonitor contextMonitor = (NetworkContextMonitor) engine.getListenerRegistry(MonitorType.NetworkContextMonitor);
	    	if (contextMonitor.interfaceTypes == null)
	    	{
	    		contextMonitor.populateInterfaceTypes();
	    	}
	    	// This is the monitor's own map, so types added below are stored in it as well.
	    	interfaceTypes = contextMonitor.interfaceTypes;
    		
	    	Logger.format("--> appendKnownInterfaceTypes(%d)", interfaceTypes.size());
	        
	        // Names of interfaces known to be wireless
	        List<String> knownWirelessInterfaces = getKnownWirelessInterfaceNames2();
	
	        String wirelessMacAddress = wifiManager.getConnectionInfo().getMacAddress();
	
	        try
	        {
	            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
	
	            while (interfaces.hasMoreElements())
	            {
	                NetworkInterface currentInterface = interfaces.nextElement();

	                final String interfaceName = currentInterface.getDisplayName();

	                InterfaceType interfaceType = InterfaceType.fromName(interfaceName);

	                // Names already in the map keep their type; only new names are classified.
	                if (!interfaceTypes.containsKey(interfaceName))
	                {
	                    if (currentInterface.isLoopback())
	                    {
	                        interfaceType = InterfaceType.LoopBack;
	                    }
	                    else if (isVpnInterface(interfaceName))
	                    {
	                        interfaceType = InterfaceType.Vpn;
	                    }
	                    else
	                    {
	                        // Loopback and VPN checks win first. Otherwise the interface is Wi-Fi
	                        // if it is listed as wireless or its MAC matches the Wi-Fi MAC
	                        // ignoring case, unless fromName already gave WifiLink.
	                        String hardwareAddressString = getHardwareAddressString(currentInterface);
	                        // explicitly declared as Wi-Fi OR macs match, unless already a WifiLink
	                        if ((knownWirelessInterfaces.contains(interfaceName) || 
	                        		(! TextUtils.isEmpty(hardwareAddressString) &&
	                        		! TextUtils.isEmpty(wirelessMacAddress) && 
	                        		StringUtils.equalsIgnoreCase(hardwareAddressString, wirelessMacAddress))) && interfaceType != InterfaceType.WifiLink) 
	                        { 
	                        	interfaceType = InterfaceType.Wifi;
	                        } 
	                    }

	                    interfaceTypes.put(interfaceName, interfaceType);

	                    Logger.format("Interface [%s] => Type [%s]", interfaceName, interfaceType.name());
	                }
	            }
	        }
	        catch (Exception e)
	        {
	            Logger.error("StatsFactory", Logger.format("Problem populating known network interfaces map [%s]", e.getMessage()));
	        }
	        finally
	        {
	            Logger.format("<-- appendKnownInterfaceTypes(%d)", interfaceTypes.size());
	        }
    	}
    	catch (Exception e)
    	{
    		// A failure before the scan, such as a missing monitor, leaves an empty map. A failure
    		// during the scan keeps the names added so far.
    		interfaceTypes = new HashMap<String, InterfaceType>();
    		Logger.error("StatsFactory", Logger.format("Problem populating network interface map [%s]", e.getMessage()));
    	}

        logInterfaceTypes(interfaceTypes);

        return interfaceTypes;
    }

    private List<String> getKnownWirelessInterfaceNames2()
    {
        List<String> results = new ArrayList<String>();

        // add names from file
        try
        {
            List<String> nettedInterfaces = readWirelessInterfaceNames();
            results.addAll(nettedInterfaces);
        }
        catch (IllegalStateException e)
        {
            Logger.warn("StatsFactory", "Could not read file /proc/net/wireless");
        }

        // add name from the wifi.interface property
        String startPointInterface = getWifiInterfaceName();

        if (StringUtils.isNotEmpty(startPointInterface))
        {
            results.add(startPointInterface);
        }

        Logger.format("<-- getKnownWirelessInterfaceNames(%d)", results.size());

        return results;
    }

    /**
     * Retrieve the Hardware address string
     * 
     * @param networkInterface - a network interface
     * @return The retrieved Hardware address string for the network interface
     */
    private static String getHardwareAddressString(NetworkInterface networkInterface)
    {
        String hardwareAddress = null;

        try
        {
            byte[] addresses = networkInterface.getHardwareAddress();

            if (addresses != null && addresses.length > 0)
            {
                final StringBuilder builder = new StringBuilder();
                for (byte b : addresses)
                {
                    if (builder.length() > 0)
                    {
                        builder.append(":");
                    }
                    // Each byte becomes two upper-case hex digits joined by colons, so {0x0A,
                    // 0x1B} gives "0A:1B". The result is null when the interface has no hardware
                    // address or reading it fails.
                    builder.append(StringFormatUtil.format("%02X", b));
                }
                hardwareAddress = builder.toString();
            }
        }
        catch (Exception e)
        {
            Logger.error("StatsFactory", Logger.format("getHardwareAddress(Error [%s])", e.getMessage()));
        }

        return hardwareAddress;
    }

    /**
     * Determine if interface is a VPN based on the existence of the <code>tunFlagsPathFormat</code>
     * 
     * @param interfaceName the name of the interface
     * @return true if the specific flags are found; false otherwise
     */
    private static boolean isVpnInterface(String interfaceName)
    {
        boolean exists = false;
        // For "tun0" this checks /sys/class/net/tun0/tun_flags. The interface counts as VPN only
        // if that file exists.
        String path = String.format("/sys/class/net/%s/tun_flags", interfaceName);

        try
        {
            File file = new File(path);

            exists = file.exists();
        }
        catch (Exception e)
        {
            Logger.warn("StatsFactory", Logger.format("Unable to determine status of interface [%s] could not be read", path));
        }

        return exists;
    }

    /**
     * Read the list of known wireless interfaces from the <code>wirelessFile</code> file
     */
    private List<String> readWirelessInterfaceNames() throws IllegalStateException
    {
        StatsFileReader reader = null;
        String tempStr = null;

        List<String> results = new ArrayList<String>();

        try
        {
            reader = new StatsFileReader(new FileInputStream(wirelessFile));

            // skip the first two header lines
            reader.skipLine();
            // The first two lines are headers. Each following line starts with "name:", and only
            // the part before the colon is kept.
            reader.skipLine();

            while (reader.hasData())
            {
                tempStr = reader.readString();
                if (tempStr.length() > 0)
                {
                    String interfaceName = tempStr.substring(0, tempStr.indexOf(":"));

                    // skip to end of line.
                    reader.skipLine();

                    results.add(interfaceName);
                }
            }
        }
        catch (IOException e)
        {
            // Read failures become IllegalStateException, which getKnownWirelessInterfaceNames2
            // catches so that the wifi.interface name can still be added.
            throw new IllegalStateException(StringFormatUtil.format("Problem parsing interface [%s] [%s]", tempStr, e.getMessage()));
        }
        finally
        {
            if (reader != null)
            {
                reader.close();
            }
        }

        return results;
    }

    /**
     * Read the wireless interface name from the property key wifi.interface
     */
    private static String getWifiInterfaceName()
    {
        String startPointInterface = null;

        Process process = null;
        try
        {
            // Returns the first output line of getprop, or null if there is none or the command
            // cannot be started. The process is destroyed either way.
            process = Runtime.getRuntime().exec("getprop wifi.interface");

            startPointInterface = (new BufferedReader(new InputStreamReader(process.getInputStream()))).readLine();
        }
        catch (IOException e)
        {
            Logger.error("StatsFactory", Logger.format("Error [%s]", e));
        }
        finally
        {
            if (process != null)
            {
                process.destroy();
            }
        }

        return startPointInterface;
    }

    /**
     * Read stats pertaining to each interface from the specific file <code>ifaceStatFmtFile</code>
     * 
     * @return the <code>TrafficStatsMap</code> of stats
     */
    private TrafficStatsMap readInterfaceStatsIpLayer() throws IllegalStateException
    {
        StatsFileReader reader = null;
        String tempStr = null;
        TrafficStatsEntry data = null;

        TrafficStatsMap results = new TrafficStatsMap(StatsType.InterfaceStatsIpLayerOnly, SystemClock.elapsedRealtime());

        try
        {
            reader = new StatsFileReader(new FileInputStream(ifaceStatFmtFile));

            // skip the header line
            reader.skipLine();

            // After one header line, each line holds the name, received bytes, a value kept in
            // extraCounterG, sent bytes and 13 counters. Anything further on the line is skipped.
            while (reader.hasData())
            {
                data = new TrafficStatsEntry();

                tempStr = reader.readString();
                data.iface = tempStr;
                data.tag = -1; // no tag
                data.uid = -1; // no uid available
                data.set = -1;

                data.rxBytes = reader.readLong();
                data.extraCounterG = reader.readLong();
                data.txBytes = reader.readLong();

                // packet counters
                data.extraCounterI = reader.readLong();
                data.extraCounterJ = reader.readLong();
                data.extraCounterK = reader.readLong();
                data.extraCounterL = reader.readLong();
                data.extraCounterM = reader.readLong();
                data.extraCounterN = reader.readLong();
                data.extraCounterO = reader.readLong();
                data.extraCounterP = reader.readLong();
                data.extraCounterQ = reader.readLong();
                data.extraCounterR = reader.readLong();
                data.extraCounterS = reader.readLong();
                data.extraCounterT = reader.readLong();
                data.extraCounterU = reader.readLong();

                // skip the rest of the line
                reader.skipLine();

                results.add(data);
            }
        }
        catch (NumberFormatException e)
        {
            throw new IllegalStateException(StringFormatUtil.format("Problem parsing interface [%s] [%s]", tempStr, e.getMessage()), e);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(StringFormatUtil.format("Problem parsing interface [%s] [%s]", tempStr, e.getMessage()), e);
        }
        finally
        {
            if (reader != null)
            {
                reader.close();
            }
        }

        return results;
    }

    /**
     * Read stats pertaining to each interface from the specific file <code>ifaceStatAllFile</code>
     * 
     * @return the <code>TrafficStatsMap</code> of stats
     */
    private TrafficStatsMap readInterfaceStatsAllLayers() throws IllegalStateException
    {
        StatsFileReader reader = null;
        String tempStr = null;
        TrafficStatsEntry currentStats = null;

        TrafficStatsMap results = new TrafficStatsMap(StatsType.InterfaceStatsAllLayers, SystemClock.elapsedRealtime());

        try
        {
            reader = new StatsFileReader(new FileInputStream(ifaceStatAllFile));

            // This file has no header. Each line holds the name, an active flag, rx, extraCounterG, tx
            // and one counter. A second group of those four values is added to the first only when
            // the flag is non-zero.
            while (reader.hasData())
            {
                currentStats = new TrafficStatsEntry();

                tempStr = reader.readString();
                currentStats.iface = tempStr;
                currentStats.interfaceType = getInterfaceType(currentStats.iface);
                currentStats.tag = -1; // no tag
                currentStats.uid = -1; // no uid available
                currentStats.set = -1;

                // active?
                boolean active = (reader.readInt() != 0);

                currentStats.rxBytes = reader.readLong();
                currentStats.extraCounterG = reader.readLong();
                currentStats.txBytes = reader.readLong();

                // packet counters
                currentStats.extraCounterI = reader.readLong();

                // extra data, only used if interface is active
                if (active)
                {
                    currentStats.addRxBytes(reader.readLong());
                    currentStats.extraCounterG += reader.readLong();
                    currentStats.addTxBytes(reader.readLong());

                    // packet counters
                    currentStats.extraCounterI += reader.readLong();
                }

                // skip the rest of the line
                reader.skipLine();

                results.add(currentStats);
            }
        }
        catch (NumberFormatException e)
        {
            throw new IllegalStateException(StringFormatUtil.format("Problem parsing interface [%s] [%s]", tempStr, e.getMessage()), e);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(StringFormatUtil.format("Problem parsing interface [%s] [%s]", tempStr, e.getMessage()), e);
        }
        finally
        {
            if (reader != null)
            {
                reader.close();
            }
            
            if (AppUtil.isTestBuild(engine.getContext()) )
            {
            	Map<String, Long> treeMap = new TreeMap<String, Long>();

            	for (Map.Entry<String, TrafficStatsEntry> entry : results.entries.entrySet())
            	{
            		String key = entry.getValue().interfaceType.toString();
            		Long value = treeMap.get(key);
            		if (value == null)
            		{
            			treeMap.put(key, new Long(entry.getValue().getTotalBytes()));
            		}
            		else
            		{
            			treeMap.put(key,  value += entry.getValue().getTotalBytes());
            		}
            	}

            	for (Map.Entry<String, Long> entry : treeMap.entrySet())
            	{
            		new StringBuilder().append("NwkStats - total - iface: ").append(entry.getKey()).append(" : ").append(entry.getValue());
            	}
            }
        }

        return results;
    }

    /**
     * Read stats pertaining to all application from the uid stats directory
     * 
     * @return the <code>TrafficStatsMap</code> of stats
     */
    private TrafficStatsMap readApplicationStats() throws IllegalStateException
    {
        StatsFileReader rcvReader = null, sndReader = null;
        String tempStr = null;

        TrafficStatsMap results = new TrafficStatsMap(StatsType.ApplicationStats, SystemClock.elapsedRealtime());

        // directory/file handles
        File uidStatDir = this.uidStatDir;
        // list() returns null when the directory is missing, which yields an empty map.
        String[] uidDirs = uidStatDir.list();
        File uidDir = null;
        File tcpRcvFile = null, tcpSndFile = null;

        if (uidDirs != null)
        {
            for (int i = 0; i < uidDirs.length; i++)
            {
                tempStr = uidDirs[i];
                uidDir = new File(uidStatDir, tempStr);
                tcpRcvFile = new File(uidDir, tcpRcvName);
                tcpSndFile = new File(uidDir, tcpSndName);

                // read both files and convert to long
                try
                {
                    rcvReader = new StatsFileReader(new FileInputStream(tcpRcvFile));
                    sndReader = new StatsFileReader(new FileInputStream(tcpSndFile));

                    long uidRcvBytes = rcvReader.readLong();
                    long uidSndBytes = sndReader.readLong();

                    rcvReader.close();
                    sndReader.close();

                    // Nulled so the finally block does not close them a second time.
                    rcvReader = sndReader = null;

                    // defensive
                    if (uidRcvBytes < 0 || uidSndBytes < 0)
                    {
                        Logger.error("StatsFactory", Logger.format("Unexpected negative values in app stats: rx [%d], tx [%d]", uidRcvBytes, uidSndBytes));
                    }

                    // filter obvious empty reads
                    if (uidRcvBytes > 0 || uidSndBytes > 0)
                    {
                        // construct TrafficStatsEntry
                        TrafficStatsEntry currentStats = new TrafficStatsEntry();

                        currentStats.iface = TrafficStatsEntry.NONE;
                        currentStats.tag = -1; // no tag
                        // The directory name is the uid. A non-numeric name throws
                        // NumberFormatException, which aborts the whole read, not just this uid.
                        currentStats.uid = Integer.parseInt(tempStr);
                        currentStats.set = -1; // no set

                        // Negative values are logged above and stored as 0. A uid whose values are
                        // both 0 gets no entry.
                        currentStats.txBytes = Math.max(0, uidSndBytes);
                        currentStats.rxBytes = Math.max(0, uidRcvBytes);

                        // add to map
                        results.add(currentStats);
                    }

                    if ((uidRcvBytes == 0 || uidSndBytes == 0))
                    {
                        new StringBuilder().append("Found a null value. Uid: ").append(tempStr).append("Rx: ").append(uidRcvBytes).append(". Tx: ").append(uidSndBytes);
                    }

                }
                catch (NumberFormatException e)
                {
                    throw new IllegalStateException(StringFormatUtil.format("Problem parsing [/proc/uid_stat/%s], error [%s]", tempStr, e.getMessage()), e);
                }
                catch (IOException e)
                {
                    throw new IllegalStateException(StringFormatUtil.format("Problem reading [/proc/uid_stat/%s], error [%s]", tempStr, e.getMessage()), e);
                }
                finally
                {
                    if (rcvReader != null)
                    {
                        rcvReader.close();
                    }

                    if (sndReader != null)
                    {
                        sndReader.close();
                    }
                }
            }
        }

        return results;
    }

    /**
     * Read the device specific stats file <code>qtaguidStatsFile</code>
     * 
     * @return the <code>TrafficStatsMap</code> of stats
     */
    private TrafficStatsMap readDetailedApplicationStats() throws IllegalStateException
    {
        StatsFileReader reader = null;
        TrafficStatsEntry currentStats = null;

        TrafficStatsMap results = new TrafficStatsMap(StatsType.DetailedApplicationStats, SystemClock.elapsedRealtime());

        // used for error reporting
        int idx = 1;

        // index of the previous line
        int lastIdx = 1;

        try
        {
            reader = new StatsFileReader(new FileInputStream(qtaguidStatsFile));

            // skip header
            reader.skipLine();

            while (reader.hasData())
            {
                idx = reader.readInt();

                // Row indices must run consecutively from 2, because lastIdx starts at 1 after the
                // header. Any gap throws, and fetchStatsOfType then returns an empty map for this
                // type.
                if (idx != lastIdx + 1)
                {
                    throw new IllegalStateException(StringFormatUtil.format("Bad index expected [%d], actual [%d]", lastIdx + 1, idx));
                }

                String iface = "";
                currentStats = new TrafficStatsEntry();

                currentStats.iface = reader.readString();
                
                InterfaceType interfaceType = getInterfaceType(currentStats.iface);

                if (interfaceType == InterfaceType.Wifi || interfaceType == InterfaceType.Mobile || interfaceType == InterfaceType.Vpn)
                {
                    String tag = reader.readString();
                    int tagLength = tag.length();

                    // The tag column is decoded only when it is longer than 10 characters. Its
                    // last 8 characters are dropped and the rest is decoded, so
                    // "0x0000000100000000" becomes "0x00000001", which is 1. Shorter values count
                    // as tag 0.
                    if (tagLength > 10)
                    {
                        iface = tag.substring(0, tagLength - 8);
                        currentStats.tag = Long.decode(iface).intValue();
                    }
                    else
                    {
                        currentStats.tag = 0; // no tag
                    }

                    // Only rows whose tag decodes to 0 are stored. Tagged rows, and rows on
                    // interfaces other than Wi-Fi, mobile or VPN, are dropped, but their index
                    // still advances lastIdx.
                    if (currentStats.tag == 0)
                    {
                        currentStats.uid = reader.readInt();
                        currentStats.set = reader.readInt();

                        currentStats.rxBytes = reader.readLong();
                        currentStats.extraCounterG = reader.readLong();
                        currentStats.txBytes = reader.readLong();

                        // packet counters
                        currentStats.extraCounterI = reader.readLong();
                        currentStats.extraCounterJ = reader.readLong();
                        currentStats.extraCounterK = reader.readLong();
                        currentStats.extraCounterL = reader.readLong();
                        currentStats.extraCounterM = reader.readLong();
                        currentStats.extraCounterN = reader.readLong();
                        currentStats.extraCounterO = reader.readLong();
                        currentStats.extraCounterP = reader.readLong();
                        currentStats.extraCounterQ = reader.readLong();
                        currentStats.extraCounterR = reader.readLong();
                        currentStats.extraCounterS = reader.readLong();
                        currentStats.extraCounterT = reader.readLong();
                        currentStats.extraCounterU = reader.readLong();

                        currentStats.interfaceType = interfaceType;

                        // add to map
                        results.add(currentStats);
                    }
                }

                // skip to end of line.
                reader.skipLine();

                lastIdx = idx;
            }
        }
        catch (NumberFormatException e)
        {
            throw new IllegalStateException(StringFormatUtil.format("Problem parsing index [%d] [%s]", idx, e.getMessage()), e);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(StringFormatUtil.format("Problem parsing index [%d] [%s]", idx, e.getMessage()), e);
        }
        finally
        {
            if (reader != null)
            {
                reader.close();
            }
        }

        return results;
    }
    
    /**
     * Queries the NetworkStatsManager for the given network type and merges the buckets into the results
     * 
     * @return true if the query ran into a NullPointerException
     */
    @TargetApi(23)
    private boolean queryNetworkStats(int type, long startTime, long endTime, TrafficStatsMap results)
    {
        NetworkStats stats = null;
        
        boolean nullPointerCaught = false;
        
        NetworkContextMonitor contextMonitor = (NetworkContextMonitor) engine.getListenerRegistry(MonitorType.NetworkContextMonitor);
        
        InterfaceType interfaceType = type == ConnectivityManager.TYPE_WIFI ? InterfaceType.Wifi : InterfaceType.Mobile;
        // Wi-Fi is queried with an empty subscriber id and mobile with the monitor's current
        // subscriberId. Any type other than TYPE_WIFI is labelled Mobile.
        String subscriberId = type == ConnectivityManager.TYPE_WIFI ? "" : contextMonitor.contextState.subscriberId;
        String interfaceName = interfaceType.toString();
        
        // Tracker for the bucket epochs to the total bytes in them.
        Map<String, Long> buckets = new TreeMap<String, Long>();
        boolean testBuild = AppUtil.isTestBuild(engine.getContext());
        
        if (testBuild)
        {
        	new StringBuilder().append("NwkStats - start time: ").append(new Date(startTime).toString());
        	new StringBuilder().append("NwkStats - end time: ").append(new Date(endTime).toString());
        }
        
        try
        {
        	// The service is looked up once and reused for later queries.
        	if (networkStatsManager == null)
        	{
        		networkStatsManager = (NetworkStatsManager) engine.getContext().getSystemService(Context.NETWORK_STATS_SERVICE);
        	}
        	stats = networkStatsManager.queryDetails(type, subscriberId, startTime, endTime);
        	
        	while (stats.hasNextBucket())
        	{
        		NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        		stats.getNextBucket(bucket);
        		
        		int uid = bucket.getUid();
        		
        		// Discard removed apps
        		if (uid == NetworkStats.Bucket.UID_REMOVED)
        		{
        			continue;
        		}
        		
        		long received = bucket.getRxBytes();
        		long sent = bucket.getTxBytes();
        		
        		if (testBuild)
        		{
            		// Tie the bucket epoch to the total bytes in the epoch.
            		String epoch = new Date(bucket.getStartTimeStamp()).toString() + " - " + new Date(bucket.getEndTimeStamp()).toString();
            		Long value = buckets.get(epoch);

            		if (value == null)
            		{
            			buckets.put(epoch, new Long(received + sent));
            		}
            		else
            		{
            			buckets.put(epoch, value + (received + sent));
            		}
            	}
        		
        		// Attribute tethering traffic to the tethering super app
        		if (uid == NetworkStats.Bucket.UID_TETHERING)
        		{
        			// Tethered traffic is booked to the tethering super app's uid.
        			uid = SuperApps.SuperAppEnum.ANY_TETHERING.getUid();
        		}
        		
        		// Discard zero byte buckets
        		if (received <= 0 && sent <= 0)
        		{
        			continue;
        		}
        		
        		TrafficStatsEntry currentStats = new TrafficStatsEntry();
        		currentStats.iface = interfaceName;
        		currentStats.tag = -1; // no tag
                currentStats.uid = uid;
                currentStats.set = -1; // no set
                // Negative values are stored as 0.
                currentStats.txBytes = Math.max(0, sent);
                currentStats.rxBytes = Math.max(0, received);
                currentStats.interfaceType = interfaceType;
                
                // Entries are merged by getKey, so several buckets with the same key are summed
                // into one entry.
                TrafficStatsEntry testEntry = results.entries.get(currentStats.getKey());
                if (testEntry != null)
                {
                	testEntry.addRxBytes(currentStats.rxBytes);
                	testEntry.addTxBytes(currentStats.txBytes);
                }
                else
                {
                	results.entries.put(currentStats.getKey(), currentStats);
                }
        	}
        }
        catch (RemoteException e)
        {
        	Logger.error("StatsFactory", "Caught a RemoteException. e: " + e.getMessage());
        }
        catch (NullPointerException e)
        {
        	// Only a NullPointerException reports failure. A RemoteException is logged and counts
        	// as success, so it does not use up the query budget.
        	nullPointerCaught = true;
        	Logger.error("StatsFactory", "Caught a NullPointerException. e: " + e.getMessage());
        }
        finally
        {
        	if (stats != null)
        	{
        		// The stats are closed even after an exception.
        		stats.close();
        	}
        	
        	if (AppUtil.isTestBuild(engine.getContext()))
        	{
        		for (Map.Entry<String, Long> entry : buckets.entrySet())
        		{
        			long totalBytes = entry.getValue();
        			new StringBuilder().append("NwkStats - ").append(entry.getKey()).append(" : ").append(entry.getValue());
        		}
        	}
        }
        
        return nullPointerCaught;
    }
    
    private static void logInterfaceTypes(Map<String, InterfaceType> interfaceTypes)
    {
        for (Map.Entry<String, InterfaceType> entry : interfaceTypes.entrySet())
        {
            Logger.warn("StatsFactory", Logger.format("Interface [%s] => Type [%s]", entry.getKey(), entry.getValue().name()));
        }
    }
    
    /**
     * Returns the type of the given interface. Refreshes the known interfaces if the interface is missing, and
     * assumes a type from its name if it is still unknown. Interfaces not yet persisted are stored.
     * 
     * @param iface Network interface name
     */
    public final InterfaceType getInterfaceType(String iface)
    {
    	InterfaceType typeAssumed = null;
    	
		// Always start with an update of known network interfaces
		if (interfaceTypes == null)
		{
			interfaceTypes = appendKnownInterfaceTypes2();
		}
		else if (! interfaceTypes.containsKey(iface))
		{
			// If we have the interface map but we don't have the specific interface in there then re-update map
			interfaceTypes.putAll(appendKnownInterfaceTypes2());
		}
    	
		InterfaceType typeFound = interfaceTypes.get(iface);
		InterfaceType type = typeFound;
		
		if (type == null)
		{
			// Names still unknown after the refresh get a type guessed from the name, Unknown by
			// default. The guess is cached so it is not repeated.
			type = InterfaceType.fromNameOrDefault(iface, InterfaceType.Unknown);
			interfaceTypes.put(iface, type);
			typeAssumed = type;
		}
		
		// Load the persisted interfaces once
		if (persistedInterfaces == null)
		{
			persistedInterfaces = new HashMap<String, PersistedInterface>();
			
			// Loaded once per instance. A missing or unreadable value leaves the map empty.
			String json = engine.getEngine().getStringValue("network_interfaces", "");
			
			List<PersistedInterface> list = null;
			try
			{
				Type type2 = new TypeToken<List<PersistedInterface>>(){}.getType();
				list = (List<PersistedInterface>) new Gson().fromJson(json, type2);
			}
			catch(JsonSyntaxException e1)
			{
				Logger.error("StatsFactory", "Caught JsonSyntaxException when reading network interfaces from persistent store. " + e1.getMessage());
			}
			catch (Exception e)
			{
				Logger.error("StatsFactory", "Caught an exception when reading network interfaces from persistent store. " + e.getMessage());
			}
			
			if (list != null && ! list.isEmpty())
			{
				for (PersistedInterface persistedInterface : list)
				{
					persistedInterfaces.put(persistedInterface.interfaceName, persistedInterface);
				}
			}
		}
		
		// Persist every interface not stored yet
		if (! persistedInterfaces.containsKey(iface))
		{
			PersistedInterface persisted = new PersistedInterface();
			
			if (iface != null)
			{
				persisted.interfaceName = iface;
			}
			else
			{
				persisted.interfaceName = "";
			}
			
			// interfaceType records a type found in the known map, and assumedType one guessed
			// from the name. The other field stays "".
			if (typeFound != null)
			{
				persisted.interfaceType = typeFound.toString();
			}
			else
			{
				persisted.interfaceType = "";
			}
			
			if (typeAssumed != null)
			{
				persisted.assumedType = typeAssumed.toString();
			}
			else
			{
				persisted.assumedType = "";
			}
			
			// iface may be null here. HashMap accepts a null key, while the stored record uses "".
			persistedInterfaces.put(iface, persisted);
			
			List<PersistedInterface> list = new ArrayList<PersistedInterface>();
			for (Map.Entry<String, PersistedInterface> entry : persistedInterfaces.entrySet())
			{
				list.add(entry.getValue());
			}
			String json = new Gson().toJson(list);
			// JSON longer than 2048 characters is stored as "", which Gson reads back as no list.
			// The next instance then starts with an empty persisted map.
			if (json == null || json.length() > 2048)
			{
				json = "";
			}
			
			engine.getEngine().getContextByKey("network_interfaces", json);
		}
		
		return type;
    }
}

/*
 * Writes the active data plan and a list of the device's network interfaces as JSON. The plan
 * comes from the context, which must implement IDataManagerServiceActivity; any other context
 * fails the cast, so generate returns false. Each interface gets its flags, MTU, hardware address
 * and an array of its addresses, built through writeAddress. Byte arrays are rendered as
 * colon-separated hex by formatHardwareAddress.
 */
package com.velnovel.android.da.client.common.report;

import android.content.Context;
import android.os.Build;
import android.util.JsonWriter;

import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.interfaces.IDataManagerServiceActivity;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringFormatUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;

public final class NetworkReport extends BaseReport
{
    public NetworkReport(Context context)
    {
        super(context);
    }
    
    @Override
    public final String getFileName() { return "network.json"; }

    @Override
    protected final void writeContent(JsonWriter jsonWriter) throws IOException
    {
        jsonWriter.beginObject();
        {
            // Runs on whichever thread calls generate. A ClassCastException here is caught by
            // serializeToTempFile like any other failure.
            PlanConfig activePlan = ((IDataManagerServiceActivity)context).syncFetchActivePlan();
            jsonWriter.name("active_plan_config"); jsonWriter.beginObject();
            {
                // Enums are written by name(), and the start date as epoch milliseconds. A null
                // enum or date throws here, which also fails the whole report.
                jsonWriter.name("plan_mode_type").value(activePlan.getPlanModeType().name());
                jsonWriter.name("usage_limit_adjustment").value(activePlan.getPlanAdjustmentValueAtTime(null));
                jsonWriter.name("interval_count").value(activePlan.getIntervalCount());
                jsonWriter.name("is_configured").value(activePlan.getIsConfigured());
                jsonWriter.name("is_recurring").value(activePlan.getIsRecurring());
                jsonWriter.name("is_roaming").value(activePlan.getIsRoaming());
                jsonWriter.name("is_rollover").value(activePlan.getIsRollover());
                jsonWriter.name("is_shared").value(activePlan.getIsShared());
                jsonWriter.name("usage_limit").value(activePlan.getUsageLimit());
                jsonWriter.name("interval_type").value(activePlan.getIntervalType().name());
                jsonWriter.name("start_date").value(activePlan.getStartDate().getTime());
                jsonWriter.name("usage_category").value(activePlan.getUsageCategory().name());
            }
            jsonWriter.endObject();
            jsonWriter.name("interfaces"); jsonWriter.beginArray();
            {
                // A SocketException from here is an IOException and propagates out of
                // writeContent, failing the report.
                Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
                while (networkInterfaceEnumeration.hasMoreElements())
                {
                    NetworkInterface networkInterface = networkInterfaceEnumeration.nextElement();
                    String displayName = networkInterface.getDisplayName();
                    jsonWriter.beginObject();
                    {
                        jsonWriter.name("display_name").value(displayName);
                        jsonWriter.name("mtu").value(networkInterface.getMTU());
                        jsonWriter.name("is_loopback").value(networkInterface.isLoopback());
                        jsonWriter.name("is_p2p").value(networkInterface.isPointToPoint());
                        jsonWriter.name("name").value(networkInterface.getName());
                        // NetworkInterface.getIndex exists only from API 19, so older devices omit
                        // this entry.
                        if (Build.VERSION.SDK_INT >= 19) { jsonWriter.name("").value(networkInterface.getIndex()); }
                        jsonWriter.name("is_up").value(networkInterface.isUp());
                        jsonWriter.name("is_virtual").value(networkInterface.isVirtual());
                        jsonWriter.name("supports_multicast").value(networkInterface.supportsMulticast());
                        // Interfaces without a hardware address, such as loopback, give null here,
                        // and JsonWriter writes a JSON null for that value.
                        jsonWriter.name("hardware_address").value(formatHardwareAddress(networkInterface.getHardwareAddress()));
                        jsonWriter.name("interface_addresses"); jsonWriter.beginArray();
                        {
                            List<InterfaceAddress> interfaceAddressList = networkInterface.getInterfaceAddresses();
                            for (InterfaceAddress interfaceAddress : interfaceAddressList)
                            {
                                jsonWriter.beginObject();
                                {
                                    // A short count of prefix bits, e.g. 24 for a /24 IPv4
                                    // network.
                                    jsonWriter.name("network_prefix_length").value(interfaceAddress.getNetworkPrefixLength());
                                    writeAddress(jsonWriter, "address", interfaceAddress.getAddress());
                                    // IPv6 addresses have no broadcast, so this key is then left
                                    // out rather than written as null.
                                    writeAddress(jsonWriter, "broadcast", interfaceAddress.getBroadcast());
                                }
                                jsonWriter.endObject();
                            }
                        }
                        jsonWriter.endArray();
                    }
                    jsonWriter.endObject();
                }
            }
            jsonWriter.endArray();
        }
        jsonWriter.endObject();
    }

    /**
     * Writes nothing, not even the key, when address is null. Otherwise it writes an object
     * holding the textual host address and the raw address bytes in the same hex form as hardware
     * addresses.
     */
    private static void writeAddress(JsonWriter jsonWriter, String name, InetAddress address) throws IOException
    {
        if (address != null)
        {
            jsonWriter.name(name);
            jsonWriter.beginObject();
            {
                jsonWriter.name("host_address").value(address.getHostAddress());
                jsonWriter.name("address").value(formatHardwareAddress(address.getAddress()));
            }
            jsonWriter.endObject();
        }
    }
    
    /**
     * Returns null for a null or empty array. Otherwise each byte becomes two uppercase hex digits
     * and a colon goes before every byte but the first, because the builder is still empty before
     * the first. For example, three bytes give a string shaped like 00:1A:2B.
     */
    private static String formatHardwareAddress(byte[] hardwareAddress)
    {
        String result = null;
        try
        {
            if ((hardwareAddress != null) && (hardwareAddress.length > 0))
            {
                StringBuilder builder = new StringBuilder();
                for (byte octet : hardwareAddress)
                {
                    if (builder.length() > 0) { builder.append(":"); }
                    builder.append(StringFormatUtil.format("%02X", octet));
                }
                result = builder.toString();
            }
        }
        catch (Exception e)
        {
            // A formatting failure is only logged; result stays null and the report continues.
            Logger.error("LeanplumReport", Logger.format("getHardwareAddress(Error [%s])", e.getMessage()));
        }
        return result;
    }
}

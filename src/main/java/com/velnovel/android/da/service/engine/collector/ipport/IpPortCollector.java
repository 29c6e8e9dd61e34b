package com.velnovel.android.da.service.engine.collector.ipport;

import android.os.Message;

import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.service.engine.ThreadedComponent;
import com.velnovel.android.da.service.engine.control.Engine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Debug collector (debug commands 12 and 13): while running it reads the socket tables of
 * /proc/net every ten seconds and logs each remote address and port per uid the first time it is
 * seen.
 */
public class IpPortCollector extends ThreadedComponent
{
    private static final int MSG_COLLECT = 1;
    private static final long COLLECT_INTERVAL = 10000L;
    private static final String[] SOCKET_TABLES = {"tcp", "tcp6", "udp", "udp6"};

    private static volatile IpPortCollector instance;

    /** True between onEngineReady and run2. */
    public volatile boolean running;

    private final Set<String> seen = new HashSet<String>();

    private IpPortCollector()
    {
    }

    public static IpPortCollector getInstance()
    {
        if (instance == null)
        {
            synchronized (IpPortCollector.class)
            {
                if (instance == null)
                {
                    instance = new IpPortCollector();
                }
            }
        }
        return instance;
    }

    @Override
    public final void onEngineReady(Engine engine)
    {
        super.onEngineReady(engine);
        running = true;
        seen.clear();
        sendMessage2(MSG_COLLECT, null);
    }

    @Override
    public final void run2()
    {
        if (!running)
        {
            return;
        }
        running = false;
        stopAndWait();
        super.run2();
    }

    @Override
    protected final void processMessage2(Message msg)
    {
        super.processMessage2(msg);

        if (msg.what == MSG_COLLECT)
        {
            for (String table : SOCKET_TABLES)
            {
                collect(table);
            }
            getScheduler().sendEmptyMessageDelayed(MSG_COLLECT, COLLECT_INTERVAL);
        }
    }

    private void collect(String table)
    {
        File file = new File("/proc/net", table);
        if (!file.canRead())
        {
            return;
        }

        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(file));
            // The first line holds the column names.
            String line = reader.readLine();
            while ((line = reader.readLine()) != null)
            {
                // sl local_address rem_address st tx_queue:rx_queue tr:tm->when retrnsmt uid ...
                String[] columns = line.trim().split("\\s+");
                if (columns.length < 8)
                {
                    continue;
                }
                String remote = toAddress(columns[2]);
                String uid = columns[7];
                if (remote != null && seen.add(table + "|" + uid + "|" + remote))
                {
                    Logger.format("<--> ipPort(%s, uid %s, %s)", table, uid, remote);
                }
            }
        }
        catch (IOException e)
        {
            Logger.warn("IpPortCollector", Logger.format("Cannot read [%s]: %s", file.getPath(), e.getMessage()));
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    // nothing to do
                }
            }
        }
    }

    /**
     * Turns a /proc/net address ("0100007F:0050", little-endian hex) into "127.0.0.1:80"; IPv6
     * addresses keep their hex form. Unconnected sockets (port 0) give null.
     */
    private static String toAddress(String hex)
    {
        int colon = hex.indexOf(':');
        if (colon < 0)
        {
            return null;
        }
        int port;
        try
        {
            port = Integer.parseInt(hex.substring(colon + 1), 16);
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        if (port == 0)
        {
            return null;
        }
        String address = hex.substring(0, colon);
        if (address.length() == 8)
        {
            StringBuilder ip = new StringBuilder();
            for (int i = 6; i >= 0; i -= 2)
            {
                ip.append(Integer.parseInt(address.substring(i, i + 2), 16));
                if (i > 0)
                {
                    ip.append('.');
                }
            }
            address = ip.toString();
        }
        return address + ":" + port;
    }
}

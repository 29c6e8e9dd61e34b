package com.velnovel.android.da.service.engine.stats;

import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * The device's "netstats" system service, which Robolectric does not publish: the framework's own
 * NetworkStatsManager and NetworkStats talk to it. Each uid has one day counter per network
 * (Wi-Fi or mobile) that the test sets; history queries answer it as one bucket.
 */
public final class NetworkStatsDevice {

    private static final Map<String, long[]> counters = new TreeMap<String, long[]>();
    private static int historyReads;

    private NetworkStatsDevice() {
    }

    /** Publishes the service, with the counters set so far; DeviceHost.boot calls it. */
    public static void install() {
        ShadowServiceManager.addBinderService("netstats", INetworkStatsService.class,
                (INetworkStatsService) proxy(INetworkStatsService.class));
    }

    /** Sets the day counters of a uid on Wi-Fi or mobile. */
    public static synchronized void set(boolean wifi, int uid, long rxBytes, long txBytes) {
        counters.put((wifi ? NetworkTemplate.MATCH_WIFI : NetworkTemplate.MATCH_MOBILE) + ":" + uid, new long[] {rxBytes, txBytes});
    }

    /** How often an app's counters were read. */
    public static synchronized int historyReads() {
        return historyReads;
    }

    private static synchronized Object answer(String method, Object[] args) {
        if (method.startsWith("openSession")) {
            return proxy(INetworkStatsSession.class);
        }
        if (method.equals("getRelevantUids")) {
            TreeSet<Integer> uids = new TreeSet<Integer>();
            for (String key : counters.keySet()) {
                uids.add(Integer.valueOf(key.substring(key.indexOf(':') + 1)));
            }
            int[] out = new int[uids.size()];
            int i = 0;
            for (Integer uid : uids) {
                out[i++] = uid;
            }
            return out;
        }
        if (method.equals("getHistoryIntervalForUid")) {
            historyReads++;
            NetworkTemplate template = (NetworkTemplate) args[0];
            long start = (Long) args[5];
            long[] value = counters.get(template.getMatchRule() + ":" + args[1]);
            NetworkStatsHistory.Builder history = new NetworkStatsHistory.Builder(3600000L, 1);
            if (value != null) {
                history.addEntry(new NetworkStatsHistory.Entry(start, 0L, value[0], 1L, value[1], 1L, 0L));
            }
            return history.build();
        }
        return null;
    }

    private static Object proxy(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
            @Override
            public Object invoke(Object self, Method method, Object[] args) {
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? Boolean.valueOf(self == args[0])
                            : method.getName().equals("hashCode") ? Integer.valueOf(System.identityHashCode(self)) : "netstats";
                }
                return answer(method.getName(), args);
            }
        });
    }
}

package com.velnovel.android.da.service.engine.monitor.networkContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.common.sdk.entities.WifiNetwork;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** A connected Wi-Fi network is probed at the backend named by the server_base_url setting. */
@RunWith(RobolectricTestRunner.class)
public class WifiProbeTest {

    @Test
    public void aConnectedWifiNetworkIsProbedAtTheBackendAndKeptPrivate() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("02:00:00:12:34:56");
        shadowOf(info).setSSID("HomeNet");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));

        DeviceHost host = DeviceHost.boot();
        try {
            host.settle();
            assertEquals(1, host.backend.getProbeCount());
            WifiNetwork network = PersistentStoreManager.getInstance().getNetworkByName(info.getSSID());
            assertNotNull(network);
            assertFalse(network.getIsPublic());
        } finally {
            host.shutdown();
        }
    }
}

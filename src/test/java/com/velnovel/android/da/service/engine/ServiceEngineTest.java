package com.velnovel.android.da.service.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.common.EngineConfig;
import com.velnovel.android.da.common.sdk.entities.AppVersion;
import com.velnovel.android.da.service.DataAssistantService;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.monitor.listener.InstalledPackageMonitor;
import com.velnovel.android.da.service.engine.monitor.networkContext.NetworkContextMonitor;
import com.velnovel.android.da.service.engine.monitor.time.SystemTimeMonitor;
import com.velnovel.android.da.service.engine.persistentStore.entities.AppInstallationEvent;
import com.velnovel.android.da.service.engine.persistentStore.entities.AppInstallationEventTypeEnum;
import com.velnovel.android.da.service.engine.alarm.AlertManager;
import com.velnovel.android.da.service.engine.databuffer.DataBufferManager;
import com.velnovel.android.da.service.engine.notification.NotificationManager;
import com.velnovel.android.da.service.engine.planmatcher.PlanMatcherManager;
import com.velnovel.android.da.service.engine.states.CollectorType;
import com.velnovel.android.da.service.engine.states.ManagerType;
import com.velnovel.android.da.service.engine.states.MonitorType;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

/** The engine starts with the service, and system broadcasts reach it. */
@RunWith(RobolectricTestRunner.class)
public class ServiceEngineTest {

    private DeviceHost host;

    @Before
    public void boot() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5");
        host = DeviceHost.boot();
    }

    @After
    public void shutdown() {
        host.shutdown();
    }

    @Test
    public void startingTheServiceOpensTheStoreMakesTheGuidAndStartsTheProfile() throws Exception {
        ServiceEngine engine = ServiceEngine.getInstance();
        assertTrue(DataAssistantService.isRunning());
        assertTrue(engine.isBusy());
        assertTrue(host.app.getDatabasePath("mdm.db").exists());

        StoreFacade store = engine.getEngine();
        String guid = store.getStringValue("guid", "");
        assertEquals(32, guid.length());
        assertTrue(guid, guid.startsWith("000000a1b2c3d4e5"));
        assertEquals(host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), 0).versionName,
                store.getStringValue("mdmversion", ""));

        EngineProfile profile = new EngineProfile(EngineConfig.engineType);
        for (MonitorType type : profile.monitors) {
            assertTrue(type.name(), ((ThreadedComponent) engine.getListenerRegistry(type)).isStarted());
        }
        for (CollectorType type : profile.collectors) {
            assertTrue(type.name(), ((ThreadedComponent) engine.getCollector(type)).isStarted());
        }
        for (ManagerType type : profile.managers) {
            // The shared plan manager has nothing to start (its backend never came).
            if (type != ManagerType.SharedPlanManager) {
                assertTrue(type.name(), manager(type).isStarted());
            }
        }

        // The timer pool runs the reporter's check-in (EngineStarted/NewInstall) 30 s after start:
        // it reaches the backend under the new GUID.
        for (int i = 0; i < 45 && host.backend.getReports(guid).isEmpty(); i++) {
            Thread.sleep(1000);
            host.settle();
        }
        assertFalse(host.backend.getReports(guid).isEmpty());
        assertTrue(host.backend.getReports(guid).get(0).contains("<table table=\"checkin\">"));
    }

    @Test
    public void packageBroadcastsMakeTheEngineRecordInstallAndUpgrade() throws Exception {
        String pkg = "com.example.newapp";
        installPackage(pkg, "1.0", 10001);
        deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));

        InstalledPackageMonitor monitor = (InstalledPackageMonitor) ServiceEngine.getInstance()
                .getListenerRegistry(MonitorType.InstalledPackageMonitor);
        StoreFacade store = ServiceEngine.getInstance().getEngine();
        AppVersion version = monitor.findVersion(pkg);
        AppInstallationEvent event = store.getInstallationEvent(System.currentTimeMillis(), version);
        assertNotNull(event);
        assertEquals(AppInstallationEventTypeEnum.Install, event.type);

        // A replaced package is looked up again only because the broadcast clears what the monitor knows.
        installPackage(pkg, "2.0", 10001);
        assertEquals("1.0", monitor.findVersion(pkg).getVersionString());
        deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + pkg)));
        assertEquals("2.0", monitor.findVersion(pkg).getVersionString());
        event = store.getInstallationEvent(System.currentTimeMillis() + 1, monitor.findVersion(pkg));
        assertEquals(AppInstallationEventTypeEnum.Upgrade, event.type);
    }

    @Test
    public void localeChangeMakesTheEngineLookUpItsAppsAgain() throws Exception {
        String pkg = "com.example.localized";
        installPackage(pkg, "1.0", 10002);
        InstalledPackageMonitor monitor = (InstalledPackageMonitor) ServiceEngine.getInstance()
                .getListenerRegistry(MonitorType.InstalledPackageMonitor);
        assertEquals("1.0", monitor.findVersion(pkg).getVersionString());
        installPackage(pkg, "2.0", 10002);
        host.app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        host.settle();
        assertEquals("2.0", monitor.findVersion(pkg).getVersionString());
    }

    @Test
    public void timeSetBroadcastMeasuresTheClockJump() throws Exception {
        // The wall clock falls an hour behind the time since boot, as when the user sets it back.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        host.app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        host.settle();
        assertEquals(3600000L, SystemTimeMonitor.getLastTimeChangeDelta(), 30000L);
    }

    @Test
    public void connectivityBroadcastStoresTheJoinedWifiAndBootRestartsTheService() throws Exception {
        StoreFacade store = ServiceEngine.getInstance().getEngine();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setSSID("HomeNet");
        shadowOf((WifiManager) host.app.getSystemService(android.content.Context.WIFI_SERVICE)).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertNull(store.findNetwork("00:11:22:33:44:55", info.getSSID()));

        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.settle();
        NetworkContextMonitor monitor = (NetworkContextMonitor) ServiceEngine.getInstance()
                .getListenerRegistry(MonitorType.NetworkContextMonitor);
        assertTrue(monitor.contextState.wifiConnected);
        assertNotNull(store.findNetwork("00:11:22:33:44:55", info.getSSID()));

        // After the system stopped the service, boot brings it back.
        host.service.destroy();
        assertFalse(DataAssistantService.isRunning());
        while (shadowOf(host.app).getNextStartedService() != null) {
            // drop what the app started before
        }
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.settle();
        Intent started = shadowOf(host.app).getNextStartedService();
        assertNotNull(started);
        assertEquals(DataAssistantService.class.getName(), started.getComponent().getClassName());
    }

    private static ThreadedComponent manager(ManagerType type) {
        switch (type) {
            case AlarmManager:
                return AlertManager.getInstance();
            case AngelFishManager:
                return PlanMatcherManager.getInstance();
            case DataBufferManager:
                return DataBufferManager.getInstance();
            default:
                return NotificationManager.getInstance();
        }
    }

    /**
     * Robolectric registers the manifest's receivers with their actions only, not the "package"
     * data scheme the manifest gives PACKAGE_*, so those broadcasts are handed to the receiver the
     * manifest declares for the action, as the system does.
     */
    private void deliver(Intent intent) {
        int delivered = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(host.app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof MdmBroadcastReceiver && wrapper.intentFilter.hasAction(intent.getAction())) {
                wrapper.broadcastReceiver.onReceive(host.app, intent);
                delivered++;
            }
        }
        assertEquals(1, delivered);
        host.settle();
    }

    private void installPackage(String pkg, String versionName, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = versionName;
        info.firstInstallTime = System.currentTimeMillis() - 60000;
        info.lastUpdateTime = info.firstInstallTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        shadowOf(host.app.getPackageManager()).installPackage(info);
    }
}

package com.velnovel.android.da.service.engine.collector.installation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.common.sdk.entities.AppVersion;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreManager;
import com.velnovel.android.da.service.engine.persistentStore.entities.AppInstallationEvent;
import com.velnovel.android.da.service.engine.persistentStore.entities.AppInstallationEventTypeEnum;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallationCollectorTest {

    @Test
    public void packageAddedBroadcastRecordsAnInstallEvent() throws Exception {
        DeviceHost host = DeviceHost.boot();
        try {
            host.sync.acceptTermsOfService(true);
            PackageInfo info = new PackageInfo();
            info.packageName = "com.example.chat";
            info.versionName = "2.1";
            info.firstInstallTime = System.currentTimeMillis() - 1000L;
            info.lastUpdateTime = info.firstInstallTime;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            info.applicationInfo.uid = 10124;
            shadowOf(host.app.getPackageManager()).installPackage(info);
            // Robolectric registers manifest receivers by their actions only (no <data> scheme),
            // so an intent with package data reaches none: the device delivers it to the receivers
            // the manifest declares for it, as the system does.
            Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.chat"));
            List<ResolveInfo> receivers = host.app.getPackageManager().queryBroadcastReceivers(added, 0);
            assertEquals(1, receivers.size());
            for (ResolveInfo receiver : receivers) {
                ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(host.app, added);
            }
            host.settle();

            AppVersion version = null;
            for (AppVersion stored : PersistentStoreManager.getInstance().getAllVersions()) {
                if ("com.example.chat".equals(stored.getApp().getPackageName())) {
                    version = stored;
                }
            }
            assertNotNull("no version stored for the new package", version);
            AppInstallationEvent event = PersistentStoreManager.getInstance().getInstallationEvent(System.currentTimeMillis() + 1000L, version);
            assertNotNull("no installation event", event);
            assertEquals(AppInstallationEventTypeEnum.Install, event.type);
            assertEquals(info.firstInstallTime, event.date.getTime());
        } finally {
            host.shutdown();
        }
    }
}

package com.velnovel.android.da.service.engine.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.service.engine.stats.DataUsageCollectorTest;
import com.velnovel.android.da.service.engine.stats.NetworkStatsDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {

    static android.app.NotificationManager notifications(DeviceHost host) {
        return (android.app.NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The text the persistent notification shows for the mobile plan. */
    static String mobileText(DeviceHost host) {
        Notification persistent = shadowOf(notifications(host)).getNotification(100);
        if (persistent == null || persistent.contentView == null) {
            return null;
        }
        TextView text = (TextView) persistent.contentView.apply(host.app, new FrameLayout(host.app))
                .findViewById(host.app.getResources().getIdentifier("mobile_text_data", "id", host.app.getPackageName()));
        return text.getText().toString();
    }

    @Test
    public void persistentNotificationShowsThePlansUsage() throws Exception {
        NetworkStatsDevice.set(false, DataUsageCollectorTest.VIDEO_UID, 1000, 100);
        final DeviceHost host = DataUsageCollectorTest.bootWithApp();
        try {
            host.sync.acceptTermsOfService(true);
            final String before = mobileText(host);
            NetworkStatsDevice.set(false, DataUsageCollectorTest.VIDEO_UID, 2001000, 100);
            assertTrue(DataUsageCollectorTest.await(host, new DataUsageCollectorTest.Condition() {
                public boolean holds() {
                    String now = mobileText(host);
                    return now != null && !now.equals(before);
                }
            }));
            // 2 000 000 bytes used since the start.
            assertEquals("1.91 MB used", mobileText(host));
        } finally {
            host.shutdown();
        }
    }
}

package com.velnovel.android.da.service.engine.planmatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.R;
import com.velnovel.android.da.common.sdk.entities.AvailablePlan;
import com.velnovel.android.da.common.sdk.entities.AvailableRegion;
import com.velnovel.android.da.common.sdk.entities.PlanMatcherResponse;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.sdk.enums.AsyncMessageEnum;
import com.velnovel.android.da.common.sdk.implementation.Callback;
import com.velnovel.android.da.service.engine.control.ServerResponseCallback;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Update check, metadata and plan matcher requests of the engine against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlanMatcherManagerTest {

    private DeviceHost host;

    @After
    public void shutdown() {
        if (host != null) {
            host.shutdown();
        }
    }

    private String awaitStored(String key) throws Exception {
        for (int i = 0; i < 10; i++) {
            String value = host.sync.fetchPreference(key, "");
            if (value != null && !value.isEmpty()) {
                return value;
            }
            host.settle();
        }
        return "";
    }

    @Test
    public void theUpdateCheckAndMetadataStoreTheVersionsAndRaiseTheNewVersionNotification() throws Exception {
        host = DeviceHost.boot();
        // The engine's hourly timer runs this once a day.
        PlanMatcherManager manager = PlanMatcherManager.getInstance();
        manager.getScheduler().post(new DeviceInfoUploadTask(manager, new UpdateCheckCallback(manager)));

        assertEquals("7.6.0", awaitStored("latest_mdm_version_display_name"));
        assertEquals("7.0.0", awaitStored("app_minimal_version"));
        assertEquals("6.0.0", awaitStored("minimal_app_version_forced"));
        assertEquals("7.6.0", awaitStored("last_promoted_version"));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(13376);
        assertNotNull(notification);
        assertEquals(host.app.getString(R.string.AboutScreen_ButtonTitle_NewVersionAvailable),
                String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    @Test
    public void regionsAndPlansFetchedForTheSimCountryAreStored() throws Exception {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso("cn");
        shadowOf(telephony).setNetworkCountryIso("cn");
        host = DeviceHost.boot();
        // Regions as the daily plan check asks for them (PlanMatcherManager.checkForNewPlans), then the
        // plans as the plan screens ask for them.
        final List<String> codes = new java.util.concurrent.CopyOnWriteArrayList<String>();
        PlanMatcherManager.getInstance().addResponseCallback(new ServerResponseCallback() {
            @Override
            public void onResponseCode(ServerResponseCodeEnum code) {
                codes.add("Regions " + code);
            }
        });
        Callback.getInstance().setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == AsyncMessageEnum.PlanMatcherResponse.toMessageCode()) {
                    PlanMatcherResponse response = (PlanMatcherResponse) message.obj;
                    codes.add(response.getRequestType() + " " + response.getServerResponseCode());
                }
            }
        });
        for (int i = 0; i < 10 && codes.isEmpty(); i++) {
            host.settle();
        }
        host.async.sendPlansFetchRequest(Callback.getInstance());
        for (int i = 0; i < 10 && codes.size() < 3; i++) {
            host.settle();
        }
        assertEquals("[Regions Ok, SendPlansRequest Ok, SendPlanDetailsRequest Ok]", codes.subList(0, 3).toString());
        List<String> regions = new ArrayList<String>();
        for (AvailableRegion region : host.sync.fetchAvailableRegions()) {
            regions.add(region.getRegionCode());
        }
        assertEquals("[BJ, GD, SH]", new java.util.TreeSet<String>(regions).toString());
        List<String> plans = new ArrayList<String>();
        for (AvailablePlan plan : PersistentStoreManager.getInstance().getAllPlans()) {
            plans.add(plan.getPlanId());
        }
        assertEquals("[cm-4g-58, cm-basic-18, cu-ice-39]", new java.util.TreeSet<String>(plans).toString());
    }
}

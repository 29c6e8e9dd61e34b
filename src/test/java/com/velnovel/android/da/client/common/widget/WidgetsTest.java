package com.velnovel.android.da.client.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.activity.WidgetPlansConfigActivity;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.Usage;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.WidgetConfig;
import com.velnovel.android.da.common.util.UsageFormatter;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreManager;

import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widgets, drawn from the engine's WIDGET_UPDATE broadcast. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private static final long USED = 300L * 1024 * 1024;

    private DeviceHost host;
    private ShadowAppWidgetManager widgets;
    private String usedText;

    @Before
    public void setUp() throws Exception {
        host = DeviceHost.boot();
        host.sync.acceptTermsOfService(true);
        PlanConfig plan = host.sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -3);
        plan.setStartDate(start.getTime());
        plan.setIntervalType(IntervalTypeEnum.Monthly);
        plan.setIntervalCount(1);
        plan.setIsRecurring(true);
        plan.setUsageLimit(1024L * 1024 * 1024);
        plan.setIsConfigured(true);
        assertTrue(host.sync.updatePlan(plan));
        Usage usage = new Usage();
        usage.setPlanConfig(plan);
        usage.setUsageCategory(UsageCategoryEnum.Data);
        usage.setUsageTimestamp(new Date(System.currentTimeMillis() - 3600 * 1000L));
        usage.setIngressUsage(USED);
        assertTrue(PersistentStoreManager.getInstance().addUsage(usage));
        host.settle();
        widgets = shadowOf(AppWidgetManager.getInstance(host.app));
        usedText = UsageFormatter.usageSummary(host.app, USED).toString();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void widgetsShowThePlanAndPlansWidgetIsConfiguredPagedAndRemoved() throws Exception {
        int id = widgets.createWidget(Widget2x1.class, R.layout.widget_2x1);
        host.settle();
        assertNotNull(PersistentStoreManager.getInstance().getWidgetById(id));
        assertTrue(DeviceHost.texts(widgets.getViewFor(id)).toString(),
                DeviceHost.texts(widgets.getViewFor(id)).contains(usedText));

        // A plans widget is stored only once its config screen has run.
        id = widgets.createWidget(WidgetPlans.class, R.layout.widget_plans);
        host.settle();
        assertNull(PersistentStoreManager.getInstance().getWidgetById(id));
        host.launch(WidgetPlansConfigActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        WidgetConfig config = PersistentStoreManager.getInstance().getWidgetById(id);
        assertNotNull(config);
        assertEquals(1, config.getType());
        assertEquals(0, config.getPage());
        assertTrue(DeviceHost.texts(widgets.getViewFor(id)).toString(),
                DeviceHost.texts(widgets.getViewFor(id)).contains(usedText));

        // Tapping the right side pages on to the Wi-Fi plan; the engine keeps the page.
        widgets.getViewFor(id).findViewById(R.id.tap_area_right).performClick();
        host.settle();
        assertEquals(1, PersistentStoreManager.getInstance().getWidgetById(id).getPage());
        assertTrue(DeviceHost.texts(widgets.getViewFor(id)).contains(host.app.getString(R.string.Widget_WifiUsage)));

        widgets.getAppWidgetProviderFor(id).onReceive(host.app,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        host.settle();
        assertNull(PersistentStoreManager.getInstance().getWidgetById(id));
    }
}

/*
 * Configures a newly placed home-screen widget. onCreate builds a WidgetConfig from the widget id
 * in the launch extras and the default widget size, and sets the result returned to the widget
 * host. Once the engine connects, the config is saved through the sync service and the activity
 * finishes. The result starts as RESULT_CANCELED and becomes RESULT_OK only with a valid id. A
 * failed save turns it back to canceled.
 */
package com.velnovel.android.da.client.common.activity;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.RemoteException;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.application.DataAssistantApplication;
import com.velnovel.android.da.client.common.data.TrackingEvent;
import com.velnovel.android.da.client.common.utils.PageTracker;
import com.velnovel.android.da.common.sdk.entities.WidgetConfig;
import com.velnovel.android.da.common.util.Logger;

public class WidgetPlansConfigActivity extends UsageViewBaseActivity
{
    private final WidgetConfig widgetConfig;

    public WidgetPlansConfigActivity()
    {
        widgetConfig = new WidgetConfig();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set first so that backing out, or finishing on missing extras or an invalid id, returns
        // a canceled result.
        setResult(RESULT_CANCELED);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            Resources resources = getResources();

            widgetConfig.setType(1);
            widgetConfig.setId(extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
            widgetConfig.setPage(0);
            // getDimension returns pixels; dividing by density and flooring gives dp. Example:
            // 330.0 px at density 3.0 stores a width of 110.
            final float dpiScaleFactor = resources.getDisplayMetrics().density;
            widgetConfig.setWidth((int) Math.floor(resources.getDimension(R.dimen.widget_normal_min_width) / dpiScaleFactor));
            widgetConfig.setHeight((int) Math.floor(resources.getDimension(R.dimen.widget_normal_min_height) / dpiScaleFactor));
            if (widgetConfig.getId() != AppWidgetManager.INVALID_APPWIDGET_ID)
            {
                PageTracker.trackEvent(this,TrackingEvent.AddWidget);
                // Make sure we pass back the original appWidgetId
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
                setResult(RESULT_OK, resultValue);
            }
            else
            {
                Logger.error("WidgetPlansConfig", "Invalid widget id");
                finish();
            }
        }
        else
        {
            Logger.error("WidgetPlansConfig", "No widget extras");
            finish();
        }
    }

    /**
     * Saves the config built in onCreate and finishes whether or not the save works; only a
     * RemoteException changes the result, back to canceled.
     */
    @Override
    protected final void onConnectedToEngine() {
        super.onConnectedToEngine();

        try
        {
            Logger.format("Saving new widget (%s)", widgetConfig.toString());
            DataAssistantApplication.getSyncService().addWidgetConfig(widgetConfig);
        }
        catch (RemoteException e)
        {
            Logger.error("WidgetPlansConfig",
                    Logger.format("Error saving widget (%s)", widgetConfig.toString()));
            setResult(RESULT_CANCELED);
        }

        finish();
    }
}

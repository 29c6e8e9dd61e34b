package com.velnovel.android.da.client.common.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.velnovel.android.da.common.sdk.Intents;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.WidgetConfig;
import com.velnovel.android.da.common.sdk.entities.WidgetData;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.UsageFormatter;

import java.security.InvalidParameterException;

/**
 * PURPOSE: Base of the home screen widget providers. The engine keeps a WidgetConfig per placed
 * widget and broadcasts WIDGET_UPDATE with the usage data (extra "widget_data") and the configs
 * (extra "widget_configs") whenever usage or plans change. A newly placed widget is announced to
 * the engine with WIDGET_CONFIG_CHANGED, a removed one with WIDGET_REMOVED.
 */
public abstract class WidgetAbstract
		extends AppWidgetProvider
{
	/** Config type of the usage widgets (2x1, 3x1, 4x1); WidgetPlans uses type 1. */
	protected int getWidgetType ()
	{
		return 0;
	}

	protected final AppWidgetManager getAppWidgetManager (Context context)
	{
		return AppWidgetManager.getInstance (context);
	}

	protected final AppWidgetManager getWidgetManager (Context context)
	{
		return getAppWidgetManager (context);
	}

	@Override
	public void onReceive (Context context, Intent intent)
	{
		// Dispatches the system widget actions to onUpdate / onDeleted.
		super.onReceive (context, intent);

		if (Intents.WIDGET_UPDATE.equals (intent.getAction ()) &&
			intent.hasExtra (Intents.WidgetExtras.WIDGET_DATA))
		{
			WidgetData widgetData = intent.getParcelableExtra (Intents.WidgetExtras.WIDGET_DATA);

			if (widgetData != null)
			{
				updateWidget (context, widgetData);
			}
		}
	}

	/**
	 * Draws this provider's widgets from the engine's data. Providers that draw each widget from
	 * its own config in onReceive (WidgetPlans) keep this as it is.
	 */
	protected void updateWidget (Context context, WidgetData widgetData)
	{
	}

	/**
	 * Fills the usage views with the mobile plan's usage and pushes them to the given widgets.
	 */
	protected final void updateWidgetViews (Context context, WidgetData widgetData, int[] appWidgetIds, RemoteViews views)
	{
		// A formatting failure is only logged; the views are still pushed.
		try
		{
			UsageFormatter.updateWidget (context, views, widgetData, PlanModeTypeEnum.Mobile);
		}
		catch (InvalidParameterException ex)
		{
			Logger.error ("WidgetAbstract", Logger.format ("Error [%s]", ex.getMessage ()));
		}

		getAppWidgetManager (context).updateAppWidget (appWidgetIds, views);
	}

	/**
	 * Announces each widget to the engine, which stores its config and answers with WIDGET_UPDATE.
	 * Plans widgets are stored by WidgetPlansConfigActivity with their page, so only the usage
	 * widgets are announced here.
	 */
	@Override
	public void onUpdate (Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		super.onUpdate (context, appWidgetManager, appWidgetIds);

		if (getWidgetType () != 0)
		{
			return;
		}

		for (int appWidgetId : appWidgetIds)
		{
			WidgetConfig widgetConfig = new WidgetConfig ();
			widgetConfig.setId (appWidgetId);
			widgetConfig.setType (getWidgetType ());
			widgetConfig.setPage (0);

			Intent configIntent = new Intent (Intents.WIDGET_CONFIG_CHANGED);
			configIntent.putExtra (Intents.WidgetExtras.WIDGET_CONFIG, widgetConfig);
			context.sendBroadcast (configIntent);
		}
	}

	/**
	 * Tells the engine to drop the configs of the removed widgets.
	 */
	@Override
	public void onDeleted (Context context, int[] appWidgetIds)
	{
		super.onDeleted (context, appWidgetIds);

		Intent removedIntent = new Intent (Intents.WIDGET_CONFIG_REMOVED);
		removedIntent.putExtra (Intents.WidgetExtras.WIDGET_IDS, appWidgetIds);
		context.sendBroadcast (removedIntent);
	}
}

/*
 * Home-screen widget provider for plan usage. An update broadcast carries usage data plus
 * per-widget configs. For each config of this widget type whose id is still placed on screen, the
 * provider builds RemoteViews, fills them through UsageFormatter for the page's plan mode, and
 * wires three tap areas. The left and right taps return here as previous and next page actions.
 * These only cycle the page in the config and broadcast it as changed, because drawing happens
 * only on the update action.
 */
package com.velnovel.android.da.client.common.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.velnovel.android.da.R;
import com.velnovel.android.da.common.sdk.Intents;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.WidgetConfig;
import com.velnovel.android.da.common.sdk.entities.WidgetData;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.UsageFormatter;

import java.security.InvalidParameterException;
import java.util.List;

/**
 * PURPOSE: Widget for mobile/wifi/roaming plans
 */
public class WidgetPlans
		extends WidgetAbstract
{
	/**
	 * onReceive compares each config's type against 1, so only configs of type 1 are drawn by this
	 * provider.
	 */
	@Override
	protected int getWidgetType ()
	{
		return 1;
	}

	@Override
	public void onReceive (Context context, Intent intent)
	{
		Logger.format ("<--> onReceive()", intent.getAction ());

		// The base receiver runs first for every action; the branches below react only to this
		// app's own widget actions.
		super.onReceive (context, intent);

		if ("com.velnovel.android.da.WIDGET_UPDATE".equals (intent.getAction ()))
		{
			// Both extras must be present and the config list non-empty, otherwise the update
			// broadcast does nothing.
			if (intent.hasExtra ("widget_data") &&
				intent.hasExtra ("widget_configs"))
			{
				WidgetData widgetData = intent.getParcelableExtra ("widget_data");
				List<WidgetConfig> widgetConfigs = intent.getParcelableArrayListExtra ("widget_configs");

				if (widgetData != null &&
					widgetConfigs != null &&
					widgetConfigs.size () > 0)
				{
					AppWidgetManager widgetManager = getWidgetManager (context);
					// These are the ids currently bound to this provider; a config whose id is not
					// in this array is logged and skipped rather than drawn.
					int[] widgetIds = getWidgetManager (context).getAppWidgetIds (new ComponentName (context, WidgetPlans.class));

					if (widgetIds != null &&
						widgetIds.length > 0)
					{
						Logger.format ("<--> update(Widgets [%d]", widgetIds.length);

						for (WidgetConfig widget : widgetConfigs)
						{
							if (widget.getType () == 1)
							{
								boolean doesWidgetExist = false;

								for (int i = 0; i < widgetIds.length; i++)
								{
									if (widgetIds[i] == widget.getId ())
									{
										doesWidgetExist = true;
										break;
									}
								}

								if (!doesWidgetExist)
								{
									// TODO - Should we write something to the remote view to inform user it's gone?
									Logger.error ("WidgetPlans", Logger.format ("Widget no longer exists (%s)", widget.toString ()));
								}
								else
								{
									RemoteViews views = new RemoteViews (context.getPackageName (),
																		R.layout.widget_plans);

									// Show the small widget if the size meets that criteria
									if (widget.getWidth () > 0 &&
										widget.getWidth () < 180)
									{
										// A reported width strictly between 0 and 180 picks the
										// small layout; a width of 0 or less keeps the full one.
										views = new RemoteViews (context.getPackageName (),
																R.layout.widget_plans_small);
									}

									PlanModeTypeEnum modeType = PlanModeTypeEnum.Mobile;

									// Page 0, 1 and 2 select Mobile, Wifi and Roaming; any other
									// page keeps the Mobile default.
									switch (widget.getPage ())
									{
										case 0:
										{
											modeType = PlanModeTypeEnum.Mobile;
											break;
										}
										case 1:
										{
											modeType = PlanModeTypeEnum.Wifi;
											break;
										}
										case 2:
										{
											modeType = PlanModeTypeEnum.Roaming;
											break;
										}
									}

									// A formatter failure is only logged; the tap handlers are
									// still attached and the views are still pushed.
									try
									{
										UsageFormatter.updateWidget (context, views, widgetData, modeType);
									}
									catch (InvalidParameterException ex)
									{
										Logger.error ("WidgetPlans", Logger.format ("Error [%s]", ex.getMessage ()));
									}

									// TODO - Can also add onClick() for IconPlan, and IconUnlimited?

									Intent clickIntent = new Intent (context, WidgetPlans.class);
									clickIntent.setAction ("com.velnovel.android.da.WIDGET_NEXT_PAGE");
									// Using the widget id as data makes each widget's intents
									// differ, so FLAG_UPDATE_CURRENT cannot give one widget's
									// pending intent another widget's config.
									clickIntent.setData (Uri.parse (String.valueOf (widget.getId ())));
									clickIntent.putExtra ("widget_config", widget);

									PendingIntent clickPending = PendingIntent.getBroadcast (context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
									views.setOnClickPendingIntent (R.id.tap_area_right, clickPending);

									clickIntent = new Intent (context, WidgetPlans.class);
									clickIntent.setAction ("com.velnovel.android.da.WIDGET_PREV_PAGE");
									clickIntent.setData (Uri.parse (String.valueOf (widget.getId ())));
									clickIntent.putExtra ("widget_config", widget);

									// Distinct request codes 0 and 1 keep the next and previous
									// pending intents apart, even though both target this receiver
									// with the same data.
									clickPending = PendingIntent.getBroadcast (context, 1, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
									views.setOnClickPendingIntent (R.id.tap_area_left, clickPending);

									// The middle tap opens this app's launcher activity by
									// explicit component.
									clickIntent = new Intent (Intent.ACTION_MAIN);
									clickIntent.setComponent (new ComponentName (Intents.THIS_APP_PACKAGE,
																				"com.velnovel.android.da.client.common.activity.LauncherActivity"));

									clickPending = PendingIntent.getActivity (context, 2, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
									views.setOnClickPendingIntent (R.id.tap_area_middle, clickPending);

									widgetManager.updateAppWidget (widget.getId (), views);
								}
							}
						}
					}
				}
			}
		}
		else if ("com.velnovel.android.da.WIDGET_NEXT_PAGE".equals (intent.getAction ()) &&
				 intent.hasExtra ("widget_config"))
		{
			WidgetConfig widget = intent.getParcelableExtra ("widget_config");

			int currentPage = widget.getPage ();
			int newPage = (currentPage + 1);

			// Forward wrap over three pages: 0 to 1, 1 to 2, 2 to 0.
			if (newPage > 2)
				newPage = 0;

			widget.setPage (newPage);

			Intent updateIntent = new Intent ("com.velnovel.android.da.WIDGET_CONFIG_CHANGED");
			updateIntent.putExtra ("widget_config", widget);
			// Only the changed config is sent out; this receiver redraws on the update action, not
			// here.
			context.sendBroadcast (updateIntent);
		}
		else if ("com.velnovel.android.da.WIDGET_PREV_PAGE".equals (intent.getAction ()) &&
				 intent.hasExtra ("widget_config"))
		{
			WidgetConfig widget = intent.getParcelableExtra ("widget_config");

			int currentPage = widget.getPage ();
			int newPage = (currentPage - 1);

			// Backward wrap: 2 to 1, 1 to 0, 0 to 2.
			if (newPage < 0)
				newPage = 2;

			widget.setPage (newPage);

			Intent updateIntent = new Intent ("com.velnovel.android.da.WIDGET_CONFIG_CHANGED");
			updateIntent.putExtra ("widget_config", widget);
			context.sendBroadcast (updateIntent);
		}
	}
}

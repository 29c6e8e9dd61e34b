/*
 * An app widget provider for the 2x1 layout. Given new widget data, it finds every placed instance
 * of this provider. If there are any, it builds one RemoteViews from widget_2x1 and hands the ids,
 * the data and the views to updateWidgetViews from WidgetAbstract.
 */
package com.velnovel.android.da.client.common.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import com.velnovel.android.da.R;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.sdk.entities.WidgetData;

public class Widget2x1 extends WidgetAbstract
{
    @Override
    protected final void updateWidget(final Context context, final WidgetData widgetData)
    {
        final AppWidgetManager appWidgetManager = getAppWidgetManager(context);

        // The ids are looked up by this class's component, so only 2x1 instances are updated here.
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, Widget2x1.class));

        // With a null or empty id array, nothing is logged or built.
        if ((appWidgetIds != null) && (appWidgetIds.length > 0))
        {
            Logger.format("<--> update(Widgets [%d]", appWidgetIds.length);

            // Build the widget update for 2x1 layout.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_2x1);
            
            // Update the widgets with the new data.                              
            updateWidgetViews(context, widgetData, appWidgetIds, views);          
        }
    }
}

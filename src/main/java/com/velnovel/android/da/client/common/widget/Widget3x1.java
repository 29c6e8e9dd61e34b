/*
 * An app widget provider for the 3x1 layout. It finds the placed instances of this provider and,
 * only if there are some, fills one RemoteViews built from widget_3x1 through the shared
 * updateWidgetViews from WidgetAbstract.
 */
package com.velnovel.android.da.client.common.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import com.velnovel.android.da.R;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.sdk.entities.WidgetData;

public class Widget3x1 extends WidgetAbstract
{
    @Override
    protected final void updateWidget(final Context context, final WidgetData widgetData)
    {
        final AppWidgetManager appWidgetManager = getAppWidgetManager(context);

        // The component names this class, so instances of the other widget sizes are left to their
        // own providers.
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, Widget3x1.class));

        if ((appWidgetIds != null) && (appWidgetIds.length > 0))
        {
            Logger.format("<--> update(Widgets [%d]", appWidgetIds.length);

            // Build the widget update for 3x1 layout.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_3x1);

            // A single RemoteViews is passed for all ids, so every 3x1 instance gets the same
            // content.
            updateWidgetViews(context, widgetData, appWidgetIds, views);
        }
    }
}

package com.velnovel.android.da.service.engine.b.store;

import com.velnovel.android.da.common.sdk.entities.WidgetConfig;

import java.util.List;

public interface WidgetStore
{

	public List<WidgetConfig> getAllWidgets();

	public boolean addWidget(WidgetConfig aWidget);

	public boolean updateWidget(WidgetConfig aWidget);

	/**
	 * Widgets are looked up by an int id.
	 */
	public WidgetConfig getWidgetById(int widgetId);

	/**
	 * Takes the whole widget list in one call.
	 */
	public boolean replaceWidgets(List<WidgetConfig> aWidgetConfigList);
}

/*
 * Declares adding, updating, fetching by int id, listing, replacing in batch and deleting in batch
 * WidgetConfig entries; StoreFacade extends it.
 */
package com.velnovel.android.da.service.engine.b.store;

import com.velnovel.android.da.common.sdk.entities.WidgetConfig;

import java.util.List;

public interface WidgetStore
{

	public List<WidgetConfig> getAllWidgets();

	public boolean addWidgetConfig(WidgetConfig aWidget);

	public boolean updateWidgetConfig(WidgetConfig aWidget);

	public WidgetConfig getWidgetById(int widgetId);

	/**
	 * Takes a whole list in one call, as deleteWidgetConfigs does, while add and update each take
	 * a single config.
	 */
	public boolean replaceWidgets(List<WidgetConfig> aWidgetConfigList);

	public boolean deleteWidgetConfigs(List<WidgetConfig> widgetConfigs);

	/**
	 * Writes only the width and height of the widget.
	 */
	public boolean updateWidgetSize(WidgetConfig widgetConfig);
}

/*
 * Holds shared string constants for activity and service class names, broadcast action strings and
 * intent extra keys, so senders and receivers across the app use identical values. Nothing here
 * builds or sends an Intent; callers combine these strings with the Android Intent and component
 * APIs.
 */
package com.velnovel.android.da.common.sdk;

import com.velnovel.android.da.common.util.AppUtil;

public class Intents
{
	/**
	 * Evaluated once, when Intents is first initialized, by calling AppUtil.getPackageName; later
	 * changes in what that method would return are not reflected in this constant.
	 */
	public static final String THIS_APP_PACKAGE                      			= AppUtil.getPackageName();
	public static final String THIS_MAIN_ACTIVITY                    			= "com.velnovel.android.da.client.common.activity.LauncherActivity";
	public static final String THIS_PLAN_MATCHER_ACTIVITY              			= "com.velnovel.android.da.client.common.activity.PlanMatcherActivity";
	public static final String THIS_SUMMARY_ACTIVITY                   			= "com.velnovel.android.da.client.common.activity.SummaryActivity";
	public static final String THIS_ASTRO_LAUNCHER_ACTIVITY             		= "com.metago.astro.gui.activities.LauncherActivity";
	public static final String ANDROID_SETTINGS                 				= "com.android.settings";
	/**
	 * The dollar sign is the Java binary name of a nested class, the form a component class name
	 * takes when paired with the settings package above.
	 */
	public static final String ANDROID_APP_USAGE_SETTING						= "com.android.settings.Settings$UsageAccessSettingsActivity";
	
	public static final String SERVICE_START                         			= "com.velnovel.android.da.service.MyDataManagerService";
	public static final String HOUR_ROLLOVER                          			= "com.velnovel.android.da.HOUR_ROLLOVER";
	public static final String APP_FORCE_UPDATE                       			= "com.velnovel.android.da.APP_FORCE_UPDATE";
	public static final String SERVICE_NOTIFICATION                   			= "com.velnovel.android.da.SERVICE_NOTIFICATION";
	public static final String AFTER_CONNECTIVITY_CHANGE_HANDLED 				= "com.velnovel.android.da.AFTER_CONNECTIVITY_CHANGE_HANDLED";
	public static final String WIDGET_UPDATE                          			= "com.velnovel.android.da.WIDGET_UPDATE";
	public static final String WIDGET_CONFIG_CHANGED                  			= "com.velnovel.android.da.WIDGET_CONFIG_CHANGED";
	/**
	 * The action string ends in WIDGET_REMOVED rather than WIDGET_CONFIG_REMOVED, so receivers
	 * must match on this value, not on the constant's name.
	 */
	public static final String WIDGET_CONFIG_REMOVED                  			= "com.velnovel.android.da.WIDGET_REMOVED";
	public static final String APP_UPDATE                             			= "com.velnovel.android.da.APP_UPDATE";
	public static final String START_SERVICE                          			= "com.velnovel.android.da.START_SERVICE";
	
	
	/**
	 * Keys for intent extras that carry widget data and configurations. Note that WIDGET_IDS
	 * stores its value under the key widget_config_ids.
	 */
	public static class WidgetExtras
	{
		public static final String WIDGET_DATA                            		= "widget_data";
		public static final String WIDGET_CONFIG                          		= "widget_config";
		public static final String WIDGET_CONFIGS                         		= "widget_configs";
		public static final String WIDGET_IDS                             		= "widget_config_ids";
	}
}

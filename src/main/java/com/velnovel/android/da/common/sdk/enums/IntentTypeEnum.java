/*
 * Maps broadcast action strings to enum constants, each constant holding the one action it
 * matches. Platform actions come from Intent and ConnectivityManager constants, and app actions
 * are literal strings. fromAction turns an incoming action back into its constant and falls back
 * to Unknown.
 */
package com.velnovel.android.da.common.sdk.enums;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.velnovel.android.da.common.util.AppUtil;

/**
 * Enum of all intents which can be received by any of the DA receivers.
 */
public enum IntentTypeEnum {
	Unknown(""),
	BootCompleted(Intent.ACTION_BOOT_COMPLETED),
	SystemTimeChanged(Intent.ACTION_TIME_CHANGED),
	SystemDateChanged(Intent.ACTION_DATE_CHANGED),
	SystemTimeZoneChanged(Intent.ACTION_TIMEZONE_CHANGED),
	SystemLocaleChanged(Intent.ACTION_LOCALE_CHANGED),
	ScreenOn(Intent.ACTION_SCREEN_ON),
	ScreenOff(Intent.ACTION_SCREEN_OFF),
	PackageAdded(Intent.ACTION_PACKAGE_ADDED),
	PackageRemoved(Intent.ACTION_PACKAGE_REMOVED),
	PackageReplaced(Intent.ACTION_PACKAGE_REPLACED),
	EngineStarted("com.velnovel.android.da.START_SERVICE"),
	AppUpdated("com.velnovel.android.da.APP_UPDATE"),
	AppForceUpdated("com.velnovel.android.da.APP_FORCE_UPDATE"),
	AlertReceived("com.velnovel.android.da.SERVICE_NOTIFICATION"),
	ConnectivityChanged(ConnectivityManager.CONNECTIVITY_ACTION),
	ConnectivityChangeHandled("com.velnovel.android.da.AFTER_CONNECTIVITY_CHANGE_HANDLED"),
	SimStateChanged("android.intent.action.SIM_STATE_CHANGED"),
	RatStateChanged("android.intent.action.ANY_DATA_STATE"),
	InstallReferrer("com.android.vending.INSTALL_REFERRER"),
	HourRollover("com.velnovel.android.da.HOUR_ROLLOVER"),
	TetherStateChanged("android.net.conn.TETHER_STATE_CHANGED"),
	/**
	 * This action is built from AppUtil.getPackageName() once, when the enum class is first
	 * loaded, so it keeps whatever that call returned at that moment and is never recomputed.
	 */
	DebugCommands(AppUtil.getPackageName() + ".DEBUG_COMMANDS"),
	LocationProviderChanged("android.location.PROVIDERS_CHANGED"),
	WidgetConfigChanged("com.velnovel.android.da.WIDGET_CONFIG_CHANGED"),
	WidgetConfigRemoved("com.velnovel.android.da.WIDGET_REMOVED"),
	
	;	// Yup, semi-colon after the final item


	private static final String TAG = "IntentTypeEnum";

	private final String mAction;
	public final String getAction() { return this.mAction; }
	IntentTypeEnum(String action) { this.mAction = action; }


	/**
	 * Scans values() in declaration order and returns the first constant whose action equals the
	 * argument, or Unknown when none does. For example, android.intent.action.SCREEN_ON yields
	 * ScreenOn. The match is exact and case-sensitive, and a null action throws
	 * NullPointerException because equals is called on it.
	 */
	public static IntentTypeEnum fromAction(String action) {
		IntentTypeEnum rv = IntentTypeEnum.Unknown;

		for (IntentTypeEnum item : IntentTypeEnum.values()) {
			if (action.equals(item.getAction())) {
				rv = item;
				break;
			}
		}

		return rv;
	}
}

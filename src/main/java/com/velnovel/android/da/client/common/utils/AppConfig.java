/*
 * Holds app-wide static settings: a default RemoteConfig built on first request, and a flag for
 * whether the summary screen has been seen, stored in the mdm_preferences SharedPreferences under
 * firstTimeOnSummary. isSummarySeen only reflects the stored value once initialize has run.
 */
package com.velnovel.android.da.client.common.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.velnovel.android.da.common.sdk.entities.RemoteConfig;

public final class AppConfig extends ConfigObserver {
	private static boolean summarySeen = false;

	/**
	 * Only the first call has any effect. Listeners are notified before the stored flag is read,
	 * so at that point isSummarySeen still answers false.
	 */
	public static void initialize(Application application) {
		if (!loaded) {
			loaded = true;
			notifyListeners();

			SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE);
			summarySeen = sharedPreferences.getBoolean("firstTimeOnSummary", false);
		}
	}

	/**
	 * The default is built only when no config has been set yet, so a config already placed in the
	 * inherited field is returned unchanged.
	 */
	public static RemoteConfig getConfig() {
		if (config == null) {
			config = createDefaultConfig();
		}

		return config;
	}

	public static RemoteConfig createDefaultConfig() {
		return new RemoteConfig(-1, -1, true, 2, 1, true, false, 1, 1, 1, 1, "");
	}


	public static boolean isSummarySeen() {
		return summarySeen;
	}

	/**
	 * The flag is set in memory at once, while apply() writes it to preferences asynchronously,
	 * and later calls write nothing.
	 */
	public static void markSummarySeen(Context context) {
		if (!summarySeen) {
			summarySeen = true;
			context.getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE)
					.edit()
					.putBoolean("firstTimeOnSummary", true)
					.apply();
		}
	}
}

/*
 * Sends a single-attribute event to AppsFlyer. The key is both the event name and the only map
 * entry, and that entry holds the value.
 */
package com.velnovel.android.da.common.util;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public final class AppsFlyerUtil {

	public static boolean enabled;
	
	public static void trackEvent(Context context, String key, String value){
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(key, value);
		AppsFlyerLib.getInstance().trackEvent(context, key, map);
	}
}

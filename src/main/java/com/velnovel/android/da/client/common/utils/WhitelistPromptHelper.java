/*
 * Stores, in private preferences, the absolute time at which the whitelist prompt may next be
 * shown.
 */
package com.velnovel.android.da.client.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class WhitelistPromptHelper {

    /** Defer the whitelist dialog prompt by three days */
    public static void deferWhitelistPrompt(Context context) {
        // 72 × 3600 × 1000 is 259,200,000 ms, or three days, which fits in an int before it is
        // widened to long.
        final long promptInterval = System.currentTimeMillis() + (72 * 3600 * 1000);
        SharedPreferences prefs = context.getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE);
        // apply() writes asynchronously. The stored value is an epoch-millisecond timestamp, not a
        // duration.
        prefs.edit().putLong("next_whitelist_dialog_prompt_time", promptInterval).apply();
    }
}

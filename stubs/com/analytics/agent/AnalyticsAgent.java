/*
 * Stand-in for the analytics SDK entry point com.analytics.agent.AnalyticsAgent, which is not
 * available from a public repository. It records the configuration and the calls made; nothing
 * is sent anywhere and no call fails.
 */
package com.analytics.agent;

import android.content.Context;
import android.util.Log;

public final class AnalyticsAgent
{
    private static final String TAG = "AnalyticsAgent";

    private static Config config;
    private static boolean prepared;
    private static boolean settingsApplied;
    private static boolean active;

    private AnalyticsAgent()
    {
    }

    public enum ScenarioType
    {
        E_UM_NORMAL
    }

    public static final class Config
    {
        public final Context context;
        public final String appKey;
        public final String channel;
        public final ScenarioType scenarioType;

        public Config(Context context, String appKey, String channel, ScenarioType scenarioType)
        {
            this.context = context;
            this.appKey = appKey;
            this.channel = channel;
            this.scenarioType = scenarioType;
        }
    }

    public static void prepare()
    {
        prepared = true;
    }

    public static void start(Config startConfig)
    {
        config = startConfig;
        Log.d(TAG, "start(" + (startConfig == null ? null : startConfig.channel) + ")");
    }

    public static void applySettings()
    {
        settingsApplied = true;
    }

    public static void activate()
    {
        active = prepared && config != null;
        Log.d(TAG, "activate() settings applied: " + settingsApplied + ", active: " + active);
    }

    /** The configuration passed to start, or null. */
    public static Config getConfig()
    {
        return config;
    }

    public static boolean isActive()
    {
        return active;
    }
}

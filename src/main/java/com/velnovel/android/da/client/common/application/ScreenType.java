/*
 * Maps each app screen to a display label and the activity class that shows it, and resolves a
 * fully qualified activity class name back to its screen by a linear search in declaration order.
 * Unknown and Launcher share LauncherActivity, so looking up the launcher class yields Unknown,
 * which is declared first. Share has no activity and is never returned by a lookup.
 */
package com.velnovel.android.da.client.common.application;

import com.velnovel.android.da.client.common.activity.AboutActivity;
import com.velnovel.android.da.client.common.activity.AlarmsActivity;
import com.velnovel.android.da.client.common.activity.AlarmsOnlyActivity;
import com.velnovel.android.da.client.common.activity.AppsActivity;
import com.velnovel.android.da.client.common.activity.DataBufferActivity;
import com.velnovel.android.da.client.common.activity.DataBufferInfoPageActivity;
import com.velnovel.android.da.client.common.activity.DataBufferStoreActivity;
import com.velnovel.android.da.client.common.activity.DataRolloverActivity;
import com.velnovel.android.da.client.common.activity.DebugActivity;
import com.velnovel.android.da.client.common.activity.FeedbackActivity;
import com.velnovel.android.da.client.common.activity.GraphActivity;
import com.velnovel.android.da.client.common.activity.LauncherActivity;
import com.velnovel.android.da.client.common.activity.MapsActivity;
import com.velnovel.android.da.client.common.activity.PlanActivity;
import com.velnovel.android.da.client.common.activity.PlanMatcherActivity;
import com.velnovel.android.da.client.common.activity.SetHourActivity;
import com.velnovel.android.da.client.common.activity.SettingsActivity;
import com.velnovel.android.da.client.common.activity.SummaryActivity;
import com.velnovel.android.da.client.common.activity.SurveyActivity;
import com.velnovel.android.da.client.common.activity.WebViewActivity;
import com.velnovel.android.da.client.common.activity.WelcomeActivity;
import com.velnovel.android.da.client.common.activity.WhatsNewActivity;
import com.velnovel.android.da.client.common.activity.ZeroRateAppActivity;
import com.velnovel.android.da.common.util.Logger;

public enum ScreenType
{
    /**
     * Labels mostly equal the constant names, but AlarmsOnly uses "Alarms Only" and Maps uses
     * "Map", so a label cannot be passed to valueOf.
     */
    Unknown("Unknown", LauncherActivity.class),
    Launcher("Launcher", LauncherActivity.class),
    Welcome("Welcome", WelcomeActivity.class),
    Summary("Summary", SummaryActivity.class),
    DataBuffer("DataBuffer", DataBufferActivity.class),
    DataBufferGated("DataBufferGated", DataBufferInfoPageActivity.class),
    DataBufferStore("DataBufferStore", DataBufferStoreActivity.class),
    About("About", AboutActivity.class),
    Alarms("Alarms", AlarmsActivity.class), 
    AlarmsOnly("Alarms Only", AlarmsOnlyActivity.class),
    Graph("Graph", GraphActivity.class),
    Apps("Apps", AppsActivity.class),
    Settings("Settings", SettingsActivity.class),
    Maps("Map", MapsActivity.class),
    PlanRecommender("PlanRecommender", PlanMatcherActivity.class),
    Plan("Plan", PlanActivity.class),
    WebView("WebView", WebViewActivity.class), 
    SetHour("SetHour", SetHourActivity.class),
    ZeroRate("ZeroRate", ZeroRateAppActivity.class), 
    DataRollover("DataRollover", DataRolloverActivity.class),
    Feedback("Feedback", FeedbackActivity.class),
    Survey("Survey", SurveyActivity.class),
    Debug("Debug", DebugActivity.class),
    WhatsNew("WhatsNew", WhatsNewActivity.class),
    Share("Share", null);
    
    /** The name of this screen. */
    public final String label;
    /**
     * Activity shown for this screen, or null for Share, which fromActivityName skips.
     */
    public final Class activityClass;

    private ScreenType(final String label, final Class activityClass)
    {
        this.label = label;
        this.activityClass = activityClass;
    }
    
    /**
     * Compares against Class.getName, so the argument must be fully qualified: the name of
     * SummaryActivity's class yields Summary, while a simple "SummaryActivity" yields Unknown. A
     * null argument throws NullPointerException because equals is called on it.
     */
    public static ScreenType fromActivityName(String activityClassName)
    {
        ScreenType screenType = Unknown;

        for (ScreenType t : values())
        {
            if (t.activityClass != null && activityClassName.equals(t.activityClass.getName()))
            {
                screenType = t;
                break;
            }
        }

        // Logs the resolved screen before the input name; Unknown here means no match or a
        // LauncherActivity lookup.
        Logger.format("<--> fromActivity([%s] => [%s])", screenType.name(), activityClassName);

        return screenType;
    }
}

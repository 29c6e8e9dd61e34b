/*
 * Base activity for the usage screens. It keeps a time window (intervalStart to intervalEnd)
 * aligned either to a chosen time scale or to a plan's billing period, and asks the engine for
 * each plan's usage in that window. Responses are matched by request id in pendingRequests and
 * merged into series keyed by plan mode, and the drawer is refreshed once no request is left. On
 * engine connection it restores the saved scale and plan, registers event-bus observers, fetches
 * alerts and decides which prompts to queue. Loading is driven by setLoading, loadPlans,
 * fetchUsage2, onFetchedUsage, onUsageReceived and then refreshDrawer. onPause cancels outstanding
 * requests and removes the observers.
 */
package com.velnovel.android.da.client.common.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.View;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.velnovel.android.da.ByteTables;
import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.PlanSortKey;
import com.velnovel.android.da.client.common.application.DataAssistantApplication;
import com.velnovel.android.da.client.common.application.ScreenType;
import com.velnovel.android.da.client.common.data.ActivityModel;
import com.velnovel.android.da.client.common.data.UsageIntervalKey;
import com.velnovel.android.da.client.common.data.UsageSeries;
import com.velnovel.android.da.client.common.data.UsageStat;
import com.velnovel.android.da.client.common.dialog.AlarmDialog;
import com.velnovel.android.da.client.common.dialog.BaseDialogFragment;
import com.velnovel.android.da.client.common.dialog.DataBufferForceUpdateDialog;
import com.velnovel.android.da.client.common.dialog.DatabaseMigrationDialog;
import com.velnovel.android.da.client.common.dialog.DialogType;
import com.velnovel.android.da.client.common.dialog.SurveyDialog;
import com.velnovel.android.da.client.common.events.EventBus;
import com.velnovel.android.da.client.common.fragments.DateHeaderFragment;
import com.velnovel.android.da.client.common.fragments.LegendFragment;
import com.velnovel.android.da.client.common.interfaces.DialogEventListener;
import com.velnovel.android.da.client.common.interfaces.IUsageSeries;
import com.velnovel.android.da.client.common.interfaces.IntervalCallbacks;
import com.velnovel.android.da.client.common.interfaces.SettingsCallbacks;
import com.velnovel.android.da.client.common.interfaces.TagInterface;
import com.velnovel.android.da.client.common.interfaces.UsageSeriesHolder;
import com.velnovel.android.da.client.common.utils.AppConfig;
import com.velnovel.android.da.client.common.utils.AppHelper;
import com.velnovel.android.da.client.common.utils.LocalizedDateFormats;
import com.velnovel.android.da.client.common.view.IntervalMenu;
import com.velnovel.android.da.common.config.RateAppConfig;
import com.velnovel.android.da.common.util.AlertRuleNames;
import com.velnovel.android.da.common.util.AppOpsUtil;
import com.velnovel.android.da.common.util.AppUtil;
import com.velnovel.android.da.common.util.AppsFlyerUtil;
import com.velnovel.android.da.common.util.BinaryUnitType;
import com.velnovel.android.da.common.util.InstallSource;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.NumberParser;
import com.velnovel.android.da.common.util.PeriodBoundary;
import com.velnovel.android.da.common.util.VersionUtil;
import com.velnovel.android.da.common.sdk.ISyncService;
import com.velnovel.android.da.common.sdk.entities.AppOpEnum;
import com.velnovel.android.da.common.sdk.entities.AppOperationStates;
import com.velnovel.android.da.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.da.common.sdk.entities.CheckInReasonEnum;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.LeanplumEventsEnum;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.RemoteConfig;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.da.common.sdk.entities.SharedPlanRequestTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanResponse;
import com.velnovel.android.da.common.sdk.entities.SharedPlanTriggeredAlert;
import com.velnovel.android.da.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.da.common.sdk.entities.Usage;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.sdk.entities.UsageResponse;
import com.velnovel.android.da.common.sdk.entities.UsageResponseTypeEnum;
import com.velnovel.android.da.common.sdk.implementation.AsyncHandler;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.da.common.sdk.interfaces.ITriggeredAlert;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Subclasses shape the screen through the protected flags below and the overridable hooks, while
 * this class owns the interval arithmetic, the request bookkeeping and the dialog callbacks.
 */
public class UsageViewBaseActivity extends DataManagerServiceActivity
    implements IntervalCallbacks, DialogEventListener, SettingsCallbacks, UsageSeriesHolder
{
    private static final String TAG = "UsageViewBaseActivity";

    /**
     * Static, so it is shared by every screen in the process; once set, the guid block in
     * onConnectedToEngine is skipped until the process restarts.
     */
    private static boolean guidLoaded = false;

    /**
     * Keys for putScopedPreference, which prefixes them with the concrete class name, so each
     * screen keeps its own time scale, aligned plan and series visibility.
     */
    private static final String TIME_SCALE_PREFERENCE = "Time Scale";
    private static final String ALIGNED_PLAN_ID_PREFERENCE = "Aligned Plan Id";
    private static final String USAGE_SERIES_VISIBLE_PREFERENCE = "Usage Series Visible";

    /* Shared variables */
    protected Date periodEnd, intervalStart, intervalEnd, earliestUsageDate, loadedAt;
    /**
     * User-chosen scale; resolveTimeScale ignores it whenever a plan is aligned.
     */
    protected IntervalTypeEnum timeScale;
    /**
     * When non-null, interval boundaries follow this plan's interval type, count and start date; a
     * non-recurring plan fixes the window to the plan's own span.
     */
    protected PlanConfig alignedPlan;
    protected BinaryUnitType unit = BinaryUnitType.Mebibyte;
    protected UsageFilterEnum filter = UsageFilterEnum.NonZeroRatedOnly;
    protected UsageCategoryEnum category = UsageCategoryEnum.Data;
    /**
     * Sum of every series total for the current filter, recomputed from scratch in refreshDrawer.
     */
    protected long totalUsage = 0;
    /**
     * Keyed by getSeriesKey, which by default is the plan mode name, so two plans of the same mode
     * are merged into one series.
     */
    protected HashMap<String, IUsageSeries> seriesByKey;
    /**
     * Sorted view of seriesByKey; set to null by loadPlans and refreshDrawer so that getSeries
     * rebuilds it after the map changes.
     */
    protected List<IUsageSeries> sortedSeries;
    /**
     * Feature switches read by the shared logic: dateHeaderEnabled decides whether moving the
     * window triggers a load, multiSelectEnabled decides between toggle and exclusive selection.
     */
    protected boolean useLocationUsage, perAppUsage, legendEnabled, intervalMenuEnabled, seriesSelectable,
      tabsEnabled, dateHeaderEnabled, toolbarEnabled, restoreRequested, showAllLegend = false, multiSelectEnabled = true;
    protected DateHeaderFragment dateHeaderFragment;
    protected LegendFragment legendFragment;
    protected IntervalMenu intervalMenu;
    protected List<PlanConfig> planOptions;
    protected boolean loading, progressEnabled;
    protected SmoothProgressBar progressBar;
    /**
     * Snapshot of the query parameters taken by loadPlans; hasModelChanged compares it with a
     * fresh createModel() to decide whether a reload is needed, and null means "no comparison".
     */
    protected ActivityModel lastModel;
    /* Observer members */
    private final NoOpObserver noOpObserver = new NoOpObserver();
    /**
     * The observers are kept as fields so that onPause can remove exactly the instances that
     * onConnectedToEngine added.
     */
    private final RefreshObserver refreshObserver = new RefreshObserver();
    private final ResetObserver resetObserver = new ResetObserver();
    /**
     * Created on the first getSeries call and reused afterwards.
     */
    private Comparator<IUsageSeries> seriesComparator = null;
    /* Engine-related members */
    public TagInterface engine;
    /**
     * Interval start to reopen after the activity is re-created; null makes
     * restoreOrientationStart fall back to the interval containing the current time.
     */
    protected Date orientationStart;
    private static final String ORIENTATION_START_PREF = "OrientationChangeStartDate";

    // Google Services support
    public boolean servicesSuppressed = false;
    /**
     * Request id to plan for every usage request still outstanding. An id missing here makes
     * onFetchedUsage drop the response, and an empty map is what lets onRequestsCompleted refresh.
     */
    protected Map<String, IPlanConfig> pendingRequests = new HashMap<String, IPlanConfig>();

    /* Set while the "no longer in group" dialog is pending. */
    protected boolean pendingGroupRemoval;

    /* Screen chrome: read through the hooks below, which subclasses may override instead. */
    protected boolean showBackButton = true;
    protected boolean showNavigation = true;
    /* Set by screens that must not raise the roaming warning when the app leaves the foreground. */
    public boolean suppressRoamingWarning;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.format("<--> %s::onCreate()", this.getClass().getName());

        // The engine reference comes from the application singleton, so every screen uses the same
        // instance.
        engine = DataAssistantApplication.getInstance().getEngine();
        final SharedPreferences prefs = getSharedPreferences(
            "mdm_preferences", Context.MODE_PRIVATE);
        // The stored value is used only when the key exists; onPause removes the key, so a normal
        // return to the screen starts from the current interval.
        orientationStart =
            prefs.contains(ORIENTATION_START_PREF) ? new Date(
                prefs.getLong(ORIENTATION_START_PREF, 0)) : null;

        // Initializing ZenDesk
        if (!"".isEmpty())
        {
            // The application and client identifiers are produced by AppUtil.xorWithKey from the
            // byte tables before being handed to ZendeskConfig.
            final Context context = getBaseContext();
            final String APP_ID =
                AppUtil.xorWithKey("", ByteTables.keyTableA);
            final String CLIENT_ID =
                AppUtil.xorWithKey("", ByteTables.keyTableB);

            ZendeskConfig.INSTANCE.init(context, "", APP_ID, CLIENT_ID);
        }
        // Runs last so that a subclass can change the drawer flags after all base setup is done.
        setupNavigation();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        // The progress bar is shown before super.onResume so that it is already visible while the
        // engine connection is re-established.
        setProgressVisible(true);
        super.onResume();
        // Dropping the cached plan options makes getPlanOptions read the plans from the engine
        // again the next time they are needed, so plans edited elsewhere are picked up.
        planOptions = null;
    }

    @Override
    protected void onPause()
    {
        // Teardown order matters here. Outstanding requests are cancelled, so late responses miss
        // pendingRequests and are ignored.
        super.onPause();
        setProgressVisible(false);
        cancelPendingRequests();
        // lastModel is cleared before setLoading(false); otherwise hasModelChanged could be true
        // and setLoading would immediately start a new load on a paused screen.
        lastModel = null;
        setLoading(false);
        // These observers are added in onConnectedToEngine, so each resume and connection
        // registers them again.
        EventBus.generalEvents.deleteObserver(noOpObserver);
        EventBus.refreshEvents.deleteObserver(refreshObserver);
        EventBus.planEvents.deleteObserver(resetObserver);
        // Clearing both the field and the stored key means only an explicit
        // storeOrientationStartDate after this point survives into the next onCreate.
        orientationStart = null;
        SharedPreferences.Editor prefEditor = getSharedPreferences("mdm_preferences", MODE_PRIVATE).edit();
        prefEditor.remove(ORIENTATION_START_PREF);
        prefEditor.commit();
    }

    @Override
    public void onFetchedUsage(UsageResponse response)
    {
        // The guid is the id returned by asyncFetchUsage when the request was sent in fetchUsage2.
        final String requestId = response.getGuid();

        // Responses for requests cancelled by loadPlans or onPause land here and are dropped
        // without touching the series.
        if (!pendingRequests.containsKey(requestId))
        {
            Logger.format("Request [%s] no longer required", requestId);
            return;
        }
        onUsageReceived(pendingRequests.get(response.getGuid()), response);
    }

    @Override
    public void onFetchedAllTriggeredAlerts(final List<TriggeredAlert> data)
    {
        // Only the first alert in the list is queued; dismissing it through notifyDialogDismissed
        // fetches the list again, so further alerts surface one by one.
        if (!AsyncHandler.getInstance().getIsPaused())
        {
            if (data.size() > 0)
            {
                enqueueDialog(AlarmDialog.newInstance(data.get(0)), false);
            }
        }
        // The flag is set even when nothing is shown or the handler is paused, so
        // checkSurveyPrompt is not held back by the alert fetch.
        setDialogFlag(4, true);

        checkSurveyPrompt();
    }

    /** Whether on-boarding (the plan setup) has been completed. */
    public boolean isSetupComplete()
    {
        // Any stored value other than "1", including the "0" default, counts as not complete.
        return "1".equals(syncFetchPreference("ONBOARDING_COMPLETE", "0"));
    }

    protected final void checkSurveyPrompt()
    {
        // Only once all dialog flags have been set
        final boolean finishedLoadingDialogs = dialogFlags == 6;
        // dialogFlags is compared with 6; until then the method does nothing, and it is called
        // again from the alert callback and the shared-plan callback.
        if (finishedLoadingDialogs)
        {
            // Checking survey prompt dialog criteria.
            final boolean alreadyPresented = Boolean.valueOf(syncFetchPreference("on_boarding_survey_presented", "false"));
            // An empty value makes the next check return, and so does a value VersionUtil does not
            // report as a supported version.
            final String termsAccepted = syncFetchPreference("terms_of_use_accepted", "0");
            final boolean onBoardingIncomplete = !isSetupComplete();
            final boolean dialogQueueHasDialogs = dialogQueue.size() > 0;

            // A queued dialog also postpones the survey, so it never stacks on top of another
            // prompt.
            if(alreadyPresented || dialogQueueHasDialogs || termsAccepted.isEmpty() || !VersionUtil.isSupportedVersion(termsAccepted) || onBoardingIncomplete) return;

            // Showing a survey once more than a minute has passed since the survey time was first recorded.
            final long currentTime = System.currentTimeMillis();
            // A stored value that is not a number makes Long.parseLong throw, and nothing here
            // catches it.
            final long surveyPresentationDate = Long.parseLong(syncFetchPreference("on_boarding_survey_epoch_time", "0"));
            final int TIMER_MS_BEFORE_SHOWING_SURVEY = 60 * 1000;

            // The first qualifying call only records the time. A stored time in the future, for
            // example after the clock was moved back, is replaced by now, so the wait starts
            // again.
            if(surveyPresentationDate == 0 || surveyPresentationDate > currentTime)
            {
                syncUpdatePreference("on_boarding_survey_epoch_time", String.valueOf(currentTime));
                return;
            }

            // Example: recorded at 1,000,000 ms and checked at 1,070,000 ms gives 70,000 > 60,000,
            // so the survey is offered if the remote config allows it; checked at 1,050,000 ms it
            // waits.
            if((currentTime - surveyPresentationDate) > TIMER_MS_BEFORE_SHOWING_SURVEY)
            {
                final RemoteConfig remoteConfig = AppConfig.getConfig();
                if(remoteConfig.showSurveyToExistingUsers())
                {
                    final int surveyID = remoteConfig.getOnboardingQuestionnaireExistingUserSurveyID();

                    // The survey id is committed before the dialog is shown.
                    prefsEditor.putInt("OnboardingQuestionnaireSurveyID", surveyID).commit();
                    sendLeanplumCheckInEvent(LeanplumEventsEnum.EVENT_ON_BOARDING_SURVEY_NOTIFY);

                    showDialogInstance(SurveyDialog.newInstance(getString(R.string.AutoTriggeredNotification_Title_Survey), getString(R.string.Survey_StartPage_Text)));
                }
            }
        }
    }

    @Override
    public void applySelectedInterval()
    {
        // Nothing happens before the engine is connected, because the plan options come from the
        // engine.
        if (isConnectedToEngine())
        {
            final int index = getIntervalMenu().selectedIndex;
            // Menu indexes match positions in getPlanOptions. Any index outside that list, such as
            // -1, means a plain time scale with no aligned plan.
            if (index >= 0 && index < getPlanOptions().size())
            {
                setAlignedPlan(getPlanOptions().get(index));
            }
            else
            {
                setAlignedPlan(null);
            }
            setTimeScale(getIntervalMenu().interval);
            // restoreRequested stays true until setLoading sees loading false.
            restoreRequested = true;
            // The plan and scale are set first, so recomputing the window around the current end
            // uses the new alignment.
            moveToPreviousInterval();
            setLoading(true);
        }
    }

    @Override
    public final void showPreviousInterval()
    {
        // One millisecond before the start lies in the previous interval. Example with a daily
        // scale: start at 00:00 of day 10 gives 23:59:59.999 of day 9, so the window becomes day
        // 9.
        setReferenceDate(new Date(getIntervalStart().getTime() - 1));
    }

    @Override
    public final void showNextInterval()
    {
        // One millisecond past the end lies in the following interval, which setReferenceDate then
        // aligns to the scale.
        setReferenceDate(new Date(getIntervalEnd().getTime() + 1));
    }

    @Override
    public void toggleSeries(IUsageSeries series)
    {
        // In multi-select mode at least one series always stays visible.
        if (multiSelectEnabled)
        {
            final boolean wasVisible = series.isEnabled();
            // With two or more series visible the series is toggled. With fewer, the result is
            // forced to visible. Example: only series A visible and A tapped gives true, so A
            // stays; B hidden and tapped gives true, so B appears.
            setSeriesVisible(series, countVisibleSeries() < 2 || !series.isEnabled());
            final boolean isVisible = series.isEnabled();
            // The visibility changed, so the totals need refreshing.
            if (isVisible != wasVisible)
            {
                onRequestsCompleted();
            }
        }
        else
        {
            // In single-select mode the tapped series becomes the only visible one and the totals
            // are recomputed every time.
            showOnlySeries(series);
            onRequestsCompleted();
        }
    }

    private void showOnlySeries(final IUsageSeries series)
    {
        // Series are compared by identity, so the argument must be an instance taken from
        // getSeries.
        for (final IUsageSeries existing : getSeries())
        {
            final boolean visible = existing == series;
            setSeriesVisible(existing, visible);
        }
    }

    /**
     * Implements {@link DialogEventListener#removeDialogListener(BaseDialogFragment)}
     */
    @Override
    public void removeDialogListener(final BaseDialogFragment fragment)
    {
        // Handles the dialog's confirming action; each case persists whatever stops the dialog
        // from coming back and then navigates.
        switch (fragment.getDialogType())
        {
            case AlarmDialog:
                // Marks the alert through the engine and then opens the matching alarms screen.
                handleTriggeredAlert(fragment.getArguments(), true);
                break;

            case EnableDataDialog:
                // Falls back to the general system settings screen when no data-settings activity
                // is found.
                if (AppUtil.findDataSettings(context) != null)
                {
                    AppUtil.openDataSettings(context);
                }
                else
                {
                    startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 0);
                }

                // Clearing the flag lets the enable-data prompt appear again on a later connection
                // if data is still off.
                setDataDisabledMsgDisplayed(false);
                break;

            case UpgradeWidgetDialog:
                // Each "shown" flag is committed at once, so the dialog is not offered again even
                // if the process ends.
                prefsEditor.putBoolean("UPGRADE_WIDGET_DIALOG_SHOWN", true).commit();
                break;

            case SharedPlansAvailableDialog:
                prefsEditor.putBoolean("SharedPlanDialogShown", true).commit();
                break;

            case ZeroRatingAvailableDialog:
                prefsEditor.putBoolean("ZeroRatingAvailableDialogShown", true).commit();
                break;

            case ShowSurveyDialog:
                syncUpdatePreference("on_boarding_survey_presented", "true");
                // The survey is marked as presented before the survey screen starts, so
                // checkSurveyPrompt will not offer it again.
                final Intent surveyIntent = new Intent(this, SurveyActivity.class);
                surveyIntent.putExtra("survey.show.no.thanks", false);
                surveyIntent.putExtra("survey.end.page.text", this.getString(R.string.Survey_EndPage_Text_Alternative));
                startActivity(surveyIntent);
                break;

            case SharedPlanNoLongerInGroupDialog:
                // The removal is acknowledged to the engine before the plan screen opens.
                syncAcknowledgeDeviceRemoved();
                startPlanActivity();
                pendingGroupRemoval = false;
                break;

            case DataBufferForceUpdateDialog:
                // Uses the install URI stored in the engine's preferences, with a built-in default
                // when none is stored.
                AppHelper.openUrl(this, syncFetchPreference("latest_mdm_install_uri",
                    "http://sj.qq.com/myapp/detail.htm?apkName=com.velnovel.android.da"));
                break;

            default:
                Logger.format("Unexpected dialog type [%s]", fragment.getDialogType().name());
        }
    }

    /**
     * Implements {@link DialogEventListener#notifyDialogDismissed(com.velnovel.android.da.client.common.dialog.BaseDialogFragment)}
     */
    @Override
    public void notifyDialogDismissed(final BaseDialogFragment fragment)
    {
        // Handles the dialog being dismissed without confirming; several cases still persist the
        // same "shown" flags as the confirming path.
        switch (fragment.getDialogType())
        {
            case AlarmDialog:
                // The alert is still marked, but instead of navigating, the alert lists are
                // fetched again so the next pending alert can be shown.
                handleTriggeredAlert(fragment.getArguments(), false);
                break;

            case UpgradeWidgetDialog:
                // Dismissing the promotion still counts as shown and still opens the plan screen.
                prefsEditor.putBoolean("UPGRADE_WIDGET_DIALOG_SHOWN", true).commit();
                startPlanActivity();
                break;

            case SharedPlansAvailableDialog:
                prefsEditor.putBoolean("SharedPlanDialogShown", true).commit();
                startPlanActivity();
                break;

            case ZeroRatingAvailableDialog:
                prefsEditor.putBoolean("ZeroRatingAvailableDialogShown", true).commit();
                startPlanActivity();
                break;

            case ShowSurveyDialog:
                // Marked as presented, so a skip is final, and the skip event is reported.
                syncUpdatePreference("on_boarding_survey_presented", "true");
                sendLeanplumCheckInEvent(LeanplumEventsEnum.EVENT_ON_BOARDING_SURVEY_SKIP);
                break;

            case SharedPlanNoLongerInGroupDialog:
                syncAcknowledgeDeviceRemoved();
                // On the plan screen the screen is restarted; on other screens the usage is
                // reloaded.
                if (this instanceof PlanActivity)
                {
                    startPlanActivity();
                    pendingGroupRemoval = false;
                }
                else
                {
                    pendingGroupRemoval = false;
                    // Reload the usage contents.
                    setLoading(true);
                }
                break;

            default:
                Logger.format("Unexpected dialog type [%s]", fragment.getDialogType().name());
        }
    }

    @Override
    public void onDialogClosed(final BaseDialogFragment fragment)
    {
        // The base implementation runs first; only the group-removal dialog needs extra handling
        // here.
        super.onDialogClosed(fragment);

        switch (fragment.getDialogType())
        {
            // Closing the group-removal dialog reloads the usage, since the shared plan is no
            // longer active.
            case SharedPlanNoLongerInGroupDialog:
                pendingGroupRemoval = false;
                setLoading(true);
                break;

            default:
                new StringBuilder("Ignored dismiss event for ").append(fragment.getDialogType().name());
                break;
        }
    }

    /* Util methods */

    protected final HashMap<String, IUsageSeries> getSeriesMap()
    {
        // Created on first use, so callers never see null.
        if (seriesByKey == null)
        {
            seriesByKey = new HashMap<String, IUsageSeries>();
        }
        return seriesByKey;
    }

    protected final Date getIntervalStart()
    {
        // The start is derived from the end, so reading the start may compute the end first.
        if (intervalStart == null)
        {
            intervalStart = computeIntervalStart(getIntervalEnd());
        }
        return intervalStart;
    }

    protected final Date getIntervalEnd()
    {
        // A null reference makes computeIntervalEnd use the current time, giving the interval that
        // contains now.
        if (intervalEnd == null)
        {
            intervalEnd = computeIntervalEnd(null);
        }
        return intervalEnd;
    }

    protected final Date getConfigStartDate()
    {
        // The aligned plan's start date anchors interval boundaries in IntervalDates; with no
        // plan, null is passed.
        return alignedPlan == null ? null : alignedPlan.getStartDate();
    }

    private int countVisibleSeries()
    {
        // Counts every series in the map, hidden or not, by its isEnabled flag.
        int count = 0;

        for (final IUsageSeries series : getSeriesMap().values())
        {
            count = series.isEnabled() ? count + 1 : count;
        }
        return count;
    }

    @Override
    public final boolean hasPreviousInterval()
    {
        // A non-recurring plan has a single fixed window, so there is no navigation; otherwise
        // earlier windows exist while the start is after the earliest usage date.
        return getNonRecurringPlan() == null && getIntervalStart().getTime() > earliestDate().getTime();
    }

    @Override
    public final boolean hasNextInterval()
    {
        // periodEnd is the end of the interval containing now, so the current interval never
        // offers a next one.
        return getNonRecurringPlan() == null && getPeriodEndDate().getTime() > getIntervalEnd().getTime();
    }

    @Override
    public final int getIntervalCount()
    {
        // Zero before the engine connection, because building the plan options queries the engine.
        return isConnectedToEngine() ? getPlanOptions().size() : 0;
    }

    @Override
    public final String getIntervalLabel(final int index)
    {
        // Returns null for an index out of range, for more than two options, and for two options
        // whose mode is neither Mobile nor Roaming.
        final List<PlanConfig> planOptionList = getPlanOptions();

        if (index >= 0 && index < planOptionList.size())
        {
            final PlanConfig plan = planOptionList.get(index);

            // Example: a single non-recurring plan gets the prepaid label, a single recurring plan
            // the plan label.
            if (planOptionList.size() == 1) // then it's one subscription plan (or one payg)
            {
                return plan.getIsRecurring() ?
                        this.getString(R.string.DateTimeScale_Plan) :
                        this.getString(R.string.DateTimeScale_PrePaid);
            }

            // With exactly two plans, one is labelled as mobile and the other as roaming
            if (planOptionList.size() == 2)
            {
                // With two options, each is labelled by its own mode and recurrence.
                switch (plan.getPlanModeType())
                {
                    case Mobile:
                        return plan.getIsRecurring() ?
                                this.getString(R.string.DateTimeScale_MobilePlan) :
                                this.getString(R.string.DateTimeScale_MobilePrePaid);
                    case Roaming:
                        return plan.getIsRecurring() ?
                                this.getString(R.string.DateTimeScale_RoamingPlan) :
                                this.getString(R.string.DateTimeScale_RoaminPrePaid);
                    default:
                        break;
                }
            }
        }

        return null;
    }

    @Override
    public final String getDateHeaderText()
    {
        // The stored end is an exclusive boundary. Stepping back one millisecond gives a reference
        // inside the window, from which both ends are recomputed.
        final Date reference = minusOneMillis(getIntervalEnd());
        final Date endDate;
        final Date startDate;
        final Calendar start = Calendar.getInstance();
        final Calendar end = Calendar.getInstance();

        // The window is recomputed here instead of reading intervalStart and intervalEnd.
        endDate = computeIntervalEnd(reference);
        startDate = computeIntervalStart(endDate);

        String format;
        // The date pattern is chosen by the resolved scale, with a separate choice for an aligned
        // monthly plan.
        switch (resolveTimeScale())
        {
            case Monthly:
                format = alignedPlan != null ? "" : "";
                break;
            case Hourly:
                format = "";
                break;
            default:
                format = "";
                break;
        }

        // Both ends are formatted with the same pattern, and the text is compared to decide
        // between a single label and a range.
        final Format formatter = LocalizedDateFormats.getFormat(format);
        String startDisplay = formatter.format(startDate);
        // The end is shown at its last millisecond, so an end boundary at midnight is displayed as
        // the day before.
        final String endDisplay = formatter.format(minusOneMillis(endDate));

        // Equal texts mean the window fits in one displayed unit, such as a single day, so one
        // label is shown.
        if (startDisplay.equals(endDisplay))
        {
            final Date todayStart =
                IntervalDates.getIntervalStart(new Date(), IntervalTypeEnum.Daily, 1, null,
                    PeriodBoundary.StartBoundary);
            // "Today" means the reference lies after the start of the current day; "yesterday" is
            // tested only when that fails.
            boolean isToday =
                reference.getTime() - todayStart.getTime() > 0;
            boolean isYesterday = false;

            if (!isToday)
            {
                final Date yesterdayStart =
                    IntervalDates.getIntervalStart(minusOneMillis(todayStart), IntervalTypeEnum.Daily, 1,
                        null, PeriodBoundary.StartBoundary);

                isYesterday =
                    reference.getTime() - yesterdayStart.getTime() > 0;
            }

            // On a daily scale, today and yesterday use fixed labels and any other day is shown
            // with its own pattern.
            if (resolveTimeScale() == IntervalTypeEnum.Daily)
            {
                if (isToday)
                {
                    return getString(R.string.DateTimeScale_Today);
                }
                if (isYesterday)
                {
                    return getString(R.string.DateTimeScale_Yesterday);
                }
                startDisplay = LocalizedDateFormats.getFormat("").format(startDate);
            }
            else if (resolveTimeScale() == IntervalTypeEnum.Hourly)
            {
                // On an hourly scale the time of day is formatted and combined with the today or
                // yesterday label.
                final String timePiece = LocalizedDateFormats.getFormat("").format(startDate);
                if (isToday)
                {
                    startDisplay = String.format("", getString(R.string.DateTimeScale_Today), timePiece);
                }
                else if (isYesterday)
                {
                    startDisplay =
                        String.format("", getString(R.string.DateTimeScale_Yesterday), timePiece);
                }
            }

            // Single labels and ranges are both upper-cased before being returned.
            return startDisplay.toUpperCase();
        }
        else
        {
            // If start and end date are in the same year, show an abridged start date
            start.setTime(startDate);
            end.setTime(endDate);

            // Years are compared from the recomputed start and end, not from the formatted text.
            final int startYear = start.get(Calendar.YEAR);
            final int endYear = end.get(Calendar.YEAR);
            if (startYear == endYear)
            {
                final Format newFormatter = LocalizedDateFormats.getFormat(format.replace("", ""));
                startDisplay = newFormatter.format(startDate);
            }
            // The range text combines the possibly shortened start with the full end.
            return String.format("", startDisplay,
                endDisplay).toUpperCase();
        }
    }

    @Override
    public final List<IUsageSeries> getSeries()
    {
        // Rebuilt only after loadPlans or refreshDrawer has cleared the cache.
        if (sortedSeries == null)
        {
            sortedSeries = new ArrayList<IUsageSeries>(getSeriesMap().values());

            // Collections.sort is stable, so series with equal sort keys keep the HashMap's
            // iteration order.
            Collections.sort(sortedSeries, seriesComparator == null ?
                    seriesComparator = new SeriesComparator() : seriesComparator);
        }
        return sortedSeries;
    }

    @Override
    public final UsageFilterEnum getFilter()
    {
        return filter;
    }

    protected String getSeriesKey(final IPlanConfig plan, final UsageCategoryEnum category)
    {
        // The category argument is ignored here, so every category of one plan mode maps to the
        // same key unless a subclass overrides this.
        return plan.getPlanModeType().name();
    }

    @Override
    public boolean isIntervalSupported(final IntervalTypeEnum type)
    {
        return true;
    }

    protected boolean shouldRefreshOnUsage()
    {
        return true;
    }

    protected void fetchUsage2(final IPlanConfig plan)
    {
        // Shared plans get no request here, so they add nothing to pendingRequests.
        if (!plan.getIsShared())
        {
            String requestId =
                    this.asyncFetchUsage(getIntervalStart().getTime(),
                            this.getIntervalEnd().getTime(),
                            Arrays.asList((PlanConfig) plan), this.category, this.filter,
                            this.perAppUsage, false, this.getResolvedTimeScale(), 1,
                            this.getConfigStartDate());

            // The returned id is recorded with its plan, so that onFetchedUsage can pair the
            // response with the plan and onRequestsCompleted can tell when all requests are back.
            this.pendingRequests.put(requestId, plan);
        }
    }

    protected void onUsageReceived(final IPlanConfig plan, final UsageResponse response)
    {
        // The series is created even for an empty response, so the plan still appears, with no
        // usage.
        final IUsageSeries current = getOrCreateSeries(plan, UsageCategoryEnum.Data);

        try
        {
            // Empty responses skip the parsing but still go through the completion steps below.
            if (response.getContentType() != UsageResponseTypeEnum.Empty)
            {
                if (!perAppUsage)
                {
                    // Without per-app usage, only the first entry of the app-usage map is read,
                    // and its list of usages is added.
                    if (response.getAppUsage().getUsage().entrySet().iterator().hasNext())
                    {
                        for (Usage u : response.getAppUsage().getUsage().entrySet().iterator().next().getValue())
                        {
                            current.addUsageStat(new UsageStat(u), response.getFilterType());
                        }
                    }
                }
                else
                {
                    // With per-app usage, every value of the usage map is added.
                    for (Usage u : response.getUsage().getUsage().values())
                    {
                        current.addUsageStat(new UsageStat(u), response.getFilterType());
                    }
                }
            }

        }
        catch (Exception ex)
        {
            // A failure while parsing is logged and swallowed, so the steps below still run.
            Logger.error(TAG, Logger.format("Error [%s]", ex.getMessage()));
        }

        // The request is removed whether or not parsing succeeded; otherwise pendingRequests would
        // never empty and the drawer would never refresh.
        pendingRequests.remove(response.getGuid());
        onRequestsCompleted();
    }

    protected ActivityModel createModel()
    {
        // Holds every input that shapes the requests, so two models compare equal only when a
        // reload would send the same queries.
        return new UsageIntervalKey(getIntervalStart(), getIntervalEnd(), category, perAppUsage, getResolvedTimeScale(), getConfigStartDate());
    }

    protected final void onRequestsCompleted()
    {
        // Partial results are not drawn while any request is outstanding. loadPlans also calls
        // this, which covers the case where no request was sent at all.
        if (pendingRequests.isEmpty())
        {
            refreshDrawer();
        }
    }

    private Date earliestDate()
    {
        // For a non-recurring plan, the plan start bounds navigation instead of the earliest
        // usage.
        if (alignedPlan != null && !alignedPlan.getIsRecurring())
        {
            return alignedPlan.getStartDate();
        }

        // Cached until onResetRequested clears it, so the engine is asked only once per reset.
        if (earliestUsageDate == null)
        {
            long time = useLocationUsage ? syncFetchEarliestLocationUsageDate(null) : syncFetchEarliestUsageDate(null);
            // An engine value of 0 means no usage is known; the current hour start is used, so the
            // current interval is also the earliest.
            earliestUsageDate = time == 0L ? IntervalDates.getCurrentHourStart() : new Date(time);
        }

        return earliestUsageDate;
    }

    /*
    * Return the end of the current period, or of the non-recurring plan
    */
    private Date getPeriodEndDate()
    {
        // The result is also stored in periodEnd.
        final PlanConfig nonRecurring = getNonRecurringPlan();
        if (nonRecurring == null)
        {
            // For recurring or plain scales the end is the end boundary of the interval containing
            // now, using the plan's interval count when one is aligned.
            return periodEnd = IntervalDates.getIntervalStart(new Date(), resolveTimeScale(),
                getIntervalCountOrDefault(), getConfigStartDate(), PeriodBoundary.EndBoundary);
        }

        final Calendar time = Calendar.getInstance();
        time.setLenient(true);
        // Lenient calendar arithmetic lets the interval count overflow its field and roll into
        // larger fields.
        time.setTime(IntervalDates.getHourStart(nonRecurring.getStartDate()));

        // Example: a weekly non-recurring plan with count 2 gives the hour start of its start date
        // plus two weeks. Daily and any other type fall into the default and advance by days.
        int field;
        final IntervalTypeEnum intervalType = nonRecurring.getIntervalType();
        switch (intervalType)
        {
            case Hourly:
                field = Calendar.HOUR;
                break;
            case Weekly:
                field = Calendar.WEEK_OF_YEAR;
                break;
            case Monthly:
                field = Calendar.MONTH;
                break;
            default:
                field = Calendar.DAY_OF_YEAR;
                break;
        }
        // Calendar.HOUR and HOUR_OF_DAY add the same amount, so hourly plans advance by whole
        // hours.
        time.add(field, nonRecurring.getIntervalCount());
        periodEnd = time.getTime();
        return periodEnd;
    }

    private int getIntervalCountOrDefault()
    {
        // Without an aligned plan each interval spans one unit of the time scale.
        return alignedPlan == null ? 1 : alignedPlan.getIntervalCount();
    }

    private void setReferenceDate(final Date date)
    {
        // The end is computed first because the start is derived from it.
        intervalEnd = computeIntervalEnd(date);
        intervalStart = computeIntervalStart(intervalEnd);

        // Only screens with a date header reload here; other callers of this method must call
        // setLoading themselves.
        if (dateHeaderEnabled)
        {
            if (dateHeaderEnabled && dateHeaderFragment == null)
            {
                // The header fragment is created once, placed in R.id.date_header_frame and given
                // this activity as its date listener.
                DateHeaderFragment fragment = new DateHeaderFragment();

                if (dateHeaderFragment != fragment)
                {
                    final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    if (dateHeaderFragment != null)
                    {
                        dateHeaderFragment.setDateListener(null);
                        transaction.remove(dateHeaderFragment);
                    }
                    dateHeaderFragment = fragment;
                    if (dateHeaderFragment != null)
                    {
                        dateHeaderFragment.setDateListener(this);
                        transaction.replace(R.id.date_header_frame, dateHeaderFragment);
                    }
                    transaction.commit();
                }
            }
            // The header redraws and the load follows; setLoading skips the load when nothing has
            // changed.
            dateHeaderFragment.refreshDate();
            setLoading(true);
        }
    }

    private Date computeIntervalEnd(final Date date)
    {
        // For a non-recurring plan the reference is ignored and the window is always the plan's
        // span.
        final PlanConfig nonRecurring = getNonRecurringPlan();
        // The latest allowed instant is one millisecond before the end of the current period.
        Date candidate = minusOneMillis(getPeriodEndDate());

        // End date is constrained between earliest date and the reference date
        Date earliest = date == null ? new Date() : date;

        // The variable earliest actually holds the reference date, or now. It is clamped between
        // the start of the earliest interval and the period end.
        if (nonRecurring == null)
        {
            if (candidate.getTime() >= earliest.getTime())
            {
                // Don't use true earliest date; use the start of the earliest interval instead.
                final Date t = IntervalDates.getIntervalStart(earliestDate(), resolveTimeScale(),
                    getIntervalCountOrDefault(), getConfigStartDate(), PeriodBoundary.StartBoundary);
                if (t.getTime() <= candidate.getTime())
                {
                    // Example with a daily scale, now on day 20 and earliest usage on day 5: a
                    // reference on day 2 moves to the day 5 start, giving day 5; a reference on
                    // day 25 stays at the last millisecond of day 20, giving day 20.
                    candidate = t.getTime() > earliest.getTime() ? t : earliest;
                }
            }
        }

        // Whatever instant was chosen, the returned value is the end boundary of the interval that
        // contains it.
        return IntervalDates.getIntervalStart(candidate, resolveTimeScale(), getIntervalCountOrDefault(),
            getConfigStartDate(), PeriodBoundary.EndBoundary);
    }

    private Date computeIntervalStart(final Date endDate)
    {
        final PlanConfig nonRecurring = getNonRecurringPlan();
        // One millisecond before the exclusive end lies inside the window, and its start boundary
        // is the window start; a non-recurring plan starts at its own start date.
        final Date startDate = nonRecurring == null ? new Date(endDate.getTime() - 1) : nonRecurring.getStartDate();
        return IntervalDates.getIntervalStart(startDate, resolveTimeScale(), getIntervalCountOrDefault(),
            getConfigStartDate(), PeriodBoundary.StartBoundary);
    }

    private void restoreOrientationStart()
    {
        // A null orientationStart makes the window the interval containing now.
        setReferenceDate(orientationStart);
    }

    private void moveToPreviousInterval()
    {
        // Subtract one millisecond so that the reference date lies within the interval ending at the current end
        setReferenceDate(new Date(getIntervalEnd().getTime() - 1));
    }

    private IntervalTypeEnum resolveTimeScale()
    {
        // Every non-recurring plan is shown day by day, whatever its own interval type.
        if (getNonRecurringPlan() != null)
        {
            return IntervalTypeEnum.Daily;
        }

        // A recurring aligned plan imposes its own interval type; otherwise the user's scale
        // applies.
        return alignedPlan == null ? timeScale : alignedPlan.getIntervalType();
    }

    IntervalTypeEnum getResolvedTimeScale()
    {
        return resolveTimeScale();
    }

    private boolean isValidPlanOption(final PlanConfig planConfig)
    {
        // do not show wifi plan in interval dropdown and on the align plan screen
        if (planConfig.getPlanModeType() == PlanModeTypeEnum.Wifi || !planConfig.isActive())
        {
            // Wifi and inactive plans are never offered in the interval menu.
            return false;
        }

        // do not show recurring plans that billing period starts at the begin of a day
        if (planConfig.getIsRecurring())
        {
            // Recurring plans are tested by the day of month and the hour of their start date.
            Calendar cal = Calendar.getInstance();
            cal.setTime(planConfig.getStartDate());
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int hour = cal.get(Calendar.HOUR_OF_DAY);

            // Plans whose single-unit period starts exactly on a calendar month or day boundary
            // are left out, as their windows fall on the same boundaries as the plain Monthly or
            // Daily scale.
            switch (planConfig.getIntervalType())
            {
                case Monthly:
                    // Example: a monthly plan, count 1, starting on the 1st at 00:00 is excluded,
                    // while one starting on the 15th is kept.
                    if (planConfig.getIntervalCount() == 1 && day == 1 && hour == 0)
                    {
                        return false;
                    }
                    break;
                case Daily:
                    // A daily plan with count 1 is excluded only when it starts at hour 0.
                    if (planConfig.getIntervalCount() == 1 && hour == 0)
                    {
                        return false;
                    }
                    break;
                default:
                    // EMPTY BY DESIGN
                    break;
            }
        }

        // Skip plans whose billing period matches a plan already listed
        for (final PlanConfig plan : planOptions)
        {
            // Compares against the options added so far, so planOptions must already exist, which
            // getPlanOptions guarantees. The first of several equivalent plans wins.
            if (plan.isBillingPeriodEquivalentTo(planConfig))
            {
                return false;
            }
        }

        return true;
    }

    private List<PlanConfig> getPlanOptions()
    {
        // Cached until onResume or onResetRequested drops it. Its order follows syncFetchAllPlans,
        // and its positions are the interval menu's indexes.
        if (planOptions == null)
        {
            planOptions = new ArrayList<PlanConfig>();

            // Each call to syncFetchAllPlans goes to the engine, so this runs only after
            // connection.
            for (final PlanConfig config : syncFetchAllPlans())
            {
                if (isValidPlanOption(config))
                {
                    planOptions.add(config);
                }
            }
        }
        return planOptions;
    }

    final IntervalMenu getIntervalMenu()
    {
        // Created on first use with this activity passed as both constructor arguments.
        return intervalMenu == null ? intervalMenu = new IntervalMenu(this,
                this) : intervalMenu;
    }

    final IntervalTypeEnum getTimeScale()
    {
        return timeScale;
    }

    private void setTimeScale(final IntervalTypeEnum scale)
    {
        // The scoped preference is written only when the scale actually changes.
        if (timeScale != scale)
        {
            this.timeScale = scale;
            putScopedPreference(TIME_SCALE_PREFERENCE, scale.name());
        }
        // An Unknown scale is never pushed into the menu, so the menu keeps its last valid
        // interval.
        if (intervalMenuEnabled)
        {
            final IntervalMenu menu = getIntervalMenu();
            // The menu value is assigned only when it differs from the new scale.
            if (menu.interval != scale && scale != IntervalTypeEnum.Unknown)
            {
                menu.interval = scale;
            }
        }
    }

    final PlanConfig getAlignedPlan()
    {
        return alignedPlan;
    }

    private void setAlignedPlan(final PlanConfig plan)
    {
        // Plans are compared by identity, so an equal plan taken from a new fetch still counts as
        // a change.
        if (alignedPlan != plan)
        {
            alignedPlan = plan;

            // Index -1 deselects the plan in the interval menu.
            int index = -1;
            if (plan == null)
            {
                putScopedIntPreference(ALIGNED_PLAN_ID_PREFERENCE, -1);
            }
            else
            {
                putScopedIntPreference(ALIGNED_PLAN_ID_PREFERENCE, plan.getId());
                // The id is stored before the option list is checked, so a plan not offered leaves
                // its id saved while the field is reset below.
                index = getPlanOptions().indexOf(alignedPlan);
            }

            if (intervalMenuEnabled)
            {
                getIntervalMenu().setSelectedIndex(index);
            }

            // A plan not found among the options is not kept as aligned. On the next connection
            // the restore loop fails to find the saved id and falls back to Daily.
            if (index < 0)
            {
                alignedPlan = null;
            }
        }
    }

    final LegendFragment getLegendFragment()
    {
        // The legend fragment is created on demand, so the result is null when hasFilter is false.
        ensureLegendFragment();
        return legendFragment;
    }

    private PlanConfig getNonRecurringPlan()
    {
        // Recurring plans return null here even when aligned.
        return alignedPlan != null && !alignedPlan.getIsRecurring() ? alignedPlan : null;
    }

    private static Date minusOneMillis(final Date date)
    {
        // Converts an exclusive end boundary to the last instant inside the window; the date must
        // not be null.
        return new Date(date.getTime() + -1L);
    }

    protected final boolean isSeriesVisibleSaved(final IUsageSeries series)
    {
        // Visibility defaults to true, and the key comes from the series' first plan config, so
        // the series must hold at least one plan.
        return getScopedBooleanPreference(
            String.format("", USAGE_SERIES_VISIBLE_PREFERENCE,
                getSeriesKey((IPlanConfig) series.getPlanConfigs().get(0), UsageCategoryEnum.Data)), true);
    }

    private void setSeriesVisible(final IUsageSeries series, final boolean visible)
    {
        // The preference is written only when visibility really changes.
        if (series.isEnabled() != visible)
        {
            final String key = getSeriesKey((IPlanConfig) series.getPlanConfigs().get(0), UsageCategoryEnum.Data);
            // The same key is used when reading in isSeriesVisibleSaved, so the choice survives
            // reloads that rebuild the series.
            series.setEnabled(visible);
            putScopedBooleanPreference(
                String.format("", USAGE_SERIES_VISIBLE_PREFERENCE, key),
                    visible);
        }
    }

    protected IUsageSeries createSeries(final IPlanConfig plan)
    {
        return new UsageSeries(plan);
    }

    protected boolean isGoogleServicesSuppressed()
    {
        // Before the engine is connected the result is false, because "0" is used instead of a
        // stored value.
        String suppressed =
            isConnectedToEngine() ? syncFetchPreference("are_google_services_suppressed", "0")
                    : "0";
        return suppressed.equals("1");
    }

    protected IUsageSeries getOrCreateSeries(final IPlanConfig plan, final UsageCategoryEnum category)
    {
        IUsageSeries value = null;

        // A null plan yields null and leaves the map unchanged.
        if (plan != null)
        {
            final String key = getSeriesKey(plan, category);

            value = getSeriesMap().get(key);
            // A new series takes its saved visibility before it is stored.
            if (value == null)
            {
                value = createSeries(plan);
                value.setEnabled(isSeriesVisibleSaved(value));
                getSeriesMap().put(key, value);
            }
            else
            {
                // An existing series gets the plan appended. Two plans of the same mode feed one
                // series, and each response for a plan appends that plan again.
                value.addPlanConfig(plan);
            }
        }

        return value;
    }

    //----------------   Loading
    protected final void setLoading(final boolean loading)
    {
        // Starting a load requires the engine; stopping is always allowed.
        if (!loading || isConnectedToEngine())
        {
            // Runs when the state flips, or while already loading if the window or filters changed
            // since the last snapshot. With lastModel null, only a flip triggers it.
            if (this.loading != loading || loading && hasModelChanged())
            {
                this.loading = loading;
                setProgressVisible(loading);

                // When loading, fetch plan data if the activity is awaiting it.
                if (loading)
                {
                    // loadPlans takes a new snapshot, so the change check that follows a load
                    // compares against the latest request.
                    loadPlans();
                }
                // The activity is not loading but data may have become stale, has it?
                else if (hasModelChanged())
                {
                    // When a load stops but the model moved meanwhile, a fresh load starts at
                    // once. The nested call sees loading false, so it flips to true.
                    setLoading(true);
                }
            }

            // restoreRequested is cleared only once loading is false.
            if (restoreRequested && !loading)
            {
                restoreRequested = false;
            }
        }
    }

    private void setProgressVisible(final boolean visible)
    {
        // Screens that leave progressEnabled false never touch the progress bar.
        if (progressEnabled)
        {
            if (visible)
            {
                getProgressBar().setVisibility(View.VISIBLE);

                // The bar's indeterminate drawable must be a SmoothProgressDrawable, or the cast
                // throws.
                final SmoothProgressDrawable drawable =
                        (SmoothProgressDrawable) getProgressBar().getIndeterminateDrawable();

                drawable.progressiveStart();
                drawable.start();
            }
            else
            {
                getProgressBar().setVisibility(View.GONE);

                final SmoothProgressDrawable drawable =
                        (SmoothProgressDrawable) getProgressBar().getIndeterminateDrawable();

                drawable.progressiveStop();
            }
        }
    }

    final boolean isLoading()
    {
        return loading;
    }

    private SmoothProgressBar getProgressBar()
    {
        // Found in the layout on first use; it is null if the layout has no R.id.progress_bar.
        return progressBar == null ? progressBar =
                (SmoothProgressBar) findViewById(R.id.progress_bar) : progressBar;
    }

    //----------------   Plan reloadData methods

    protected List<IPlanConfig> getAllPlans()
    {
        // Returns a new list, so changing it does not touch the engine's list.
        return new ArrayList<IPlanConfig>(syncFetchAllPlans());
    }

    public final void reloadData()
    {
        // While a load is running, this only restarts it when the model has changed.
        setLoading(true);
    }

    protected void cancelPendingRequests()
    {
        if (!pendingRequests.isEmpty())
        {
            // The ids are copied before the map is cleared, so the cancel call gets its own list.
            syncCancelRequests(new ArrayList<String>(pendingRequests.keySet()));
            pendingRequests.clear();
        }
    }

    private boolean hasModelChanged()
    {
        // A null snapshot reports no change, which keeps onPause and the first load from looping.
        return lastModel != null && !lastModel.equals(createModel());
    }

    protected void loadPlans()
    {
        // The snapshot is taken before any request is sent, so later window changes can be
        // detected against it.
        loadedAt = new Date();
        lastModel = createModel();

        // Old requests are cancelled and their ids dropped, so responses from a previous window
        // cannot leak into the new series.
        cancelPendingRequests();
        // Series are rebuilt from scratch on every load, so getOrCreateSeries re-reads the saved
        // visibility.
        getSeriesMap().clear();
        sortedSeries = null;

        // Every plan goes through fetchUsage2, which itself skips shared plans.
        for (final IPlanConfig plan : getAllPlans())
        {
            fetchUsage2(plan);
        }

        // If no request was sent, this refreshes the drawer right away.
        onRequestsCompleted();
    }

    protected void refreshDrawer()
    {
        // The sorted cache is dropped because series may have been created since it was built.
        sortedSeries = null;
        long max = 0;
        totalUsage = 0;

        for (final IUsageSeries series : getSeriesMap().values())
        {
            // Totals use the current filter. Hidden series are still counted in totalUsage and in
            // the maximum.
            final long total = series.getTotalUsage(filter);
            totalUsage += total;
            max = Math.max(max, total);
        }

        // One unit, chosen from the largest series total, is used for all series so their values
        // compare directly.
        unit = BinaryUnitType.unitFor(max);

        // Single-select screens must show exactly one series. Otherwise the first series in sort
        // order becomes the only visible one.
        if (!multiSelectEnabled)
        {
            if (countVisibleSeries() != 1)
            {
                if (!getSeries().isEmpty())
                {
                    showOnlySeries(getSeries().get(0));
                }
            }
        }

        // Read again on every refresh, so the value follows the engine preference.
        servicesSuppressed = isGoogleServicesSuppressed();
    }

    protected boolean supportsAlerts()
    {
        // Screens that return false get no alert fetches, and the alert dialog flag is set
        // directly in onConnectedToEngine.
        return true;
    }

    //----------------   Screen hooks

    /** Whether the screen sets up its toolbar. */
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /** Whether the screen offers its navigation drawer. */
    protected boolean isDrawerEnabled()
    {
        return showNavigation;
    }

    /** Whether the screen shows the legend that filters its series. */
    protected boolean hasFilter()
    {
        return legendEnabled;
    }

    /** Whether the screen shows the date header. */
    protected boolean hasHeader()
    {
        return dateHeaderEnabled;
    }

    /** Whether the screen shows an options menu. */
    protected boolean isMenuEnabled()
    {
        return true;
    }

    /** Whether the toolbar's navigation icon goes back. */
    protected boolean isBackNavigationEnabled()
    {
        return showBackButton;
    }

    /** Whether links inside the screen are kept from loading. */
    public boolean isNavigationLocked()
    {
        return false;
    }

    /** Whether the screen is one the launcher reopens (saveLastActivity records it). */
    protected boolean isPrimaryScreen()
    {
        return true;
    }

    /** Called at the end of onCreate; screens turn their drawer off here. */
    protected void setupNavigation()
    {
    }

    protected void setDrawerEnabled(final boolean enabled)
    {
        // isDrawerEnabled reads this field unless a subclass overrides it.
        showNavigation = enabled;
    }

    protected void lockDrawer()
    {
        // Turns the drawer off through setDrawerEnabled.
        setDrawerEnabled(false);
    }

    /** Called once the engine is connected, before the plans and usage are loaded. */
    protected void loadContent()
    {
    }

    protected final void setToolbarVisible(final boolean visible)
    {
        // Does nothing when the base activity has no toolbar container.
        if (toolbarContainer != null)
        {
            toolbarContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** Shows the content: the progress bar is hidden. */
    protected void showContent()
    {
        // Only hides the progress bar, and only on screens with progressEnabled.
        setProgressVisible(false);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // When the menu is disabled, super is not called and false hides the menu.
        return isMenuEnabled() && super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNavigationIconClick(final boolean drawerEnabled)
    {
        // With back navigation disabled, the icon click is ignored entirely.
        if (isBackNavigationEnabled())
        {
            super.onNavigationIconClick(drawerEnabled);
        }
    }

    //----------------   General -------------

    final void resetToLatest()
    {
        // The window is recomputed around its current end, so a scale or plan change takes effect
        // without moving the shown period.
        moveToPreviousInterval();
        // setReferenceDate has already asked for a load when the header is enabled; this second
        // call reloads only if the model still differs.
        if (dateHeaderEnabled)
        {
            setLoading(true);
        }
    }

    /**
     * Registered on refreshEvents while the engine is connected; each event recomputes the window
     * and reloads.
     */
    private final class RefreshObserver implements Observer
    {
        @Override
        public final void update(final Observable go, final Object instance)
        {
            resetToLatest();
        }
    }

    /**
     * Registered on generalEvents and ignores every update.
     */
    private final class NoOpObserver implements Observer
    {
        @Override
        public final void update(final Observable go, final Object instance)
        {
            // Do nothing
        }
    }

    /**
     * Registered on planEvents, which onConfigurationChanged posts to, so plan changes reset the
     * interval options.
     */
    private final class ResetObserver implements Observer
    {
        @Override
        public final void update(final Observable go, final Object instance)
        {
            onResetRequested();
        }
    }

    protected void onResetRequested()
    {
        // The plan options are rebuilt only on screens with an interval menu; the date caches
        // below are cleared on every screen.
        if (this.intervalMenuEnabled)
        {
            PlanConfig reset = null;

            // The aligned plan is remembered only when options had been built, and the cache is
            // dropped so the next read reflects the new plans.
            if (planOptions != null)
            {
                reset = alignedPlan;
                planOptions = null;
            }

            if (reset != null)
            {
                // Membership uses the plans' equals. A plan that is no longer offered is unaligned
                // and deselected in the menu.
                if (!getPlanOptions().contains(reset))
                {
                    setAlignedPlan(null);
                    final IntervalMenu menu = getIntervalMenu();

                    if (menu.selectedIndex >= 0)
                    {
                        menu.setSelectedIndex(-1);
                    }
                }

                // The window is recomputed from the stored orientation start, or from now, so the
                // new alignment applies at once.
                this.restoreOrientationStart();
            }

            // The menu is repopulated whether or not a plan had been aligned.
            getIntervalMenu().populateMenu();
        }

        // Forces earliestDate and getPeriodEndDate to recompute against the changed plans.
        this.earliestUsageDate = null;
        this.periodEnd = null;
    }

    /**
     * Activity-scoped preferences: the key is prefixed with the activity's class name,
     * so the value is tied to the activity class rather than to an instance.
     */

    /* Preferences */
    final String getScopedPreference(final String key, final String defaultValue)
    {
        // The key is the concrete class name, a space and the key. Example: a screen class
        // com.x.PlanActivity stores "com.x.PlanActivity Time Scale".
        return syncFetchPreference(this.getClass().getName() + " " + key, defaultValue);
    }

    final void putScopedPreference(final String key, final String value)
    {
        syncUpdatePreference(this.getClass().getName() + " " + key, value);
    }

    int getScopedIntPreference(final String key, final int defaultValue)
    {
        // A stored value that is not an integer makes Integer.parseInt throw.
        return Integer.parseInt(getScopedPreference(key, String.valueOf(defaultValue)));
    }

    void putScopedIntPreference(final String key, final int value)
    {
        putScopedPreference(key, String.valueOf(value));
    }

    final boolean getScopedBooleanPreference(final String key, final boolean defaultValue)
    {
        // Boolean.parseBoolean returns true only for "true" in any case; everything else,
        // including null, gives false.
        return Boolean.parseBoolean(getScopedPreference(key, String.valueOf(defaultValue)));
    }

    final void putScopedBooleanPreference(final String key, final boolean value)
    {
        putScopedPreference(key, String.valueOf(value));
    }

    final boolean getBooleanPreference(final String key, final boolean defaultValue)
    {
        // Unlike the scoped variants, this reads the key exactly as given, so the value is shared
        // by all screens.
        return Boolean.parseBoolean(syncFetchPreference(key, String.valueOf(defaultValue)));
    }

    final void putBooleanPreference(final String key, final boolean value)
    {
        syncUpdatePreference(key, String.valueOf(value));
    }

    /* Overrides */
    @Override
    protected void onConnectedToEngine()
    {
        // Reports whether the usage access prompt should be shown and whether the accepted terms
        // version is supported.
        sendTrackingEvent(AppHelper.shouldShowUsageAccessPrompt(this), VersionUtil.isSupportedVersion(syncFetchPreference("terms_of_use_accepted", "")));

        // The AppsFlyer setup runs once per process: the static flag is set at the end of this
        // block.
        if (!AppsFlyerUtil.enabled)
        {
            // The engine's guid becomes the AppsFlyer customer user id.
            final String deviceId = syncFetchPreference("guid", "");
            AppsFlyerLib.getInstance().setCustomerUserId(deviceId);

            // The developer key and sender id are produced by AppUtil.xorWithKey from
            // RateAppConfig's encoded values before being handed to the SDK.
            String devKey =
                AppUtil.xorWithKey("",
                    RateAppConfig.encodedA);
            AppsFlyerLib.getInstance().reportTrackSession((Context) this);
            AppsFlyerLib.getInstance().sendDeepLinkData(this);
            AppsFlyerProperties.getInstance().set(AppsFlyerProperties.AF_KEY, devKey);
            AppsFlyerLib.getInstance().init(devKey, null);

            String senderId =
                AppUtil.xorWithKey("",
                    RateAppConfig.encodedB);
            AppsFlyerProperties.getInstance().set("GCM_PROJECT_ID", senderId);

            AppsFlyerLib.getInstance().reportTrackSession((Context) this);

            // Set last, so every call above runs before the block is skipped on later connections.
            AppsFlyerUtil.enabled = true;
        }

        // Send any pending retention events recorded in the retention bitmask
        final long retentionBitmask = NumberParser.parseLong(syncFetchPreference("retention_bitmask", "0"));
        if (retentionBitmask != 0) // 0 => "no events to log." Therefore, only trying to log if bitmask is non-zero
        {
            // Each reason encoded in the mask is sent as its own tracking event, with the enum
            // name used as both arguments.
            for (CheckInReasonEnum reason : AppUtil.retentionMaskToReasons(retentionBitmask))
            {
                AppsFlyerUtil.trackEvent(getApplicationContext(), reason.name(), reason.name());
            }
            // The mask is reset to "0" after sending, so the same events are not reported on the
            // next connection.
            syncUpdatePreference("retention_bitmask", "0");
        }

        // Runs on every connection, so the last opened primary screen is always the one recorded.
        saveLastActivity();

        // Remember which plan page the summary screen should show
        if (getConnectivityManager() != null)
        {
            // A null mobile network info leaves the value at 1.
            final NetworkInfo nInfo = getMobileNetworkInfo();
            final SharedPreferences.Editor editor =
                getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE).edit();

            final String PLAN_NETWORK_TOKEN = "LastPlanNetwork";
            int lastPlanType = getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE).getInt(PLAN_NETWORK_TOKEN, -1);
            // The value is 1 without mobile network info, 0 with it, 2 when roaming, and 3 when
            // roaming while the shared plan config for Mobile is configured.
            int thisLastPlan = 1;

            if (nInfo != null)
            {
                thisLastPlan = 0;
                if (nInfo.isRoaming())
                {
                    thisLastPlan = 2;
                    if (syncFetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum.Mobile).getIsConfigured())
                    {
                        thisLastPlan++;
                    }
                }
            }

            editor.putInt(PLAN_NETWORK_TOKEN, thisLastPlan);
            editor.commit();

            // SummaryLastPageViewed is overwritten only when the computed value differs from the
            // stored one. Example: stored 0, now roaming with a configured shared Mobile plan
            // gives 3, so it becomes 3.
            if (lastPlanType != thisLastPlan)
            {
                // Note: If lastPlanType == -1, this is the first time we have checked.
                editor.putInt("SummaryLastPageViewed", thisLastPlan);
                editor.commit();
            }
        }

        // Logging
        if (!guidLoaded)
        {
            // On each connection the guid and the default locale are passed on, until a guid other
            // than the default "-1" is read; then the static flag stops it.
            String guid = syncFetchPreference("guid", "-1");

            com.a.a.a_2.b("guid", guid);
            com.a.a.a_2.b("Locale", Locale.getDefault().toString());

            if (!"-1".equals(guid))
            {
                guidLoaded = true;
            }
        }

        // Set googleAnalytics alerts flag
        final DataAssistantApplication app = DataAssistantApplication.getInstance();
        // The application's hasLoaded flag is copied from the GaAlertsState preference on every
        // connection.
        app.hasLoaded = getBooleanPreference("GaAlertsState", false);

        // Set googleAnalytics mobile flag
        boolean hasMobile = getBooleanPreference("GaMobilePlanState", false);
        // The same mobile plan flag goes to hasPendingAsync when the shared plan is active and to
        // hasPendingSync otherwise; updateGaPlanState clears them.
        if (syncGetIsSharedPlanActive())
        {
            app.hasPendingAsync = hasMobile;
        }
        else
        {
            app.hasPendingSync = hasMobile;
        }

        // The subclass hook runs after the app-wide bookkeeping and before the plan and scale are
        // restored.
        loadContent();

        // -1 means no saved plan.
        final int planId = getScopedIntPreference(ALIGNED_PLAN_ID_PREFERENCE, -1);
        boolean success = false;

        // Restore time scale and plan
        setAlignedPlan(null);
        // Starting from null means the loop's setAlignedPlan(plan) always counts as a change and
        // updates the menu index.
        for (final PlanConfig plan : getPlanOptions())
        {
            if (plan.getId() == planId)
            {
                setAlignedPlan(plan);
                success = true;
                break;
            }
        }
        // A saved plan that is no longer offered resets the screen to a plain Daily scale.
        if (planId != -1 && !success)
        {
            setTimeScale(IntervalTypeEnum.Daily);
            setAlignedPlan(null);
        }
        else
        {
            // Otherwise the saved scale, Daily by default, is restored; an unknown stored name
            // makes IntervalTypeEnum.valueOf throw.
            setTimeScale(IntervalTypeEnum.valueOf(
                getScopedPreference(TIME_SCALE_PREFERENCE, IntervalTypeEnum.Daily.toString())));
        }

        // With a header, setReferenceDate starts the load when dateHeaderEnabled is set; without
        // one, the window is computed lazily from now and the load starts here.
        if (hasHeader())
        {
            restoreOrientationStart();
        }
        else
        {
            setLoading(true);
        }

        // Observers are added on each connection and removed in onPause.
        ensureLegendFragment();
        EventBus.generalEvents.addObserver(noOpObserver);
        EventBus.refreshEvents.addObserver(refreshObserver);
        EventBus.planEvents.addObserver(resetObserver);

        final SharedPreferences prefs = getSharedPreferences("mdm_preferences", MODE_PRIVATE);
        // An install referrer is handed to the engine once, then replaced by a marker value so
        // later connections skip it.
        final String installReferrer = prefs.getString("install_referrer", null);

        if( installReferrer != null && !installReferrer.equals("mdm_passed_to_engine"))
        {
            Logger.format("<--> updateReferrerInstallInformationIfRequired(%s)", installReferrer);
            syncUpdatePreference("referrer_install", installReferrer);

            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString("install_referrer", "mdm_passed_to_engine");
            editor.apply();
        }

        // When alerts are not supported, the flag is set directly, so checkSurveyPrompt still gets
        // its full set of flags.
        if(supportsAlerts())
        {
            asyncFetchAllTriggeredAlerts();
            asyncFetchAllSharedPlanTriggeredAlerts();
        }
        else
        {
            setDialogFlag(4, true);
        }


        // The static flag makes the forced widget update happen once, and later connections skip
        // it while the flag stays true.
        if (!DataManagerServiceActivity.activityChanged)
        {
            // Let's refresh the widgets when user launches or revisits the application
            syncForceUpdateWidgets();
            DataManagerServiceActivity.activityChanged = true;
        }

        if (supportsDataCheck())
        {
            boolean dataDisabledMsg;

            // Below Lollipop the check uses the stored setting, default true; from Lollipop on the
            // prompt is never raised.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                dataDisabledMsg = getSharedPreferences("mdm_preferences", MODE_PRIVATE).getBoolean("data_disabled_msg", true);
            }
            else
            {
                // Not shown on Android 5.0 and later
                dataDisabledMsg = false;
            }

            // The enable-data dialog is shown once and marked as displayed; confirming it clears
            // the mark again.
            if (dataDisabledMsg && !getSharedPreferences("mdm_preferences", MODE_PRIVATE).getBoolean("data_disabled_msg_displayed", false) && !syncCheckIfDataIsEnabled())
            {
                showDialogByType(DialogType.EnableDataDialog);
                setDataDisabledMsgDisplayed(true);
            }
        }

        final long currentTime = System.currentTimeMillis();


        // Checking and showing dialog criteria
        ISyncService syncService = DataAssistantApplication.getSyncService();
        final String packageName = context.getPackageName();

        // Rate-app logic runs only when the sync service exists and this is the only active
        // activity.
        if (syncService != null && DataAssistantApplication.getActiveActivityCount() == 1)
        {
            final InstallSource source = AppUtil.getInstallerType(context, packageName);
            // Other install sources never get the rate-app prompt.
            if (source == InstallSource.PLAY_STORE || source == InstallSource.SIDE_LOADED)
            {
                // The stored choice is the ordinal of a RateAppChoice; a value that is not a
                // number makes Integer.parseInt throw.
                final int userPreference = Integer.parseInt(syncFetchPreference("rate_app_user_preference", String.valueOf(RateAppConfig.RateAppChoice.UNKNOWN.ordinal())));
                if (userPreference != RateAppConfig.RateAppChoice.NEVER.ordinal())
                {
                    // Users who chose NEVER, OK or DONTENJOYAPP are never prompted.
                    if (userPreference != RateAppConfig.RateAppChoice.OK.ordinal() && userPreference != RateAppConfig.RateAppChoice.DONTENJOYAPP.ordinal())
                    {

                        // The recorded time is 0 when none exists, and a value that is not a
                        // number makes Long.parseLong throw.
                        final long rateAppTimePresented = Long.parseLong(syncFetchPreference("rate_app_epoch_time", "0"));

                        long deltaTime = currentTime - rateAppTimePresented;

                        // The first eligible connection only records the time. A time in the
                        // future, for example after the clock was moved back, is reset to now.
                        if (rateAppTimePresented == 0 || rateAppTimePresented > currentTime)
                        {
                            syncUpdatePreference("rate_app_epoch_time", String.valueOf(currentTime));
                        }
                        else
                        {
                            try
                            {
                                // More than a week since the time was recorded, and opened at least 4 times in the last 4 weeks
                                if (deltaTime > 604800000L)
                                {
                                    // The app's own uid is looked up and used to count its opens.
                                    PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);

                                    //Fetching app open counts information from the provider
                                    int openCounts = syncService.fetchAppOpenCountsForUid(currentTime - 2419200000L, currentTime, pi.applicationInfo.uid);

                                    // Example: recorded eight days ago (more than 604,800,000 ms)
                                    // with five opens in the last 2,419,200,000 ms (28 days) shows
                                    // the dialog; three opens would not.
                                    if (openCounts >= 4)
                                    {
                                        showDialogByType(DialogType.RateTheAppDialog);
                                    }
                                }
                            }
                            catch (PackageManager.NameNotFoundException e)
                            {
                                Logger.error(TAG, "Caught an Exception: " + e.getMessage());
                            }
                            catch (RemoteException e)
                            {
                                Logger.error(TAG, "Caught an Exception: " + e.getMessage());
                            }
                            catch (NullPointerException e)
                            {
                                Logger.error(TAG, "Caught an Exception: " + e.getMessage());
                            }
                        }
                    }
                }
            }
        }

        if(supportsAlerts())
        {
            // Check whether the installed version requires an upgrade
            final String installedVersion = syncFetchPreference("mdmversion", "");
            final String minimumVersion = syncFetchPreference("app_minimal_version", "");
            final String minimumForcedVersion = syncFetchPreference("minimal_app_version_forced", "");
            final String mostRecentPromotedVersion = syncFetchPreference("last_promoted_version", "");

            String.format(Locale.US, "forceUpdateNecessary(current %s, minimalForced %s)", installedVersion, minimumForcedVersion);
            // When VersionUtil.isVersionNewer(minimumForcedVersion, installedVersion) holds, the
            // force-update screen starts in a new task that clears the current one.
            if (VersionUtil.isVersionNewer(minimumForcedVersion, installedVersion))
            {
                final Intent forceUpdateIntent = new Intent(this, DataBufferForceUpdateActivity.class);
                forceUpdateIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                forceUpdateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                forceUpdateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                forceUpdateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(forceUpdateIntent);
            }

            String.format(Locale.US, "showPromotionalDialog(current %s, minimal %s, last promoted %s)", installedVersion, minimumVersion, mostRecentPromotedVersion);
            // The promotional update dialog needs isVersionNewer to hold for the minimum version
            // against both the installed version and the last promoted version.
            if (VersionUtil.isVersionNewer(minimumVersion, installedVersion) && VersionUtil.isVersionNewer(minimumVersion, mostRecentPromotedVersion))
            {
                showDialogInstance(DataBufferForceUpdateDialog.newInstance(syncFetchPreference("app_minimal_version_update_message", "")));
            }
        }
    }

    @Override
    public void onDatabaseMigrationProgress(int progress) throws RemoteException
    {
        Logger.format("onDatabaseMigrationProgress(%d)", progress);
        // Below 100 the single progress dialog is shown, or kept, and updated. At 100 or above it
        // is dismissed and the connection is checked again.
        if (progress < 100)
        {
            showSingleDialogByType(DialogType.DatabaseMigrationProgressDialog);
            BaseDialogFragment currentDialog = getCurrentDialog();

            // The progress is updated only while the current dialog is a migration dialog whose
            // Dialog has been created.
            if ((currentDialog instanceof DatabaseMigrationDialog) && currentDialog.getDialog() != null)
            {
                ((DatabaseMigrationDialog) currentDialog).updateProgress(progress);
            }
        }
        else
        {
            dismissDialogsByType(DialogType.DatabaseMigrationProgressDialog);
            checkIsConnectedToEngine();
        }
    }

    @Override
    public void onAlertsTriggered() throws RemoteException
    {
        // Alerts are refetched only while the async handler is not paused and the screen supports
        // alerts.
        if (!AsyncHandler.getInstance().getIsPaused())
        {
            if(supportsAlerts())
            {
                asyncFetchAllTriggeredAlerts();
                asyncFetchAllSharedPlanTriggeredAlerts();
            }
        }
    }

    @Override
    public void onConfigurationChanged() throws RemoteException
    {
        // resetObserver receives this while the engine is connected, and onResetRequested runs.
        EventBus.planEvents.post(null);
    }

    @Override
    public void onAppOpsModeChanged(AppOperationStates state) throws RemoteException
    {
        Logger.format("<--> onAppOpsModeChanged(%s, %s, %s)",
            state.getOpState(AppOpEnum.GetUsageStats).name(),
            state.getOpState(AppOpEnum.ReadPhoneState).name(),
            state.getOpState(AppOpEnum.CoarseLocation).name());
    }

    @Override
    public void onSharedPlanGroupDetailsUpdated(ServerResponseCodeEnum statusCode) throws RemoteException
    {
        // The dialog is raised only for a successful response while the shared plan is no longer
        // active, and the survey check follows.
        if ((statusCode == ServerResponseCodeEnum.Ok) &&  (!syncGetIsSharedPlanActive()))
        {
            showDialogByType(DialogType.SharedPlanNoLongerInGroupDialog);

            checkSurveyPrompt();
        }
    }

    @Override
    public void onUsageUpdated() throws RemoteException
    {
        // Subclasses can return false from shouldRefreshOnUsage to ignore engine usage updates.
        if (shouldRefreshOnUsage())
        {
            setLoading(true);
        }
    }

    @Override
    protected void handleSharedPlanSuccess(final SharedPlanResponse response)
    {
        // Only the shared-plan triggered-alert request is handled; other shared-plan responses are
        // ignored.
        if (response.getRequestType() == SharedPlanRequestTypeEnum.FetchAllSharedPlanTriggeredAlerts)
        {
            final List<SharedPlanTriggeredAlert> data = response.getTriggeredAlerts();

            if (!AsyncHandler.getInstance().getIsPaused())
            {
                // As with private alerts, only the first alert is queued.
                if (data.size() > 0)
                {
                    enqueueDialog(AlarmDialog.newInstance(data.get(0)), false);
                }
            }
        }
    }

    @Override
    protected void handleSharedPlanFailure(final SharedPlanResponse result)
    {
        //Empty by design.
    }

    @Override
    public void syncDiscardSharedPlan(final SharedPlanPlanConfig planConfig)
    {
        //Empty by design.
    }

    @Override
    public void onEngineStateChanged(final boolean busy) throws RemoteException {}

    @Override
    public void syncCancelAcceptTosNotification()
    {

    }

    @Override
    public void onLocationSettingsChanged(final boolean locationSettingsEnabled) throws RemoteException
    {
        // Empty by design.
    }

    @Override
    public void asyncHandlePermissionsChange(String[] permissionsChanged, int[] permissionStates)
    {

    }

    @Override
    public void onDatabaseAvailable() throws RemoteException {}

    @Override
    public void onDebugGenerateDataComplete(AutomationTaskEnum automationTask)
    {

    }

    @Override
    protected void onLastSeenAvailablePlanOrderUpdated()
    {

    }

    /**
     * Committed at once, so the displayed mark survives a process restart.
     */
    private void setDataDisabledMsgDisplayed(boolean isDisplayed)
    {
        getSharedPreferences("mdm_preferences", MODE_PRIVATE).edit().putBoolean("data_disabled_msg_displayed", isDisplayed).commit();
    }

    protected boolean supportsDataCheck()
    {
        return true;
    }

    private void ensureLegendFragment()
    {
        // The legend is created once, and only when hasFilter is true.
        if (legendFragment == null && hasFilter())
        {
            // The legend fragment is placed in R.id.legend_frame with this activity as its
            // listener.
            final LegendFragment fragment = LegendFragment.create(this.showAllLegend);

            if (legendFragment != fragment)
            {
                final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (legendFragment != null)
                {
                    legendFragment.listener = null;
                    transaction.remove(legendFragment);
                }
                // The assignment and the null test happen in one expression, with this activity as
                // listener.
                if ((legendFragment = fragment) != null)
                {
                    legendFragment.listener = this;
                    transaction.replace(R.id.legend_frame, legendFragment);
                }
                transaction.commit();
            }
        }
    }

    /**
     * A raw Comparator that casts both arguments to IUsageSeries and sorts ascending by
     * PlanSortKey.
     */
    private final class SeriesComparator implements Comparator
    {
        @Override
        public final int compare(final Object obj1, final Object obj2)
        {
            final IUsageSeries first = (IUsageSeries) obj1;
            final IUsageSeries second = (IUsageSeries) obj2;

            // The key depends on the plan mode and on whether the series' plan is shared.
            final int firstKey = PlanSortKey.sortKey(first.getPlanModeType(), first.getPlanConfig().getIsShared());
            final int secondKey = PlanSortKey.sortKey(second.getPlanModeType(), second.getPlanConfig().getIsShared());

            // Equal keys compare as 0, which keeps their relative order under the stable sort.
            return firstKey < secondKey ? -1 : (firstKey > secondKey ? 1 : 0);
        }
    }

    private void handleTriggeredAlert(Bundle args, boolean isObserver) {
        // The dialog's arguments must carry the alert under "BundledTriggerAlert".
        final ITriggeredAlert triggeredAlert = (ITriggeredAlert) args.getParcelable("BundledTriggerAlert");

        // Shared and private alerts are updated through separate engine calls, and each is cast to
        // its concrete type.
        if (triggeredAlert.getAlertRule().getPlanConfig().getIsShared())
        {
            syncUpdateSharedPlanTriggeredAlert((SharedPlanTriggeredAlert)triggeredAlert);
        }
        else
        {
            syncUpdateTriggeredAlert((TriggeredAlert) triggeredAlert);
        }

        // The confirming path navigates; the dismiss path refetches instead, so the next pending
        // alert can appear.
        if (isObserver)
        {
            // Alerts from automatic rules open the alarms-only screen; other alerts open the
            // alarms screen for the alert's plan mode and shared flag.
            if (AlertRuleNames.isAutomaticRule(triggeredAlert.getAlertRule().getRuleName()))
            {
                startActivity(new Intent(this, AlarmsOnlyActivity.class));
            }
            else
            {
                final IPlanConfig planConfig = triggeredAlert.getAlertRule().getPlanConfig();
                startAlarmsActivity(planConfig.getPlanModeType(), planConfig.getIsShared());
            }
        }
        else
        {
            asyncFetchAllTriggeredAlerts();
            asyncFetchAllSharedPlanTriggeredAlerts();
        }
    }

    protected final Intent createDataBufferIntent()
    {
        final Intent intent;
        final ScreenType screenType;
        // When usage access is blocked and its settings screen is missing, the info page is opened
        // in its unsupported variant.
        if (AppOpsUtil.isUsageAccessBlocked(this) && AppOpsUtil.isUsageAccessSettingsMissing(getPackageManager()))
        {
            intent = new Intent(this, DataBufferInfoPageActivity.class);
            intent.putExtra("is.top.level", true);
            intent.putExtra("info.page.type", DataBufferInfoPageActivity.InfoPageType.Unsupported);
            screenType = ScreenType.DataBufferGated;
        }
        else
        {
            // Otherwise the regular screen registered for ScreenType.DataBuffer is opened.
            intent = new Intent(this, ScreenType.DataBuffer.activityClass);
            screenType = ScreenType.fromActivityName(ScreenType.DataBuffer.activityClass.getName());
        }
        // Class (activity) of screen to select from the navigation drawer.
        intent.putExtra("activity_drawer_id",
                screenType.label);
        // The extra "activity_drawer_id" carries the label of the screen type chosen above, for
        // drawer selection.
        return intent;
    }

    protected final void startAlarmsActivity(PlanModeTypeEnum planType, boolean isSharedPlan)
    {
        final Intent alarmnIntent = new Intent(this, AlarmsActivity.class);

        Bundle extra = new Bundle();

        extra.putParcelable("PlanType", planType);
        extra.putBoolean("Shared", isSharedPlan);

        alarmnIntent.putExtras(extra);
        startActivity(alarmnIntent);
    }

    private void startPlanActivity()
    {
        startActivity(new Intent(this, PlanActivity.class));
    }

    protected final void startSetPlanActivity(final WelcomeActivity.WelcomeTarget welcomeTarget)
    {
        final int intentSetupType;

        // The setup type is 2 for a roaming plan, 3 for a shared plan and 1 for anything else,
        // including null.
        if(welcomeTarget == WelcomeActivity.WelcomeTarget.SetRoamingPlan)
        {
            intentSetupType = 2;
        }
        else if(welcomeTarget == WelcomeActivity.WelcomeTarget.SetSharedPlan)
        {
            intentSetupType = 3;
        }
        else
        {
            intentSetupType = 1;
        }

        // The set-plan screen is always marked as reached from on-boarding.
        final Intent setPlanIntent = new Intent(this, SetPlanActivity.class);

        Bundle extra = new Bundle();

        setPlanIntent.putExtra("intent.setup.type", intentSetupType);
        setPlanIntent.putExtra("intent.planrecommender.available", planRecommendationIsAvailable());
        setPlanIntent.putExtra("extra.from.onboarding", true);

        setPlanIntent.putExtras(extra);
        startActivity(setPlanIntent);
    }

    @Override
    public boolean planRecommendationIsAvailable()
    {
        // Boolean.valueOf returns true only for "true" in any case.
        return Boolean.valueOf(syncFetchPreference("plan_recommendation_available", "false"));
    }

    protected final void updateGaPlanState(IPlanConfig plan)
    {
        // Plans that are neither shared nor Mobile change nothing.
        boolean clearPlanState = false;

        // For a shared plan the stored state is cleared only when no Mobile plan exists or the
        // first one is not configured.
        if (plan.getIsShared())
        {
            DataAssistantApplication.getInstance().hasPendingAsync = false;
            final List<PlanConfig> planConfigs = syncFetchPlanByType(PlanModeTypeEnum.Mobile);
            clearPlanState = planConfigs.size() <= 0 || !planConfigs.get(0).getIsConfigured();
        }
        else if (plan.getPlanModeType() == PlanModeTypeEnum.Mobile)
        {
            // A private Mobile plan always clears both the flag and the stored state.
            DataAssistantApplication.getInstance().hasPendingSync = false;
            clearPlanState = true;
        }

        // The engine preference is set to "false" so that onConnectedToEngine copies false into
        // the application flags next time.
        if (clearPlanState)
        {
            syncUpdatePreference("GaMobilePlanState", "false");
        }
    }

    @SuppressLint("CommitPrefEdits")
    protected final void storeOrientationStartDate()
    {
        // Nothing is stored before the window has been computed.
        if (intervalStart != null)
        {
            orientationStart = getIntervalStart();
            final String format = "dd/MM/yyyy hh:mm:ss";

            // The formatted date is used only for the log line.
            final SimpleDateFormat sdf = new SimpleDateFormat(format);
            Logger.format("<--> %s::storeOrientationStartDate(%s)", this.getClass().getName(), sdf.format(getIntervalStart()));

            final SharedPreferences.Editor editor = getSharedPreferences("mdm_preferences", MODE_PRIVATE).edit();
            // Read back by onCreate and removed by onPause.
            editor.putLong(ORIENTATION_START_PREF, orientationStart.getTime());

            editor.commit();
        }
    }

    public static boolean isDataBufferEnabled()
    {
        return "chinaProduction".startsWith("china");
    }

    @SuppressLint("CommitPrefEdits")
    protected void saveLastActivity()
    {
        // The launcher and non-primary screens never become the last activity.
        if (this instanceof LauncherActivity || !isPrimaryScreen())
        {
            return;
        }

        final SharedPreferences.Editor editor = getSharedPreferences("mdm_preferences", MODE_PRIVATE).edit();

        // On the plan screen, an active shared plan or any configured non-Wifi plan removes the
        // record instead.
        if (this instanceof PlanActivity)
        {
            boolean configuredPlan = syncGetIsSharedPlanActive();
            List<PlanConfig> allPlans = syncFetchAllPlans();

            for (PlanConfig planConfig : allPlans)
            {
                /* Any configured non-wifi plan counts */
                if (planConfig.getIsConfigured() && (planConfig.getPlanModeType() != PlanModeTypeEnum.Wifi))
                {
                    configuredPlan = true;
                }
            }

            if (configuredPlan)
            {
                editor.remove("last_activity");
                editor.commit();
                return;
            }
        }

        // Example: a summary screen stores its class name, while a plan screen with a configured
        // Mobile plan leaves no record.
        editor.putString("last_activity", getClass().getName());
        editor.commit();
    }
}

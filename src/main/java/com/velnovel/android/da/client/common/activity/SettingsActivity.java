/*
 * Hosts the settings screen and answers its section fragments as their settings delegate. onCreate
 * adds the persistent notification, plan mode, Wi-Fi alignment and shared plan sections, plus plan
 * recommendation when available. refreshDrawer then fills each one from stored state once the
 * database connection is ready. User changes come back through the set* callbacks, which record a
 * tracking event, ask for confirmation where needed and write through the sync preference calls.
 * The confirmation dialogs finish their work in removeDialogListener and notifyDialogDismissed.
 * The scroll position can be restored from the launch intent.
 */
package com.velnovel.android.da.client.common.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.widget.PopupMenu;
import android.view.View;
import android.widget.ScrollView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.application.DataAssistantApplication;
import com.velnovel.android.da.client.common.data.ActivityModel;
import com.velnovel.android.da.client.common.data.Screen;
import com.velnovel.android.da.client.common.data.TrackingEvent;
import com.velnovel.android.da.client.common.dialog.BaseDialogFragment;
import com.velnovel.android.da.client.common.dialog.DialogType;
import com.velnovel.android.da.client.common.events.EventBus;
import com.velnovel.android.da.client.common.fragments.AdvancedSettingsFragment;
import com.velnovel.android.da.client.common.fragments.PlansAndAlarmsFragment;
import com.velnovel.android.da.client.common.fragments.RegionDropdownListener;
import com.velnovel.android.da.client.common.fragments.SettingsFragment;
import com.velnovel.android.da.client.common.fragments.SettingsPlanMatcherFragment;
import com.velnovel.android.da.client.common.fragments.WifiAlignmentFragment;
import com.velnovel.android.da.client.common.interfaces.RegionPlanCallbacks;
import com.velnovel.android.da.client.common.utils.PageTracker;
import com.velnovel.android.da.client.common.view.IcomoonIconButton;
import com.velnovel.android.da.common.sdk.entities.AvailableRegion;
import com.velnovel.android.da.common.sdk.entities.CheckInReasonEnum;
import com.velnovel.android.da.common.sdk.entities.PersistentNotificationComponentEnum;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.util.AppOpsUtil;

import java.util.List;

/**
 * SettingsActivity.java
 * <p/>
 * Settings screen with the persistent notification, plan mode, Wi-Fi alignment, reporting and plan recommendation
 * sections.
 */
public class SettingsActivity extends DrawerActivity implements RegionPlanCallbacks
{

    /**
     * Both static flags are read only when the no-argument constructor passes them to the base
     * class.
     */
    private static boolean drawerEnabled = true;

    private static boolean homeEnabled = true;

    /**
     * Found in onCreate; used to restore the scroll offset passed in the launch intent.
     */
    private ScrollView scrollView;

    /**
     * Captured at the end of each refreshDrawer. setReportingEnabled checks it to decide whether
     * turning reporting off needs the shared-plan dialog.
     */
    private boolean sharedPlanActive;

    /**
     * All section fields are created in onCreate. planRecommendationSection is created only when
     * planRecommendationIsAvailable() is true there and stays null otherwise.
     */
    private SettingsFragment persistentNotificationSection;

    private SettingsPlanMatcherFragment planRecommendationSection;

    private PlansAndAlarmsFragment planModeSection;

    private AdvancedSettingsFragment sharedPlanSection;

    private WifiAlignmentFragment wifiAlignmentSection;

    /**
     * Marks the settings screen; only the no-argument constructor sets it, and nothing reads it
     * yet (no base class declares such a flag).
     */
    private boolean isSettingsScreen;

    public SettingsActivity()
    {
        // Title, drawer and home flags, list layout and a final true go to DrawerActivity.
        super(R.string.More_Settings, drawerEnabled, homeEnabled, R.layout.phone_layout_list_view, true);
        isSettingsScreen = true;
    }

    /**
     * Only forwards isVpp, so isSettingsScreen keeps its default of false.
     */
    public SettingsActivity(boolean isVpp)
    {
        super(isVpp);
    }

    @Override
    protected final boolean hasFilter()
    {
        return false;
    }

    /**
     * Capture current settings state into user interface
     */
    @Override
    protected final void refreshDrawer()
    {
        // When the connection is not ready, every section is left untouched, but setLoading(false)
        // below still runs.
        if (checkDatabaseConnectionIfReady())
        {
            persistentNotificationSection.refreshState();

            PlansAndAlarmsFragment planModes = planModeSection;
            // Every plan mode type except Mobile has a notification checkbox. Its checked state
            // comes from isPlanModeShownInNotification through the section's delegate.
            for (PlanModeTypeEnum planModeType : PlanModeTypeEnum.values())
            {
                if (planModeType != PlanModeTypeEnum.Mobile)
                {
                    planModes.getCheckBox(planModeType).setChecked(planModes.settingsDelegate.isPlanModeShownInNotification(planModeType));
                }
            }
            planModes.plansRootView.setVisibility(View.VISIBLE);

            sharedPlanSection.refresh();

            // The alignment buttons are only initialised once
            WifiAlignmentFragment wifiAlignment = wifiAlignmentSection;
            boolean isMobileAligned = wifiAlignment.alignmentCallbacks.isWifiAlignedToMobilePlan();
            // useCycleAlignment acts as a once-only flag, so a later refresh does not overwrite
            // radio choices the user has made. If the stored value is "mobile", the plan-cycle
            // radio is checked and the calendar radio is not.
            if (!wifiAlignment.useCycleAlignment)
            {
                wifiAlignment.useCycleAlignment = true;
                wifiAlignment.radioCalendar.setChecked(!isMobileAligned);
                wifiAlignment.radioPlanCycle.setChecked(isMobileAligned);
            }

            // Uses the same check as onCreate, so this branch relies on planRecommendationSection
            // having been created there.
            if (planRecommendationIsAvailable())
            {
                showFragment(planRecommendationSection);

                SettingsPlanMatcherFragment planMatcher = planRecommendationSection;
                planMatcher.notificationCheckBox.setChecked(planMatcher.delegate.isPlanMatcherNotificationEnabled());
                planMatcher.regionButton = (IcomoonIconButton) planMatcher.rootView.findViewById(R.id.dropdown);
                planMatcher.selectedRegion = planMatcher.delegate.getSelectedRegion();
                planMatcher.regionButton.setText(planMatcher.selectedRegion.getName());
                planMatcher.regions = planMatcher.delegate.getAvailableRegions();

                // Build the region dropdown menu
                View dropdown = planMatcher.regionButton;
                List<AvailableRegion> regions = planMatcher.regions;
                PopupMenu popupMenu = new PopupMenu(planMatcher.getContext(), dropdown);
                // Each region's list index is used as both the item id and the order. A clicked
                // item's id therefore maps straight back to planMatcher.regions; for example, item
                // id 2 is regions.get(2).
                for (int i = 0; i < regions.size(); i++)
                {
                    popupMenu.getMenu().add(R.id.regions_dropdown, i, i, regions.get(i).getName());
                }
                popupMenu.setOnMenuItemClickListener(planMatcher);
                // A tap on the dropdown button goes through RegionDropdownListener with this menu.
                // Item clicks go to the section fragment itself.
                dropdown.setOnClickListener(new RegionDropdownListener(planMatcher, popupMenu));

                planMatcher.rootView.setVisibility(View.VISIBLE);
            }

            // Set shared plan active state so when user changes
            // state this can be checked
            sharedPlanActive = syncGetIsSharedPlanActive();
        }

        // Clears the loading state that onResetRequested sets.
        setLoading(false);
    }

    /**
     * Both point at the private "mdm_preferences" file. Only the data-disabled message setting
     * uses them; the other settings go through the sync preference calls.
     */
    private SharedPreferences preferences;

    private SharedPreferences.Editor preferencesEditor;

    /**
     * When true, the next resume or pause skips page tracking. Both callbacks reset it to false
     * afterwards, so it suppresses tracking only once.
     */
    private boolean suppressScreenTracking = false;
    
    /**
     * Load settings into state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        scrollView = (ScrollView) findViewById(R.id.scroll_view);

        preferences = this.getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE);
        preferencesEditor = this.getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE).edit();

        persistentNotificationSection = SettingsFragment.newInstance();

        planModeSection = new PlansAndAlarmsFragment();

        sharedPlanSection = new AdvancedSettingsFragment();

        wifiAlignmentSection = new WifiAlignmentFragment();

        // The order of these calls is the order in which the sections are added.
        addFragment(persistentNotificationSection);
        addFragment(planModeSection);
        addFragment(wifiAlignmentSection);
        addFragment(sharedPlanSection);

        if (planRecommendationIsAvailable())
        {
            planRecommendationSection = new SettingsPlanMatcherFragment();
            addFragment(planRecommendationSection);
        }

        // A scroll offset is restored only when the extra is present and greater than zero.
        if (getIntent().getExtras() != null)
        {
            Bundle bundle = getIntent().getExtras();
            if (bundle.containsKey("BundleKeyScrollY") && bundle.getInt("BundleKeyScrollY") > 0)
            {
                // Runs the pending fragment additions now, so the sections are in the layout
                // before the scroll below.
                getSupportFragmentManager().executePendingTransactions();

                final int scrollY = bundle.getInt("BundleKeyScrollY");

                // Scroll to the specified position
                scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
                {
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                               int oldTop, int oldRight, int oldBottom)
                    {
                        scrollView.scrollTo(0, scrollY);
                        // Only scroll once
                        scrollView.removeOnLayoutChangeListener(this);
                    }
                });
            }
        }
    }

    protected void onResume()
    {
        super.onResume();
        if (!suppressScreenTracking){
            // Page start and end are paired through onResume and onPause for Screen.Settings.
            PageTracker.trackPageStart(this, Screen.Settings);
        }
        suppressScreenTracking = false;
    }

    protected void onPause()
    {
        super.onPause();
        // Lets the event bus know the activity is paused.
        EventBus.INSTANCE.onActivityPaused();

        if (!suppressScreenTracking){
            PageTracker.trackPageEnd(this, Screen.Settings);
        }
        suppressScreenTracking = false;
    }

    @Override
    protected final void loadContent()
    {
        super.loadContent();
        // The section is null until onCreate creates it.
        if (persistentNotificationSection != null)
        {
            persistentNotificationSection.refreshState();
        }
    }

    @Override
    protected final void onResetRequested()
    {
        super.onResetRequested();
        // Shows loading until the next refreshDrawer clears it.
        setLoading(true);
    }

    @Override
    protected final ActivityModel createModel()
    {
        // This screen supplies no ActivityModel.
        return null;
    }

    /**
     * @return true if the persistent notification is enabled
     */
    @Override
    public final boolean isPersistentNotificationEnabled()
    {
        // A missing value reads as the default 1, which means enabled. A stored "0", or any
        // integer other than 1, means disabled.
        return getScopedIntPreference("notif_check_box_state", 1) == 1;
    }

    /**
     * @return true if the status bar icon is enabled
     */
    @Override
    public final boolean isStatusIconEnabled()
    {
        return getScopedIntPreference("status_icon", 1) == 1;
    }

    /**
     * @return true if reporting is enabled
     */
    @Override
    public final boolean isReportingEnabled()
    {
        return syncGetReportingEnabled();
    }

    /**
     * Null means not read yet. setPlanMatcherNotificationEnabled updates it too, so it stays in step with the stored
     * value.
     */
    private Boolean planMatcherNotificationEnabled = null;
    
    /**
     * Returns whether plan matcher notifications are enabled; the value is cached after the first read.
     */
    @Override
    public final boolean isPlanMatcherNotificationEnabled()
    {
        // With nothing stored, the default of true is cached and returned.
        if (planMatcherNotificationEnabled == null){
            planMatcherNotificationEnabled = getBooleanPreference("plan_matcher_notification_enabled", true);
        }
        return planMatcherNotificationEnabled;
    }

    /**
     * Gets whether the data disabled message is on; defaults to on before Lollipop
     */
    @Override
    public final boolean isDataDisabledMessageEnabled()
    {
        // Read straight from SharedPreferences, under the same key that setDataDisabledMessageEnabled writes. The
        // default is true only below API 21.
        return this.preferences.getBoolean("data_disabled_msg", Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
    }
    
    @Override
    public final boolean isSetupComplete()
    {
        return super.isSetupComplete();
    }
    
    /**
     * @return true if the app may post notifications, false otherwise.
     */
    @SuppressLint("NewApi")
    @Override
    public final boolean isPostNotificationAllowed()
    {
        return AppOpsUtil.isPostNotificationAllowed(getApplicationContext());
    }

    @Override
    public final void onDialogClosed(BaseDialogFragment dialog)
    {
        super.onDialogClosed(dialog);
        dialog.getDialogType();
    }

    private List<AvailableRegion> availableRegions = null;

    /**
     * Caches the available region list
     */
    @Override
    public final List<AvailableRegion> getAvailableRegions()
    {
        if (availableRegions == null)
        {
            availableRegions = syncFetchAvailableRegions();
        }
        return availableRegions;
    }

    @Override
    public final AvailableRegion getSelectedRegion()
    {
        return syncFetchDefaultRegion();
    }

    /**
     * Stores the region as the default one and requests the plans for it
     *
     * @param availableRegion
     * @return true if the region was changed
     */
    @Override
    public final boolean selectRegion(AvailableRegion availableRegion)
    {
        boolean changed = false;

        // Returns false without storing anything when the no-internet dialog is shown or the
        // region is null.
        if (!showNoInternetDialogIfNeeded() && availableRegion != null)
        {
            // The last-modified time is cleared and the new region code stored before the plans
            // fetch request is sent.
            syncUpdatePreference("plan_request_last_modified_time", "");
            syncUpdatePreference("region_request_default_region", availableRegion.getRegionCode());
            asyncSendPlansFetchRequest();
            changed = true;
        }

        return changed;
    }

    @Override
    public final void removeDialogListener(BaseDialogFragment dialog)
    {
        super.removeDialogListener(dialog);
        // On this path the persistent notification is actually turned off and the engine gets an
        // Off check-in. setPersistentNotificationEnabled(false) only opens the dialog.
        if (dialog.getDialogType() == DialogType.PersistentNotificationDialog)
        {
            setPersistentNotificationState2(false);

            syncSendCheckInWithReason(CheckInReasonEnum.PersistentNotificationOff);
        }
    }

    @Override
    public final void notifyDialogDismissed(BaseDialogFragment dialog)
    {
        super.notifyDialogDismissed(dialog);
        // The stored state is left as it is. The section is redrawn from it and an On check-in is
        // sent, since the notification stays on.
        if (dialog.getDialogType() == DialogType.PersistentNotificationDialog)
        {
            persistentNotificationSection.refreshState();
            syncSendCheckInWithReason(CheckInReasonEnum.PersistentNotificationOn);
        }
    }

    /**
     * Turns the persistent notification on, or asks for confirmation before turning it off
     */
    @Override
    public final void setPersistentNotificationEnabled(boolean enabled)
    {
        PageTracker.trackEvent(SettingsActivity.this,
                (enabled) ? TrackingEvent.SettingsPersNotifOn : TrackingEvent.SettingsPersNotifOff);

        // Turning the notification off goes only through the confirmation dialog. The stored state
        // changes later in removeDialogListener.
        if (!enabled)
        {
            showDialogByType(DialogType.PersistentNotificationDialog);
        }
        else
        {
            SettingsFragment notificationSection = persistentNotificationSection;
            // An unchecked notification checkbox dims the status bar row to 25% opacity; a checked
            // one shows it at full opacity.
            if (!notificationSection.persistentCheckBox.isChecked())
            {
                notificationSection.statusBarRow.setAlpha(0.25F);
            }
            else
            {
                notificationSection.statusBarRow.setAlpha(1.0F);
            }
            // Stores the new state and redraws the section from it.
            setPersistentNotificationState2(enabled);
            syncSendCheckInWithReason(CheckInReasonEnum.PersistentNotificationOn);
        }
    }

    /**
     * Sets whether plan matcher notifications are enabled
     */
    @Override
    public final void setPlanMatcherNotificationEnabled(boolean enabled)
    {
        planMatcherNotificationEnabled = enabled;
        // The cache is updated first, so isPlanMatcherNotificationEnabled returns the new value without rereading.
        putBooleanPreference("plan_matcher_notification_enabled", planMatcherNotificationEnabled);

        // Only turning the notification on triggers a check-in; turning it off just stores the
        // value.
        if (planMatcherNotificationEnabled){
            syncSendCheckInWithReason(CheckInReasonEnum.PlanMatcherNotifyOnMatch);
        }
    }

    /**
     * Turns the status bar icon on or off
     */
    @Override
    public final void setStatusIconEnabled(boolean enabled)
    {
        syncSetPersistentNotificationState(PersistentNotificationComponentEnum.StatusIcon, enabled);
    }

    @Override
    public final void setReportingEnabled(boolean enabled)
    {
        PageTracker.trackEvent(SettingsActivity.this,
                (enabled) ? TrackingEvent.SettingsReportingOn : TrackingEvent.SettingsReportingOff);

        // Turning reporting off while a shared plan is active stores nothing. The dialog is shown
        // instead, and refresh puts the checkbox back to its unchanged stored state.
        if (!enabled && sharedPlanActive)
        {
            showDialogByType(DialogType.SharedPlanLeaveToOptOutDialog);

            // Reset check-box ui
            sharedPlanSection.refresh();
        }
        else
            syncSetReportingEnabled(enabled);

    }
    
    /**
     * Stores whether the data disabled message should be shown
     */
    @Override
    public final void setDataDisabledMessageEnabled(boolean enabled)
    {
        // commit writes synchronously, so isDataDisabledMessageEnabled sees the new value on its
        // next read.
        preferencesEditor.putBoolean("data_disabled_msg", enabled);
        preferencesEditor.commit();
    }

    @Override
    public void onLocationSettingsChanged(boolean isEnabled) throws RemoteException
    {
        // Location changes only redraw the notification section, and only once it exists.
        if (persistentNotificationSection != null)
        {
            persistentNotificationSection.refreshState();
        }
    }

    /**
     * @return true if Wi-Fi usage is aligned to the mobile plan, false otherwise
     */
    @Override
    public final boolean isWifiAlignedToMobilePlan()
    {
        // A missing value defaults to "", which compares as not aligned.
        return syncFetchPreference("wifi_alignment", "").equals("mobile");
    }

    @Override
    public final void setWifiAlignedToMobilePlan(boolean aligned)
    {
        PageTracker.trackEvent(SettingsActivity.this, aligned ? TrackingEvent.SettingsWifiAlignOn
                : TrackingEvent.SettingsWifiAlignOff);

        // Stored exactly as written; isWifiAlignedToMobilePlan only tests for "mobile".
        String newPlanWifiAlignment = aligned ? "mobile" : "calender";

        // When the sync service is not bound, the tracking event above is still sent but nothing
        // is stored.
        if (DataAssistantApplication.isSyncServiceBound())
            syncUpdatePreference("wifi_alignment", newPlanWifiAlignment);
        
    }

    @Override
    final int getScopedIntPreference(String key, int defaultValue)
    {
        // The default is stored as text, and whatever text comes back is parsed. For example, a
        // default of 1 travels as "1" and parses back to 1. A stored value that is not an integer
        // makes Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(syncFetchPreference(key, String.valueOf(defaultValue)));
    }

    @Override
    final void putScopedIntPreference(String keyResourceId, int value)
    {
        syncUpdatePreference(keyResourceId, String.valueOf(value));
    }

    /**
     * Used both after confirmation and when enabling, so the section always redraws from the newly
     * stored state.
     */
    private void setPersistentNotificationState2(boolean enabled)
    {
        syncSetPersistentNotificationState(PersistentNotificationComponentEnum.Notification, enabled);
        persistentNotificationSection.refreshState();
    }

    @Override
    public final boolean isPlanModeShownInNotification(PlanModeTypeEnum planModeType)
    {
        // Roaming reads the roam key and every other type reads the Wi-Fi key. Only a stored "1"
        // counts as shown, and a missing value defaults to "0", which counts as hidden.
        return syncFetchPreference(planModeType == PlanModeTypeEnum.Roaming 
                ? "roam_check_box_state" 
                : "wifi_check_box_state",
                "0").equals("1");
    }

    @Override
    public final void setPlanModeShownInNotification(PlanModeTypeEnum type, boolean enabled)
    {
        // Same mapping as isPlanModeShownInNotification: every type other than Roaming controls Wi-Fi.
        syncSetPersistentNotificationState(type == PlanModeTypeEnum.Roaming 
                ? PersistentNotificationComponentEnum.Roaming 
                : PersistentNotificationComponentEnum.Wifi, 
                enabled);
    }
}

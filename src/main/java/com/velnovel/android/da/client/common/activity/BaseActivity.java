/*
 * Base screen that most of the app's activities extend: it applies the light or dark theme stored
 * in the "mdm_preferences" file and restarts the screen on onResume when that stored choice no
 * longer matches the theme it was created with. It also works out whether this activity is alone
 * in its task, apart from LauncherActivity-based tasks. It inflates and wires an optional toolbar
 * with a navigation icon, badge and top-inset padding. Subclasses call setupToolbar after their
 * content view is set; getToolbarLayoutId, onNavigationIconClick and setTheme are the hooks that
 * change this behaviour.
 */
package com.velnovel.android.da.client.common.activity;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.application.DataAssistantApplication;
import com.velnovel.android.da.client.common.utils.AppConfig;
import com.velnovel.android.da.common.util.AppOpsUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Style resource id last passed to super.setTheme, despite the name; onResume compares it with
     * the id freshly derived from preferences.
     */
    private int themeIndex;

    /*------------------------------------------------------------------------------
     * System Members
     *------------------------------------------------------------------------------*/
    private ConnectivityManager connectivityManager;

    protected Context context;
    protected Resources resources;

    /*------------------------------------------------------------------------------
     * Styling
     *------------------------------------------------------------------------------*/
    protected Resources.Theme theme;
    protected TypedValue typedValue;

    /*------------------------------------------------------------------------------
     * Layout Members
     * May not be loaded, depending on Activity's Content/Layout
     *------------------------------------------------------------------------------*/
    protected Toolbar toolbar;
    protected ViewGroup toolbarContainer;
    /**
     * Set only by setupToolbar, so these stay null when the toolbar layout id is 0.
     */
    private TextView drawerIcon;
    private TextView toolbarTitle;
    private View drawerIconBadge;
    private ViewGroup drawerIconContainer;

    /*------------------------------------------------------------------------------
     * Member Vars
     *------------------------------------------------------------------------------*/

    protected SharedPreferences prefs;
    protected SharedPreferences.Editor prefsEditor;
    /**
     * Subclasses set this in their constructors; DataBufferActivity sets it to false.
     */
    protected boolean hasDrawer = false;
    /**
     * True when onCreate finds this activity is the only one counted in the top task and is on top
     * of it.
     */
    protected boolean isSingleTaskRoot = false;

    /**
     * Copy of the flag last given to setupToolbar; setDrawerIconBadgeVisible reads it.
     */
    private boolean drawerEnabled = true;
    private OnApplyWindowInsetsListener windowInsetsListener;


    /*------------------------------------------------------------------------------
     * System Hooks
     *------------------------------------------------------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //defaults
        this.prefsEditor = getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE).edit();
        this.prefs = getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE);
        this.context = this;
        this.resources = this.getResources();
        // Both sides are string literals, so this branch runs on every creation and commits
        // ThemeIndex 0 synchronously.
        if ("chinaProduction".startsWith("china")) {
            prefsEditor.putInt("ThemeIndex", 0).commit();
        }

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Up to 10 running tasks, most recent first, so index 0 is the task holding this activity.
        List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(10);
        // Starts from the top task's activity count and subtracts one for each listed task whose
        // base activity is LauncherActivity. Example: top task with 2 activities based on
        // LauncherActivity gives 1.
        int count = taskInfo.get(0).numActivities;
        for (ActivityManager.RunningTaskInfo taskInfo1 : taskInfo) {
            if (taskInfo1.baseActivity.getClassName().compareTo(LauncherActivity.class.getName()) == 0) {
                count--;
            }
        }

        // Example: count 1 with this class on top sets the flag; count 2, or another class on top,
        // leaves it false.
        if (count == 1 && taskInfo.get(0).topActivity.getClassName().equals(this.getClass().getName())) {
            isSingleTaskRoot = true;
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // Only the release is swallowed; ACTION_DOWN falls through to default because
                // there is no break, so super still sees the press.
                if (action == KeyEvent.ACTION_UP) {
                    // consume the menu key release
                    return true;
                }
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        invalidateOptionsMenu();

        SharedPreferences sp = getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE);
        // Maps the stored index to a style id the same way setTheme does, so both sides of the
        // comparison below are resource ids.
        int sp_theme_index = getThemeStyle(sp.getInt("ThemeIndex", 0));

        if (themeIndex != sp_theme_index) {
            // Finishing and restarting the same class without a transition reapplies the theme.
            // For example, index 1 stored while the screen was created with Light restarts it as
            // Dark.
            finish();
            startActivity(new Intent(this, this.getClass()));
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Left empty without calling super, so nothing is written here; subclasses add their own
     * entries after calling super.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    /*------------------------------------------------------------------------------
     * Fragment Management
     *------------------------------------------------------------------------------*/

    protected final void showFragment(Fragment fragment) {
        // Each helper commits its own transaction right away, so calls are not batched together.
        getSupportFragmentManager().beginTransaction().show(fragment).commit();
    }

    protected final void hideFragment(Fragment view) {
        getSupportFragmentManager().beginTransaction().hide(view).commit();
    }

    protected final void addFragment(Fragment view) {
        // Targets R.id.content_frame, so the current layout must contain that container.
        getSupportFragmentManager().beginTransaction().add(R.id.content_frame, view)
                .commit();
    }

    protected final ConnectivityManager getConnectivityManager() {
        // Looked up once and then reused for later network queries.
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }

    protected final boolean isNetworkUnavailable() {
        NetworkInfo networkInfo = getConnectivityManager().getActiveNetworkInfo();
        // True both when no network is active and when the active one is not connected.
        return (networkInfo == null || !networkInfo.isConnected());
    }

    protected final NetworkInfo getMobileNetworkInfo() {
        return getConnectivityManager().getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    }

    /*------------------------------------------------------------------------------
     * Styling
     *----------------------------------------------------------------------------*/

    public final int getThemeAttributeValue(int attr) {

        // Only load the Theme and TypedValue when needed, but don't reload on subsequent calls
        if (theme == null) {
            theme = getTheme();
            typedValue = new TypedValue();
        }
        // resolveRefs is true, so references are followed to their final value before data is
        // returned.
        theme.resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    /*------------------------------------------------------------------------------
     * Add Non Fragment Methods Here
     *----------------------------------------------------------------------------*/

    protected final void sendTrackingEvent(boolean shouldPrompt, boolean didOptIn) {
        // Everything here runs only while AppConfig reports it is not loaded, and it ends by
        // initializing AppConfig with the Application.
        if (AppConfig.isLoaded() == false) {

            Map< String, String > trackingDetails = new HashMap< String, String >();
            trackingDetails.put("First Time User", String.valueOf(!shouldPrompt));
            trackingDetails.put("Did Opt-in ToS", String.valueOf(didOptIn));
            trackingDetails.put("Requires App Usage Permission", String.valueOf(AppOpsUtil.isAppOpsReliable(this)));

            Application application = this.getApplication();
            DataAssistantApplication.getInstance();
            AppConfig.initialize(application);
        }
    }

    @Override
    public void setTheme(int themeId) {
        // The themeId argument is ignored: the theme always comes from the stored ThemeIndex
        // preference, and the chosen id is kept for onResume's comparison.
        SharedPreferences sp = getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE);
        themeIndex = getThemeStyle(sp.getInt("ThemeIndex", 0));

        super.setTheme(themeIndex);
    }

    /**
     * Index 1 gives the Dark style; 0 and any other value, such as 5, give the Light style.
     */
    private static int getThemeStyle(int themeIndex) {
        int themeResId = R.style.Theme_Mdm_Light;
        switch (themeIndex) {
            case 0:
                themeResId = R.style.Theme_Mdm_Light;
                break;
            case 1:
                themeResId = R.style.Theme_Mdm_Dark;
                break;
        }
        return themeResId;
    }

    protected final OnApplyWindowInsetsListener getWindowInsetsListener() {
        if (windowInsetsListener == null) {
            // Before Lollipop this returns null without caching anything, so callers install no
            // insets listener there.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                return windowInsetsListener;
            }
            windowInsetsListener = new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
                    // Apply the top window inset as padding of the view
                    if (windowInsetsCompat.getSystemWindowInsetTop() > 0) {
                        // Setting the top padding to the inset also sets left, right and bottom
                        // padding to 0; the insets are returned unconsumed so other views still
                        // receive them.
                        view.setPadding(0, windowInsetsCompat.getSystemWindowInsetTop(), 0, 0);
                    }
                    return windowInsetsCompat;
                }
            };
        }
        return windowInsetsListener;
    }

    protected int getToolbarLayoutId() {
        // Returning 0 makes setupToolbar skip all toolbar inflation and wiring.
        return R.layout.toolbar;
    }

    /**
     * Default behaviour goes back whatever the flag is; subclasses may override.
     */
    protected void onNavigationIconClick(boolean drawerEnabled) {
        onBackPressed();
    }

    protected final void setToolbarTitle(String title) {
        // Guards against calls made before setupToolbar, or after it skipped the toolbar, when the
        // title view is still null.
        if (toolbar != null) {
            toolbarTitle.setText(title);
        }
    }

    protected void setupToolbar(final boolean drawerEnabled) {
        this.drawerEnabled = drawerEnabled;

        // When non-zero, the layout must contain R.id.toolbar_container and the inflated toolbar
        // must contain every id looked up below, so this has to run after setContentView.
        if (getToolbarLayoutId() != 0) {

            toolbarContainer = (ViewGroup) findViewById(R.id.toolbar_container);

            toolbarContainer.addView(getLayoutInflater().inflate(getToolbarLayoutId(), null));
            toolbar = (Toolbar) toolbarContainer.findViewById(R.id.toolbar);

            drawerIconContainer = (ViewGroup) toolbarContainer.findViewById(R.id.drawer_icon_container);
            drawerIconContainer.setClickable(true);
            drawerIconContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the drawerEnabled argument captured when setupToolbar ran, not the
                    // field.
                    onNavigationIconClick(drawerEnabled);
                }
            });

            drawerIcon = (TextView) toolbarContainer.findViewById(R.id.drawer_icon);
            drawerIconBadge = toolbarContainer.findViewById(R.id.drawer_icon_badge);
            toolbarTitle = (TextView) toolbarContainer.findViewById(R.id.toolbar_title);

            // The icon is a text glyph taken from a string resource: the menu glyph when the
            // drawer is enabled, the back arrow otherwise.
            drawerIcon.setText(getString(drawerEnabled ? R.string.ic_android_menu : R.string.ic_android_arrow_back));

            setSupportActionBar(toolbar);
            ViewCompat.setOnApplyWindowInsetsListener(toolbarContainer, getWindowInsetsListener());
        }
    }

    protected final void setDrawerIconBadgeVisible(boolean visible) {
        if (toolbar != null) {
            // The badge shows only when the drawer is enabled and visibility is requested; every
            // other case hides it with GONE.
            drawerIconBadge.setVisibility((drawerEnabled && visible) ? View.VISIBLE : View.GONE);
        }
    }
}

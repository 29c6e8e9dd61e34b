package com.velnovel.android.da.client.common.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.activity.DataAllocationActivity;
import com.velnovel.android.da.client.common.activity.DataRolloverActivity;
import com.velnovel.android.da.client.common.activity.SetHourActivity;
import com.velnovel.android.da.client.common.activity.SetPlanActivity;
import com.velnovel.android.da.client.common.activity.ZeroRateAppActivity;
import com.velnovel.android.da.client.common.activity.ZeroRatedTimeActivity;
import com.velnovel.android.da.client.common.adapter.FabMenuAdapter;
import com.velnovel.android.da.client.common.adapter.PlanCardAdapter2;
import com.velnovel.android.da.client.common.data.LabelledLimit;
import com.velnovel.android.da.client.common.data.PlanSelection;
import com.velnovel.android.da.client.common.interfaces.PlanConfigHolder;
import com.velnovel.android.da.client.common.interfaces.PlanConfigListener;
import com.velnovel.android.da.client.common.utils.ViewHelper;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * MyPlansFragment displays a summary of all currently configured plans
 */
public final class MyPlansFragment extends BaseFragment implements PlanConfigListener
{
    // Root view of this fragment
    private View rootView3;

    // The delegate provides access to plan data
    private static PlanConfigHolder delegate;

    // Menu list item data, used as datasource for popup menu
    public List<LabelledLimit> menuItems;

    // Popup Menu used to display plans that can be configured
    public ListPopupWindow popupMenu;

    // Adapter used to display menuItems
    private FabMenuAdapter popupAdapter;

    // Floating Action Button used to show/hide plan options
    private FloatingActionButton fab;

    // List used to display the configured plans
    private RecyclerView planList;

    // Adapter used to display planItems
    private PlanCardAdapter2 planAdapter;

    // Layout manager used to display the plan cards
    private LinearLayoutManager layoutManager;

    // View displayed when no plans are configured
    private View emptyView;

    // Anchor view used to position the popup menu
    private View menuAnchor;

    // Gravity of the fab
    private int fabGravity;

    // Default OvershootInterpolator used in animations
    private OvershootInterpolator overshootInterpolator;

    // Layout inflater used to inflate plan rows
    private LayoutInflater inflater;

    // Whether the fab menu is currently open
    public boolean menuOpen = false;

    // Plan data shown in the main list
    private List<PlanSelection> planItems = new ArrayList<>();

    // Whether this fragment should open the fab menu once laid out
    private boolean autoOpenFab = false;
    /**
     * Read from the arguments in onCreate and passed to every setup screen that openPlanSetup
     * opens.
     */
    private boolean recommenderAvailable = false;

    // Action to run once the delegate reports back, -1 for none
    private int pendingAction = -1;

    // Overlay view hidden behind the FAB menu
    private View overlay;

    /**
     * Stored together with pendingAction 2, 3 or 4 and read back in handlePendingAction. Actions 0
     * and 1 leave it untouched.
     */
    private IPlanConfig pendingConfig;

    /**
     * The delegate goes into a static field shared by every instance, so the most recent call
     * decides which holder all instances use. onViewCreated dereferences it without a null check,
     * so a non-null holder is required.
     */
    public static MyPlansFragment newInstance(final boolean autoOpenFab, final boolean recommenderAvailable, final PlanConfigHolder delegate)
    {
        MyPlansFragment fragment = new MyPlansFragment();
        Bundle args = new Bundle();
        args.putBoolean("extra.auto.open.fab", autoOpenFab);
        args.putBoolean("extra.plan.recommender.available", recommenderAvailable);
        fragment.setArguments(args);
        MyPlansFragment.delegate = delegate;
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Create a new instance every time
        overshootInterpolator = new OvershootInterpolator();

        // Get a reference to screen arguments for later use
        Bundle args = getArguments();
        if (args != null) {
            autoOpenFab = args.getBoolean("extra.auto.open.fab", false);
            recommenderAvailable = args.getBoolean("extra.plan.recommender.available", false);
            // The auto-open flag is removed from the retained arguments so that a recreated
            // fragment does not open the menu again. The recommender flag is kept.
            getArguments().remove("extra.auto.open.fab");
        }
    }

    /**
     * Inflates the plan list and the fab menu
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.inflater = inflater;

        // Inflate the layout for this fragment
        rootView3 = inflater.inflate(R.layout.fragment_my_plans, container, false);

        // Hook a layout listener that opens the fab menu automatically if requested
        rootView3.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
			@SuppressWarnings("deprecation")
			@Override
            public void onGlobalLayout()
            {
                ViewTreeObserver observer = rootView3.getViewTreeObserver();

                // Open the fab menu if there is anything to show
                if (autoOpenFab)
                {
                    // Nothing opens when every plan mode is already configured and the menu is
                    // empty.
                    if (popupAdapter.getCount() > 0)
                    {
                        // openMenu reads autoOpenFab while it is still true, so it sets the
                        // rotation without animation. The flag must be cleared only after this
                        // call.
                        openMenu();
                    }
                    autoOpenFab = false;
                }

                // Remove the listener after the first layout
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // The listener removes itself on its first callback, so auto-open is tried at
                    // most once per inflated view.
                    observer.removeOnGlobalLayoutListener(this); // API 16+ method
                } else {
                    observer.removeGlobalOnLayoutListener(this); // Deprecated method
                }
            }
        });

        // Get a reference to the popup menu anchor which is sized and positioned like the fab
        menuAnchor = rootView3.findViewById(R.id.menu_anchor);

        // Get a reference to the empty view shown when no plans are configured
        emptyView = rootView3.findViewById(R.id.empty_view);

        // Get a reference to the fab button
        fab = (FloatingActionButton) rootView3.findViewById(R.id.plans_fab);

        // Initialize the list used to display the items in the fab menu
        menuItems = new ArrayList<>();
        popupAdapter = new FabMenuAdapter(getActivity(), menuItems);

        // Store the initial gravity of the fab for later use
        fabGravity = ((CoordinatorLayout.LayoutParams)fab.getLayoutParams()).gravity;

        // Initialize the list used to display the plans
        planList = (RecyclerView) rootView3.findViewById(R.id.plan_list);
        // The adapter holds planItems itself. refreshPlans clears and refills this same list
        // instead of replacing it, so the reference must not change.
        planAdapter = new PlanCardAdapter2(getActivity(), planItems, this);

        // Lay the plan cards out in a list
        layoutManager = new LinearLayoutManager(getActivity());
        planList.setItemAnimator(new DefaultItemAnimator());
        planList.setLayoutManager(layoutManager);
        planList.setAdapter(planAdapter);

        // Make sure that the empty view is hidden until adapter state is known
        emptyView.setVisibility(View.GONE);
        // Both stay hidden until refreshPlans makes exactly one of them visible.
        planList.setVisibility(View.GONE);
        return rootView3;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get a reference to overlay
        overlay = view.findViewById(R.id.overlay);

        // Initialize the popup menu
        popupMenu = new ListPopupWindow(getActivity());
        popupMenu.setAnchorView(menuAnchor);
        popupMenu.setModal(true);
        popupMenu.setAdapter(popupAdapter);
        popupMenu.setDropDownGravity(Gravity.TOP);
        // Example: with a 200px menu width and a 56px fab, the value is -(200 - 28) = -172. The
        // halving is integer division, so an odd fab size rounds down.
        popupMenu.setHorizontalOffset(-1 * (getResources().getDimensionPixelSize(R.dimen.popup_menu_width) -
                getResources().getDimensionPixelOffset(R.dimen.fab_size_normal) / 2));
        popupMenu.setWidth(getResources().getDimensionPixelSize(R.dimen.popup_menu_width));
        popupMenu.setBackgroundDrawable((Drawable) null);
        popupMenu.setListSelector(null);
        // The same padding is negated from API 24 on and positive below it. refreshPlans repeats
        // the API 24 branch whenever the item count changes.
        popupMenu.setVerticalOffset((Build.VERSION.SDK_INT >= 24 ? -1 : 1) * getResources().getDimensionPixelSize(R.dimen.fab_menu_vertical_padding));
        if (Build.VERSION.SDK_INT <= 21) {
            popupMenu.setAnimationStyle(-1);
        }

        // Toggle the menu when the fab is tapped
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Show or hide the menu w/ overlay
                if (menuOpen) {
                    closeMenu();
                } else {
                    openMenu();
                }
            }
        });

        // Hide the menu when the overlay is tapped
        overlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeMenu();
            }
        });

        // Listen for menu item clicks
        popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The menu closes before the setup flow starts, which also resets the roaming flag
                // on the delegate.
                closeMenu();
                LabelledLimit item = (LabelledLimit) popupAdapter.getItem(i);
                // The item's count is the setup type set in refreshPlans: 1 for a regular plan, 2
                // for roaming.
                openPlanSetup(item.count);
            }
        });

        // Refresh the display if the fragment is already attached to a delegate
        if (delegate.arePlansLoaded()) {
            // Without a valid plan, both the list and the empty view stay hidden until
            // refreshPlans is called again.
            refreshPlans();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // This runs before super.onDetach so that getActivity() in closeMenu still returns the
        // activity. closeMenu does nothing if the view was never created.
        closeMenu();
        super.onDetach();
    }

    /**
     * Refreshes the current plan configurations to show or hide the fab
     * Syncs updated data from the delegate to maintain immutability of params
     */
    public void refreshPlans() {

        // Don't refresh plan data unless all dependencies exist
        if (delegate == null || fab == null || popupAdapter == null) {
            // Before onCreateView has run, the fab and popup adapter are null, so an early call is
            // ignored instead of failing.
            return;
        }

        // Get the current plan data from the delegate
        IPlanConfig mobileConfig = delegate.getPlanConfigForMode(PlanModeTypeEnum.Mobile);
        IPlanConfig roamingConfig = delegate.getPlanConfigForMode(PlanModeTypeEnum.Roaming);
        // The menu lists only modes that are not yet configured. With both configured it is empty
        // and the fab is hidden below.
        menuItems.clear();

        // Add an entry for regular mobile plans if needed
        if (!mobileConfig.getIsConfigured()) {
            menuItems.add(new LabelledLimit(1,
                    getString(R.string.MyPlans_PopupMenu_Regular_Plan), R.string.ic_mobile));
        }

        // Setup roaming plans if needed
        if (!roamingConfig.getIsConfigured()) {
            menuItems.add(new LabelledLimit(2,
                    getString(R.string.MyPlans_PopupMenu_Roaming_Plan), R.string.ic_roaming));
        }

        // Force the popup adapter to display all available menu items
        popupAdapter.notifyDataSetChanged();

        // Show or hide the fab depending on whether any more items remain
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
        if (menuItems.isEmpty()) {
            params.setBehavior(null);
            fab.requestLayout();
            fab.setVisibility(View.GONE);
        } else {
            fab.requestLayout();
            fab.setVisibility(View.VISIBLE);
        }

        // Adjust the popup's vertical offset on API 24+ depending on the number of items
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 a single item uses its own padding dimension. Both values are negated,
            // as in onViewCreated.
            if (popupAdapter.getCount() == 1) {
                popupMenu.setVerticalOffset(-1 * getResources().getDimensionPixelSize(R.dimen.fab_menu_padding_one_item));
            } else {
                popupMenu.setVerticalOffset(-1 * getResources().getDimensionPixelSize(R.dimen.fab_menu_vertical_padding));
            }
        }

        // Show the configured plans, empty state otherwise
        IPlanConfig primaryConfig = delegate.getPlanConfigForMode(PlanModeTypeEnum.Mobile);
        IPlanConfig secondaryConfig = delegate.getPlanConfigForMode(PlanModeTypeEnum.Roaming);

        // Clear any existing data items
        planItems.clear();

        // Only show configured plans
        if (primaryConfig.getIsConfigured()) {

            // A shared config must be a SharedPlanPlanConfig or the cast fails. Only the mobile
            // plan is checked for sharing; the roaming entry never carries a group.
            if (primaryConfig.getIsShared()) {
                // Shared plans also carry their group
                SharedPlanPlanConfig sharedPlanConfig = (SharedPlanPlanConfig) primaryConfig;
                SharedPlanGroup sharedPlanGroup = sharedPlanConfig.getSharedPlanGroup();
                planItems.add(new PlanSelection(primaryConfig, delegate.getUsedAmount(PlanModeTypeEnum.Mobile),
                        delegate.getSharedDeviceCount(), sharedPlanGroup));
            } else {
                planItems.add(new PlanSelection(primaryConfig, delegate.getUsedAmount(PlanModeTypeEnum.Mobile)));
            }
        }
        if (secondaryConfig.getIsConfigured()) {
            planItems.add(new PlanSelection(secondaryConfig, delegate.getUsedAmount(PlanModeTypeEnum.Roaming)));
        }

        // Notify the adapter that the dataset may have changed
        planAdapter.notifyDataSetChanged();

        // Show the empty view once loading is complete
        emptyView.setVisibility(planItems.isEmpty() ? View.VISIBLE : View.GONE);
        planList.setVisibility(!planItems.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the plans menu
     */
    private void openMenu() {

        // Make the menu visible
        popupMenu.show();

        // Rotate the fab, without animation when opened automatically
        if (autoOpenFab) {
            // Applied directly at 135 degrees. The tap path animates to the same angle over 300
            // ms.
            fab.setRotation(135f);
        } else {
            ViewCompat.animate(fab)
                    .rotation(135f)
                    .withLayer()
                    .setDuration(300L)
                    .setInterpolator(overshootInterpolator)
                    .start();
        }

        menuOpen = true;

        // Dim the toolbar
        getActivity().findViewById(R.id.toolbar_container).setAlpha(0.5f);
        overlay.setVisibility(View.VISIBLE);

        // Roaming is allowed only while the menu is open. closeMenu resets it, so the two calls
        // must stay paired.
        delegate.setPlanMenuOpen(true);
    }

    /**
     * Closes the plans menu
     */
    public void closeMenu() {

        // Hide the menu instantly
        if (popupMenu != null) {
            // This runs even when the menu is already closed, so every call resets the fab,
            // toolbar alpha, overlay and roaming flag.
            popupMenu.dismiss();
            menuOpen = false;

            // Rotate the fab back
            ViewCompat.animate(fab).rotation(0f).withLayer().setDuration(300L).setInterpolator(overshootInterpolator).start();

            // Restore the toolbar alpha
            getActivity().findViewById(R.id.toolbar_container).setAlpha(1f);
            overlay.setVisibility(View.GONE);

            delegate.setPlanMenuOpen(false);
        }
    }

    /**
     * Opens the plan setup screen that allows the user to add any plan type
     */
    public void startPlanSetup() {
        delegate.markChangeToSharedPlan();
        Intent intent = new Intent(getActivity(), SetPlanActivity.class);
        // Type 4 is used only here. The popup menu never produces it, since its items carry 1 or
        // 2.
        intent.putExtra("intent.setup.type", 4);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.none);
    }

    /**
     * Opens the plan setup screen for the given setup type; for type 3 the filter is cleared first
     * when a plan is loaded, and type 0 does nothing
     */
    private void openPlanSetup(int setupType) {
        // Runs 300 ms after a tap, so the fragment may have been detached meanwhile.
        if (!isAdded()) return;
        // With a plan loaded, type 3 is deferred: the filter is cleared and handlePendingAction
        // retries it 300 ms later. Type 0 falls through both branches and opens nothing.
        if (setupType == 3 && delegate.isRoamingWarningPending()) {
            pendingAction = 0;
            delegate.showRoamingWarning();
        } else if (setupType != 0) {
            Intent intent = new Intent(getActivity(), SetPlanActivity.class);
            intent.putExtra("intent.setup.type", setupType);
            // Roaming data is offered only when no plan is loaded.
            intent.putExtra("intent.allow.roaming.data", !delegate.isRoamingWarningPending());
            intent.putExtra("intent.planrecommender.available", recommenderAvailable);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.none);
        }
    }

    /**
     * Executes the action that was waiting for the delegate
     *
     * @param loadStarted <code>true</code> if the pending action should run. <code>false</code> to drop it
     */
    public void handlePendingAction(boolean loadStarted) {
        if (loadStarted) {
            switch (pendingAction) {
                case 0:
                case 1:

                    // Continue with the setup of the data plan
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // openPlanSetup checks isRoamingWarningPending again. If the delegate still
                            // reports a loaded plan, the filter is cleared and the action is
                            // deferred once more.
                            openPlanSetup(3);
                        }
                    }, 300);
                    break;
                case 2:
                    // The config stored by onPlanAdded must be a PlanConfig for this cast to
                    // succeed.
                    delegate.confirmAddPlan((PlanConfig) pendingConfig);
                    break;
                case 3:
                    // Open the data allocation flow for a shared plan
                    Intent e = new Intent(getActivity(), DataAllocationActivity.class);
                    e.putExtra("ARG_PLAN_MODE_TYPE", (Parcelable) pendingConfig.getPlanModeType());
                    startActivity(e);
                    getActivity().overridePendingTransition(com.velnovel.android.da.R.anim.slide_in_bottom, com.velnovel.android.da.R.anim.none);
                    break;
                case 4:
                    SharedPlanPlanConfig appConfig = (SharedPlanPlanConfig) pendingConfig;
                    SharedPlanGroup sharedPlanGroup = appConfig.getSharedPlanGroup();
                    delegate.requestNewPin(sharedPlanGroup.getAmGroupOwner());
                    break;
            }
        }
        // Cleared whether or not the action ran, so a dropped action never fires on a later
        // callback.
        pendingAction = -1;
    }

    /**
     * Executed when a row in this plan is tapped
     * @param planConfig the plan whose row was tapped
     */
    @Override
    public void onPlanSelected(IPlanConfig planConfig) {

        int targetType = 1;

        // Determine flow based on plan mode
        switch (planConfig.getPlanModeType()) {

            case Mobile:
                if (planConfig.getIsShared()) {
                    // A shared mobile plan with a loaded plan returns at once. It resumes through
                    // handlePendingAction as action 1, which opens type 3.
                    if (delegate.isRoamingWarningPending()) {
                        pendingAction = 1;
                        delegate.showRoamingWarning();
                        return;
                    } else {
                        targetType = 3;
                    }
                } else {
                    targetType = 1;
                }
                break;

            case Roaming:
                targetType = 2;
                break;

            default:
                // Type 0 makes openPlanSetup do nothing.
                targetType = 0;
                break;
        }

        // Open the setup screen after a short delay
        final int finalTargetType = targetType;
        // new Handler() binds to the calling thread's looper, so the setup screen opens on that
        // thread 300 ms later.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                openPlanSetup(finalTargetType);
            }
        }, 300);
    }

    @Override
    public void onPinSelected(IPlanConfig planConfig) {

        // Only shared plans have a group pin
        if (planConfig.getIsShared()) {
            SharedPlanPlanConfig appConfig = (SharedPlanPlanConfig) planConfig;

            SharedPlanGroup sharedPlanGroup = appConfig.getSharedPlanGroup();

            // An expired pin triggers a sync for the group, deferred as action 4 while a plan is
            // loaded. A valid pin is shared instead.
            if (sharedPlanGroup.getHasPinExpired()) {

                if (delegate.isRoamingWarningPending()) {
                    pendingAction = 4;
                    pendingConfig = planConfig;
                    delegate.showRoamingWarning();
                } else {
                    delegate.requestNewPin(sharedPlanGroup.getAmGroupOwner());
                }
            } else {
                ViewHelper.sharePlanPin(getActivity(), sharedPlanGroup.getGroupPin());
            }
        }
    }

    @Override
    public void onPlanRemoved(IPlanConfig planConfig) {
        delegate.confirmRemovePlan(planConfig);
    }

    @Override
    public void onPlanAdded(IPlanConfig planConfig) {

        // Defer the update while a plan is loaded
        if (delegate.isRoamingWarningPending()) {
            pendingAction = 2;
            pendingConfig = planConfig;
            delegate.showRoamingWarning();
        } else {
            // Applied at once only when no plan is loaded. Otherwise action 2 applies it after the
            // filter is cleared.
            delegate.confirmAddPlan((PlanConfig) planConfig);
        }
    }

    @Override
    public void onAdditionalOptionSelected(IPlanConfig planConfig, int i)
    {
        Intent intent = null;

        // Index 0 to 4 picks the screen. Any other index opens nothing.
        switch (i)
        {
            case 0:
                intent = new Intent(getActivity(), SetHourActivity.class);
                intent.putExtra("PLAN_CONFIG", (Serializable) planConfig);
                break;

            case 1:
                intent = new Intent(getActivity(), ZeroRateAppActivity.class);
                intent.putExtra("ARG_PLAN_MODE_TYPE", (Parcelable) planConfig.getPlanModeType());
                break;

            case 2:
                intent = new Intent(getActivity(), ZeroRatedTimeActivity.class);
                intent.putExtra("ARG_PLAN_MODE_TYPE", (Parcelable) planConfig.getPlanModeType());
                break;

            case 3:
                intent = new Intent(getActivity(), DataRolloverActivity.class);
                intent.putExtra("ARG_PLAN_MODE_TYPE", (Parcelable) planConfig.getPlanModeType());
                break;

            case 4:
                // Make sure that the data filter is cleared before showing this
                if (delegate.isRoamingWarningPending())
                {
                    // intent stays null in this branch, so nothing starts now. Action 3 opens the
                    // allocation screen later.
                    pendingAction = 3;
                    pendingConfig = planConfig;
                    delegate.showRoamingWarning();
                }
                else
                {
                    intent = new Intent(getActivity(), DataAllocationActivity.class);
                    intent.putExtra("ARG_PLAN_MODE_TYPE", (Parcelable) planConfig.getPlanModeType());
                }
                break;
        }

        if (intent != null)
        {
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.none);
        }
    }
}

/*
 * Shows the plan recommendation page for a host activity that must implement
 * AvailablePlanDataCallbacks. That delegate supplies plans, regions, currency, usage averages and
 * settings, and it receives the user's choices. When the view is created, exactly one of four
 * screens is built: a missing-permission prompt, a region confirmation with a popup menu, a
 * countdown until enough data exists, or a RecyclerView of plan cards. populatePlans fills that
 * list with the user's plan first and blank spacer or footer cards, and tells PlanCardAdapter
 * their positions. The scroll position is saved to activity preferences in onPause and restored in
 * onResume.
 */
package com.velnovel.android.da.client.common.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.activity.AvailablePlanDetailsActivity;
import com.velnovel.android.da.client.common.adapter.PlanCardAdapter;
import com.velnovel.android.da.client.common.decoration.StickyHeaderDecoration;
import com.velnovel.android.da.client.common.dialog.SetPlanCostDialog;
import com.velnovel.android.da.client.common.interfaces.AvailablePlanCallbacks;
import com.velnovel.android.da.client.common.interfaces.AvailablePlanDataCallbacks;
import com.velnovel.android.da.client.common.view.CustomTypeFaceButton;
import com.velnovel.android.da.client.common.view.IcomoonIconButton;
import com.velnovel.android.da.common.sdk.entities.AppOpEnum;
import com.velnovel.android.da.common.sdk.entities.AppOperationStates;
import com.velnovel.android.da.common.sdk.entities.AvailablePlan;
import com.velnovel.android.da.common.sdk.entities.AvailableRegion;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.util.AppOpsUtil;
import com.velnovel.android.da.common.util.CurrencySymbols;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;

public final class AvailablePlansFragment extends BaseFragment implements PopupMenu.OnMenuItemClickListener, StickyHeaderDecoration.HeaderTapListener, AvailablePlanCallbacks {
    /**
     * Keys for the two arguments that newInstance stores and onCreate reads back.
     */
    private static final String FRAGMENT_ARG_DAYS_UNTIL_READY = "days.before.ready";
    private static final String FRAGMENT_ARG_REGION_CONFIRMED = "region.confirmed";

    /**
     * Looked up and hidden on every screen, but only the plan-list branch gives it an adapter, and
     * only onResume makes it visible again.
     */
    RecyclerView planList;

    private LinearLayout pageContainer;
    private PlanCardAdapter adapter;
    private LinearLayoutManager layoutManager;
    private StickyHeaderDecoration itemDecoration;
    private AvailablePlanDataCallbacks delegate;

    /**
     * Rows given to PlanCardAdapter, rebuilt in place by populatePlans and emptied by clearPlans.
     * Besides the delegate's plans, it holds blank AvailablePlan objects that act as spacer and
     * footer cards.
     */
    private ArrayList<AvailablePlan> plans = new ArrayList<>();
    /**
     * Positions in plans of the user's plan, the spacer card and the footer card, where -1 means
     * the row is absent. populatePlans sets them and passes them to the adapter as the selected,
     * set-cost and count-indicator positions.
     */
    private int myPlanIndex = -1;
    private int spacerIndex = -1;
    private int footerIndex = -1;

    private Currency currency;
    private String currencyFormat;
    private NumberFormat numberFormat;
    private AvailablePlan myPlan;
    private int daysBeforeReady;
    private boolean regionConfirmed;
    private String selectedRegionCode;
    private AvailableRegion selectedRegion;

    /**
     * Set only when the plan-list screen is built, so onResume restores scrolling for that screen
     * alone.
     */
    public boolean initialized;
    /**
     * Order values of every listed plan except the user's, in list order, sent to the details
     * activity.
     */
    private int[] planOrders;

    private List<AvailableRegion> regions;
    private IcomoonIconButton regionsDropdown;

    /**
     * Pixel top of the first visible row as saved in onPause, read back in onResume.
     */
    int scrollOffset = 0;
    private int scrollPosition = 0;

    public AvailablePlansFragment() {
        //Empty
    }

    /**
     * onCreate reads the arguments without a null check, so they must be set, as this method does.
     */
    public static AvailablePlansFragment newInstance(int daysBeforeReady, boolean regionConfirmed) {
        AvailablePlansFragment f = new AvailablePlansFragment();
        Bundle args = new Bundle();
        args.putInt(FRAGMENT_ARG_DAYS_UNTIL_READY, daysBeforeReady);
        args.putBoolean(FRAGMENT_ARG_REGION_CONFIRMED, regionConfirmed);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        daysBeforeReady = args.getInt(FRAGMENT_ARG_DAYS_UNTIL_READY);
        regionConfirmed = args.getBoolean(FRAGMENT_ARG_REGION_CONFIRMED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_available_plans, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // delegate is assigned in onAttach, which runs before this, so currency comes from the
        // host activity. The symbol and formatter are later handed to PlanCardAdapter and the cost
        // dialog.
        currency = delegate.getCurrency();
        numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setCurrency(currency);
        currencyFormat = CurrencySymbols.getSymbol(currency);

        pageContainer = (LinearLayout) view.findViewById(R.id.page_container);

        planList = (RecyclerView) view.findViewById(R.id.plan_list);
        planList.setVisibility(View.GONE);

        boolean showNoPlanScreen = false, hasCallLog, hasMessage;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {  // App ops are only checked from Marshmallow on
            hasCallLog = true;
            hasMessage = true;
        } else {
            hasCallLog = AppOpsUtil.getAppOpStates(getContext()).getOpState(AppOpEnum.ReadCallLog) == AppOperationStates.Mode.Granted;
            // SMS access is only looked up when call-log access is granted. Either one missing
            // shows the permission screen instead of any other.
            hasMessage = hasCallLog && AppOpsUtil.getAppOpStates(getContext()).getOpState(AppOpEnum.ReadSms) == AppOperationStates.Mode.Granted;
        }
        if (!hasCallLog || !hasMessage) {
            showNoPlanScreen = true;
            View permissionContainer = getLayoutInflater(savedInstanceState).inflate(R.layout.available_plan_missing_permissions, pageContainer, false);
            TextView title = (TextView) permissionContainer.findViewById(R.id.txt_permission_oops);
            TextView explanation = (TextView) permissionContainer.findViewById(R.id.txt_permission_explanation);
            CustomTypeFaceButton permissionButton = (CustomTypeFaceButton) permissionContainer.findViewById(R.id.give_permission);

            title.setText(getString(R.string.Notification_Error_Oops));
            explanation.setText(getString(R.string.PlanRecommender_Permission_Explanation));
            permissionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens this app's system settings page. If no activity can handle the intent,
                    // the tap does nothing.
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                    if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
            });
            pageContainer.addView(permissionContainer);
        }

        if (!showNoPlanScreen) {
            // The remaining screens exclude each other. Region confirmation comes first, then the
            // countdown while daysBeforeReady is positive, and only then the plan list.
            if (!regionConfirmed) {
                View confirmRegionContainer = getLayoutInflater(savedInstanceState).inflate(R.layout.available_plan_confirm_region, pageContainer, false);
                TextView title = (TextView) confirmRegionContainer.findViewById(R.id.title_confirm_region);
                TextView explanation = (TextView) confirmRegionContainer.findViewById(R.id.txt_confirm_explanation);
                CustomTypeFaceButton confirmButton = (CustomTypeFaceButton) confirmRegionContainer.findViewById(R.id.confirm_btn);

                title.setText(getString(R.string.PlanRecommender_ConfirmLocation_Title));
                explanation.setText(getString(R.string.PlanRecommender_ConfirmLocation_Explanation));
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Marks the region confirmed in this fragment and gives the delegate
                        // whichever region the popup currently shows. The page's layout is not
                        // rebuilt here.
                        regionConfirmed = true;
                        delegate.setRegion(selectedRegion);
                    }
                });

                regionsDropdown = (IcomoonIconButton) confirmRegionContainer.findViewById(R.id.regions_dropdown);
                regions = delegate.getRegions();
                // Falls back to the first listed region when the delegate returns no default.
                selectedRegion = delegate.getDefaultRegion();
                if (selectedRegion == null) {
                    selectedRegion = regions.get(0);
                }
                selectedRegionCode = selectedRegion.getRegionCode();
                regionsDropdown.setText(selectedRegion.getName());
                final View anchorView = regionsDropdown;
                final List<AvailableRegion> regionList = regions;
                final PopupMenu regionMenu = new PopupMenu(getContext(), anchorView);
                for (int i = 0; i < regionList.size(); i++) {
                    // Each item uses the dropdown's id as its group id and its list index as its
                    // item id. onMenuItemClick needs both to find the region.
                    regionMenu.getMenu().add(R.id.regions_dropdown, i, i, regionList.get(i).getName());
                }
                regionMenu.setOnMenuItemClickListener(this);
                anchorView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        regionMenu.show();
                    }
                });

                pageContainer.addView(confirmRegionContainer);
            } else if (daysBeforeReady > 0) {
                View notEnoughDataContainer = getLayoutInflater(savedInstanceState).inflate(R.layout.available_plans_not_enough_data, pageContainer, false);
                TextView readyIn = (TextView) notEnoughDataContainer.findViewById(R.id.txt_ready_in);
                TextView readyExplanation = (TextView) notEnoughDataContainer.findViewById(R.id.txt_ready_explanation);
                SwitchCompat notifyToggle = (SwitchCompat) notEnoughDataContainer.findViewById(R.id.toggle_notify_plans_ready);
                notifyToggle.setChecked(delegate.isNotificationEnabled());

                final String readyInDays;
                // Exactly one day uses the singular format string. Zero never reaches this check
                // because the branch requires a positive count.
                if (daysBeforeReady == 1) {
                    readyInDays = String.format(getString(R.string.OnBoarding_SubString_Day), daysBeforeReady);
                } else {
                    readyInDays = String.format(getString(R.string.Days_format), daysBeforeReady);
                }

                readyIn.setText(String.format(getString(R.string.PlanRecommender_ReadyInX), readyInDays));
                readyExplanation.setText(String.format(getString(R.string.PlanRecommender_ReadyInX_Explanation), readyInDays));
                // Each change of the toggle is written straight to the delegate.
                notifyToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        delegate.setNotificationEnabled(isChecked);
                    }
                });
                pageContainer.addView(notEnoughDataContainer);
            } else {
                itemDecoration = new StickyHeaderDecoration();
                planList = (RecyclerView) view.findViewById(R.id.plan_list);
                adapter = new PlanCardAdapter(getActivity(), plans, currencyFormat, numberFormat, "month", this);
                layoutManager = new LinearLayoutManager(getActivity());
                planList.setItemAnimator(new DefaultItemAnimator());
                planList.addItemDecoration(itemDecoration);
                planList.setLayoutManager(layoutManager);
                planList.setAdapter(adapter);
                // The decoration also listens for touches and calls onHeaderTap on this fragment,
                // which opens the cost dialog.
                planList.addOnItemTouchListener(itemDecoration.new TouchListener(planList, this));

                // Plans are shown at once only when prices and ordering are ready. Otherwise the delegate
                // sends the used-plan-matcher event, and a reload is requested only when its update time is zero.
                if (delegate.isPriceUpdateReady() && delegate.isPlanOrderingReady()) {
                    populatePlans();
                } else {
                    delegate.sendUsedPlanMatcherEvent();
                    if (delegate.getUpdateTime() == 0) {
                        delegate.reloadPlans();
                    }
                }

                // Set only after the list is wired, so onResume restores scrolling for this screen
                // only.
                initialized = true;

                delegate.initFilterDrawer();
                delegate.hideLoadingSpinner();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (initialized) {
            // Missing preferences parse as 0, so a first visit scrolls to the top. A stored
            // position of -1 means there is nothing to restore, and the list is just shown.
            scrollOffset = Integer.parseInt(getPreferenceOrDefault("available_plan_scroll_offset", "0"));
            scrollPosition = Integer.parseInt(getPreferenceOrDefault("available_plan_scroll_position", "0"));
            if (scrollPosition == -1) {
                planList.setVisibility(View.VISIBLE);
            } else {
                // scrollToPosition brings the saved row to the top, and the delayed scrollBy then
                // shifts the list by the negated saved top. For example, a row whose top was -40
                // px goes to the top and then moves 40 px further, where it stood before. The list
                // stays hidden until then.
                planList.scrollToPosition(scrollPosition);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        planList.scrollBy(0, -scrollOffset);
                        planList.setVisibility(View.VISIBLE);
                    }
                }, 100);

                // Reset
                putPreference("available_plan_scroll_position", Integer.toString(-1));
                putPreference("available_plan_scroll_offset", Integer.toString(-1));

                // Called only when a saved position was restored, not when the list is merely
                // shown.
                delegate.showLoadingAndRegisterListener();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The saved top is getTop of the first child, which is negative when that row is partly
        // scrolled off. When the list has no children, as on the non-list screens, nothing is
        // written and the earlier values stay.
        delegate.updateLastSeenPlanOrder();
        View c = planList.getChildAt(0); //this is the first visible row
        if (c != null) {
            int position = planList.getChildAdapterPosition(c);
            int top = c.getTop();
            putPreference("available_plan_scroll_position", Integer.toString(position));
            putPreference("available_plan_scroll_offset", Integer.toString(top));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented the callback interface.
        // If not, it throws an exception
        try {
            delegate = (AvailablePlanDataCallbacks) context;
        } catch (ClassCastException e) {
            throw new RuntimeException(context.toString() + " must implement IAvailablePlansDelegate");
        }
    }

    @Override
    public void onDetach() {
        // After this, delegate is null, so every method here that uses it must run between
        // onAttach and onDetach.
        delegate = null;
        super.onDetach();
    }

    /**
     * Needs the plan-list screen, since adapter is only created there. Passing -1 clears the
     * selection.
     */
    public void clearPlans() {
        plans.clear();
        adapter.selectPosition(-1);
        adapter.notifyDataSetChanged();
    }

    public void populatePlans() {
        // Does nothing unless the plan-list screen created the adapter and the decoration.
        if (adapter == null || plans == null || itemDecoration == null) return;

        myPlanIndex = -1;
        int currentIndex = 0;
        List<AvailablePlan> delegatePlans = delegate.getAvailablePlans();
        // Holds the order of every plan except the user's. It is trimmed to that count once the
        // loop below has filled it.
        planOrders = new int[delegatePlans.size()];
        float myPlanCost = delegate.getMyPlanCost();
        plans.clear();
        myPlan = null;

        int orderIndex = 0;
        // When a plan cost is set, an empty card goes in front of the first plan that isn't the user's
        footerIndex = -1;
        // Example with cost 20 and delegate plans [A(mine), B, C]: A sets myPlanIndex 0. B is the
        // first other plan, so a blank card goes at index 1 as the footer, and B follows. C is
        // then appended. The result is [A, blank, B, C], with planOrders holding the orders of B
        // and C.
        for (AvailablePlan plan : delegatePlans) {
            if (plan.getIsMyPlan()) {
                applyUsageLimits(plan);
                myPlanIndex = currentIndex;
                myPlan = plan;
            } else if (footerIndex == -1 && myPlanCost > 0) {
                footerIndex = currentIndex;
                plans.add(new AvailablePlan()); // Add an empty plan card
                currentIndex++;
            }
            plans.add(plan);
            if (!plan.getIsMyPlan()) {
                planOrders[orderIndex] = plan.getOrder();
                orderIndex++;
            }
            currentIndex++;
        }
        planOrders = Arrays.copyOf(planOrders, orderIndex);
        // When the delegate lists no plan of the user's, a placeholder built from the entered cost
        // and the average usage goes on top. This shifts any footer already placed by one.
        if (myPlanIndex < 0) {
            myPlan = new AvailablePlan();
            myPlan.setCost(myPlanCost);
            myPlan.setPlanPrice(myPlanCost);
            applyUsageLimits(myPlan);
            myPlanIndex = 0;
            plans.add(0, myPlan);
            if (footerIndex >= 0) footerIndex++;
        }
        // Example with no cost and plans [B, C]: the placeholder makes [my, B, C]. A spacer is
        // inserted at 1 and a footer at 2, giving [my, blank, blank, B, C]. The footer placed by
        // the loop is replaced by index 2 here.
        if (myPlanCost <= 0) {
            spacerIndex = 1;
            plans.add(spacerIndex, new AvailablePlan()); // Add an empty plan card
            footerIndex = 2;
            plans.add(footerIndex, new AvailablePlan()); // Add an empty plan card
        } else {
            // With a cost set and only the user's plan, the loop never places a footer, so one is
            // added after it and [A] becomes [A, blank].
            if (delegatePlans.size() == 1 && footerIndex == -1) {
                footerIndex = 1;
                plans.add(footerIndex, new AvailablePlan()); // Add an empty plan card
            }
            spacerIndex = -1;
        }
        adapter.selectPosition(myPlanIndex);
        // Each assignment inside the call stores the position on the adapter and notifies that row
        // in the same step. planCount is the delegate's count less one.
        adapter.notifyItemChanged(adapter.setCostPosition = spacerIndex);
        adapter.planCount = delegatePlans.size() - 1;
        adapter.totalPlanCount = delegate.getPlanCount();
        adapter.notifyItemChanged(adapter.countIndicatorPosition = footerIndex);
        adapter.notifyDataSetChanged();
        itemDecoration.headerView = null;
    }

    /**
     * Apply the usage limits from the users current usage to the passed {@link AvailablePlan}
     *
     * @param plan The plan to apply usage to
     */
    private void applyUsageLimits(AvailablePlan plan) {
        plan.setDataLimit(delegate.getAverageUsage(UsageCategoryEnum.Data));
        plan.setVoiceLimit(delegate.getAverageUsage(UsageCategoryEnum.Voice));
        plan.setTextLimit(delegate.getAverageUsage(UsageCategoryEnum.Message));
    }

    /**
     * myPlan is only set by populatePlans, so this needs the list to have been populated. The
     * dialog receives the current price, the currency symbol and the device count.
     */
    private void showSetPlanCostDialog() {
        // Create an instance of the dialog fragment and show it
        SetPlanCostDialog dialog = (SetPlanCostDialog) SetPlanCostDialog.newInstance(myPlan.getPlanPrice(), currencyFormat, myPlan.getDeviceCount());
        if (dialog != null) {
            dialog.show(getFragmentManager(), "SetPlanCostDialog");
        }
    }

    @Override
    public void openPlanDetails(AvailablePlan plan) {
        delegate.keepPlansOnPause();
        Intent i = new Intent(getContext(), AvailablePlanDetailsActivity.class);
        // The clicked plan is sent as its order value, together with the planOrders array of all
        // the plans other than the user's.
        i.putExtra("extra.clicked.plan.position",plan.getOrder());
        i.putExtra("extra.currency", currency);
        i.putExtra("extra.my.plan", myPlan);
        i.putExtra("extra.plan.orders", planOrders);
        i.putExtra("extra.plan.filter", delegate.getRecommendedFilter());

        startActivity(i);
    }

    @Override
    public void editPlanCost() {
        showSetPlanCostDialog();
    }

    @Override
    public void onHeaderTap() {
        showSetPlanCostDialog();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Picking a region only updates selectedRegion and the button label. The delegate learns
        // of the choice only when the confirm button is tapped.
        switch (item.getGroupId()) {
            case R.id.regions_dropdown:
                int position = item.getItemId();
                selectedRegion = regions.get(position);
                regionsDropdown.setText(selectedRegion.getName());
                return true;

            default:
                return false;
        }
    }
}

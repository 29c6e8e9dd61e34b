/*
 * Shows recommended plans as swipeable detail pages above a fixed panel with the user's own plan
 * figures. The intent supplies the ordered list of plan orders, the clicked order, the filter, the
 * currency and the user's plan. On connecting to the engine for the first time it fetches every
 * plan from the first order up to the one after the clicked plan and opens on the clicked page.
 * Each time the last loaded page is selected, the next order in the list is fetched, one at a
 * time, and appended when it arrives. Whether the user has ever swiped between pages is kept in a
 * preference that decides whether a swipe hint toast appears.
 */
package com.velnovel.android.da.client.common.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.adapter.PlanPagerAdapter;
import com.velnovel.android.da.client.common.dialog.BaseDialogFragment;
import com.velnovel.android.da.client.common.utils.DimensionHelper;
import com.velnovel.android.da.client.common.utils.ViewHelper;
import com.velnovel.android.da.common.sdk.entities.AvailablePlan;
import com.velnovel.android.da.common.sdk.entities.CheckInReasonEnum;
import com.velnovel.android.da.common.sdk.entities.RecommendedPlanFilter;
import com.velnovel.android.da.common.util.BinaryUnitType;
import com.velnovel.android.da.common.util.CurrencySymbols;
import com.velnovel.android.da.common.util.Logger;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

/**
 * AvailablePlanDetailsActivity displays the details of recommended {@link AvailablePlan}s in a view pager.
 * The intent carries the plan orders of all recommended plans. When connected to the engine, the plans up to
 * the one after the clicked plan are fetched; when the user reaches the last loaded page and further
 * recommended plans exist, the next recommended plan is fetched.
 */
public class AvailablePlanDetailsActivity extends UsageViewBaseActivity {

    /**
     * Loaded plans; index i is expected to match planOrders[i], since the fetches below go in
     * order.
     */
    private List<AvailablePlan> plans = new ArrayList<>();
    private ViewPager plansViewPager;
    private PlanPagerAdapter pagerAdapter;
    private View myAveragesView;
    private ProgressBar loadingBar;
    public BaseDialogFragment planDialog;
    private String currencySymbol;

    private boolean userSwiped;
    /**
     * True until the first non-empty batch arrives; it selects both the initial fetch and how a
     * response is handled.
     */
    private boolean pendingFirstLoad;

    private NumberFormat priceFormat;
    private char decimalSeparator;
    private int dpSpacing;

    private int clickedPosition;
    private int[] planOrders;
    private RecommendedPlanFilter planFilter;
    private Currency currency;
    private int initialPage;
    private int currentPosition;
    private AvailablePlan myPlan;
    /**
     * Order of the single-plan request in flight, or -1; it stops repeated page selections from
     * requesting the same plan twice.
     */
    private int pendingNextOrder = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        pendingFirstLoad = true;
        setContentView(R.layout.activity_available_plan_details);
        setupToolbar(false);
        setToolbarTitle(getString(R.string.PlanRecommender_Detail_Title));

        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            // Despite its name this holds a plan order and is matched against planOrders values,
            // not used as a page index.
            clickedPosition = intentExtras.getInt("extra.clicked.plan.position");
            planOrders = intentExtras.getIntArray("extra.plan.orders");
            planFilter = intentExtras.getParcelable("extra.plan.filter");
            currency = (Currency) intentExtras.getSerializable("extra.currency");
            priceFormat = NumberFormat.getNumberInstance();
            priceFormat.setCurrency(currency);
            currencySymbol = CurrencySymbols.getSymbol(currency);
            myPlan = intentExtras.getParcelable("extra.my.plan");
            dpSpacing = DimensionHelper.toPixels(getResources(), 10);
            decimalSeparator = (new DecimalFormatSymbols()).getDecimalSeparator();
            // Prices always show two decimals, for example 20 becomes 20.00 with the local
            // separator.
            priceFormat.setMinimumFractionDigits(2);
            priceFormat.setMaximumFractionDigits(2);
            currentPosition = -1;

            plansViewPager = (ViewPager) findViewById(R.id.plans_details_view_pager);
            pagerAdapter = new PlanPagerAdapter(getSupportFragmentManager(),
                    plans,
                    currencySymbol,
                    dpSpacing,
                    priceFormat,
                    decimalSeparator,
                    myPlan.getOrder(),
                    myPlan.getCost());
            loadingBar = (ProgressBar) findViewById(R.id.progress);
            plansViewPager.setAdapter(pagerAdapter);
            plansViewPager.setPageMargin(DimensionHelper.toPixels(getResources(), 4));
            plansViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int page) {
                    // Moving to a neighbouring page counts as a swipe; it is saved once so the
                    // hint toast is not shown again.
                    if (((currentPosition - 1) == page || (currentPosition + 1) == page)
                            && !userSwiped) {

                        userSwiped = true;
                        syncUpdatePreference("user_swiped_through_detail_plan", "true");
                    }
                    int nextOrder = -1;
                    // Prefetches only from the last loaded page. Example: orders {3, 5, 8} with
                    // plans 3 and 5 loaded, so selecting page 1 requests order 8.
                    if (page == (plans.size() - 1) && (page + 1) < planOrders.length) {
                        nextOrder = planOrders[page + 1];
                    }
                    // Non-positive orders are never requested.
                    if (nextOrder > 0 && nextOrder != pendingNextOrder) {
                        pendingNextOrder = nextOrder;
                        asyncFetchRecommendedPlansInRange(nextOrder, nextOrder, false, true, planFilter);
                    }

                    currentPosition = page;
                }

                @Override
                public void onPageScrolled(int i, float fraction, int offsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });


            myAveragesView = findViewById(R.id.my_averages);

            TextView dataLimit = (TextView) myAveragesView.findViewById(R.id.data_limit);
            TextView dataLimitSub = (TextView) myAveragesView.findViewById(R.id.data_limit_subscript);
            TextView textLimit = (TextView) myAveragesView.findViewById(R.id.text_limit);
            TextView voiceLimit = (TextView) myAveragesView.findViewById(R.id.voice_limit);

            TextView textText = (TextView) myAveragesView.findViewById(R.id.text_texts);
            textText.setText(getResources().getQuantityString(R.plurals.Summary_Usage_Text_Quantity, 100));

            TextView voiceText = (TextView) myAveragesView.findViewById(R.id.text_minutes);
            voiceText.setText(getResources().getQuantityString(R.plurals.Summary_Usage_Voice_Quantity, 100));

            // A limit of -1 is shown as the infinity symbol with no unit; otherwise the unit is
            // picked from the limit's size.
            BinaryUnitType unitType = BinaryUnitType.unitFor(myPlan.getDataLimit(false));
            String dataLimitSubText =
                    myPlan.getDataLimit(false) == -1 ?
                            getString(R.string.Summary_Usage_Data_Title) : unitType.label + " " + getString(R.string.Summary_Usage_Data_Title);

            dataLimit.setText(myPlan.getDataLimit(false) == -1 ? DecimalFormatSymbols.getInstance().getInfinity() : BinaryUnitType.formatWithUnit(AvailablePlanDetailsActivity.this, myPlan.getDataLimit(false), unitType, false));
            dataLimitSub.setText(dataLimitSubText);
            voiceLimit.setText(myPlan.getVoiceLimit(false) == -1 ? DecimalFormatSymbols.getInstance().getInfinity() : String.valueOf(myPlan.getVoiceLimit(false)));
            textLimit.setText(myPlan.getTextLimit(false) == -1 ? DecimalFormatSymbols.getInstance().getInfinity() : String.valueOf(myPlan.getTextLimit(false)));

            TextView priceTxtView = ((TextView) myAveragesView.findViewById(R.id.per_cycle_price));
            // Zero or negative prices show a dash.
            if (myPlan.getPlanPrice() <= 0)
                priceTxtView.setText("-");
            else
                priceTxtView.setText(ViewHelper.formatSuperscriptNumber(myPlan.getPlanPrice(), false, currencySymbol, dpSpacing, priceFormat, decimalSeparator));
        } else {
            Logger.error("AvailPlanDetActivity", "No available plans in intent");
            // Without extras nothing is set up and the activity closes.
            finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // Slide out of view by default
        overridePendingTransition(R.anim.none, R.anim.slide_out_bottom);
    }

    @Override
    protected final void onConnectedToEngine()
    {
        super.onConnectedToEngine();

        String.format("onConnectToEngineComplete(%s, %d)", pendingFirstLoad, clickedPosition);
        if(pendingFirstLoad)
        {
            int position = 0;
            // Finds the page of the clicked order, falling back to page 0 if it is missing.
            // Example: orders {3, 5, 8} and clicked 5 give page 1, so orders 3 through 8 are
            // fetched; clicked 8 gives page 2 and the same range.
            for (int i = 0; i < planOrders.length; i++) {
                if (planOrders[i] == clickedPosition) {
                    position = i;
                    break;
                }
            }
            initialPage = position;
            int lastPlanPositionToFetch = planOrders.length > (initialPage + 1) ? initialPage + 1 : initialPage;

            // Expects at least one order, since planOrders[0] is read directly.
            asyncFetchRecommendedPlansInRange(planOrders[0], planOrders[lastPlanPositionToFetch], false, true, planFilter);

            syncSendCheckInWithReason(CheckInReasonEnum.PlanDetailsScreenLanded);
        }
    }

    @Override
    protected final void refreshDrawer()
    {
        super.refreshDrawer();
        if(isConnectedToEngine())
        {
            // The preference stores the text "true" once a swipe happened; anything else reads as
            // false.
            userSwiped = Boolean.valueOf(syncFetchPreference("user_swiped_through_detail_plan", "false"));
        }
    }

    @Override
    public void onFetchedRecommendedPlansInRange(List<AvailablePlan> newPlans) {
        super.onFetchedRecommendedPlansInRange(newPlans);
        // Cleared on every response, so the next last-page selection can ask again.
        pendingNextOrder = -1;

        String.format("onFetchedRecommendedPlansInRange(%s, %d)", pendingFirstLoad, newPlans == null ? 0 : newPlans.size());
        if (newPlans != null && newPlans.size() > 0)
        {
            if (pendingFirstLoad)
            {
                pendingFirstLoad = false;
                // The first batch fills the pager, jumps to the clicked page without animation and
                // hides the progress bar.
                this.plans.addAll(newPlans);
                pagerAdapter.setPlans(this.plans);
                plansViewPager.setCurrentItem(initialPage, false);
                loadingBar.setVisibility(View.GONE);

                // The hint appears only when swiping is possible and the user has never swiped.
                if(!userSwiped && plans.size() > 1)
                {
                    Toast toast = Toast.makeText(this, getString(R.string.PlanRecommender_Details_Toast), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (newPlans.size() == 1)
            {
                this.plans.add(newPlans.get(0));
                pagerAdapter.setPlans(this.plans);
            }
        }

    }

}

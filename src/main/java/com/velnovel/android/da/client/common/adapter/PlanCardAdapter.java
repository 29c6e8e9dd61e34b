/*
 * Shows available plans in a RecyclerView, choosing a view type from the row's position. The row
 * at selectedPosition is the user's plan card, using the no-cost layout when its price is 0 or
 * less. setCostPosition gives a set-cost row, countIndicatorPosition gives a plan-count row, and
 * every other position gives a recommended-plan card. Card holders share the adapter's currency
 * symbol, number format, separator and spacing through formatPrice, and bindLimits renders data,
 * voice and text limits, with -1 meaning unlimited. Taps go to AvailablePlanCallbacks: recommended
 * cards open plan details, and the my-plan card and set-cost row open cost editing. The sticky
 * header is the selected position.
 */
package com.velnovel.android.da.client.common.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;
import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.decoration.StickyHeaderDecoration.StickyHeaderAdapter;
import com.velnovel.android.da.client.common.application.DataAssistantApplication;
import com.velnovel.android.da.client.common.interfaces.AvailablePlanCallbacks;
import com.velnovel.android.da.client.common.utils.DimensionHelper;
import com.velnovel.android.da.client.common.utils.ViewHelper;
import com.velnovel.android.da.common.sdk.entities.AvailablePlan;
import com.velnovel.android.da.common.util.BinaryUnitType;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;

import me.grantland.widget.AutofitHelper;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;

public final class PlanCardAdapter extends RecyclerView.Adapter<PlanCardAdapter.PlanViewHolder> implements StickyHeaderAdapter {

    /**
     * Tag for the error logged when the constructor receives an unsupported interval.
     */
    private static final String TAG = "PlanCardAdapter";

    /**
     * Types
     */
    private static final int TYPE_CARD = 0;
    /**
     * getItemViewType returns these values and onCreateViewHolder switches on them; TYPE_CARD and
     * any unmatched value fall to the default recommended-plan layout.
     */
    private static final int TYPE_MY_PLAN_CARD = 1;
    private static final int TYPE_MY_PLAN_CARD_NO_COST = 2;
    private static final int TYPE_SET_COST = 3;
    private static final int TYPE_PLAN_COUNT_INDICATOR = 4;

    /**
     * Members
     */
    private List<AvailablePlan> plans;
    /**
     * Created on first use by getInflater.
     */
    private LayoutInflater inflater;

    /**
     * Listeners
     */
    AvailablePlanCallbacks listener;

    /**
     * Strings
     */
    String perMonthText;
    /**
     * Both strings are set only when the interval is "month"; for any other interval they stay
     * null, and RecommendedPlanViewHolder still passes them to setText.
     */
    String monthlyCostText;

    /**
     * Number formatter
     */
    NumberFormat numberFormat;
    /**
     * The currency symbol, spacing, decimalSeparator and numberFormat are all forwarded to
     * ViewHelper.formatSuperscriptNumber by formatPrice.
     */
    String currencySymbol;
    int spacing;
    char decimalSeparator;

    /**
     * Current plan position
     */
    int selectedPosition = -1;

    /**
     * Set plan cost position
     */
    public int setCostPosition = -1;

    /**
     * -1 means no plan-count row; like setCostPosition, it is read on every getItemViewType call,
     * so the adapter must be notified after it changes.
     */
    public int countIndicatorPosition = -1;

    Context context;

    /**
     * Counters
     */
    public int planCount = 0;
    /**
     * Both counters are read when the count row binds, so new values show only after that row
     * rebinds.
     */
    public int totalPlanCount = 0;

    public PlanCardAdapter(Context context, List<AvailablePlan> plans, String currencySymbol,
                           NumberFormat numberFormat, String interval, AvailablePlanCallbacks listener) {

        this.listener = listener;
        this.context = context;
        this.plans = plans;
        this.currencySymbol = currencySymbol;
        // DimensionHelper converts a spacing of 10 into pixels using the current resources.
        this.spacing = DimensionHelper.toPixels(this.context.getResources(), 10);
        this.numberFormat = numberFormat;
        // Mutates the NumberFormat passed in, so the caller's instance also formats with exactly
        // two fraction digits; for example, 5 becomes 5.00 and 4.567 is rounded to two digits.
        this.numberFormat.setMinimumFractionDigits(2);
        this.numberFormat.setMaximumFractionDigits(2);
        // The separator comes from the default locale, not from numberFormat.
        this.decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();

        // A null interval would throw here, because equals is called on it.
        if (interval.equals("month")) {
            this.perMonthText = this.context.getString(R.string.PlanRecommender_PerMonth);
            this.monthlyCostText = this.context.getString(R.string.PlanRecommender_MonthlyCostBasedOnUsage);
        } else {
            Logger.error(TAG, String.format("Interval %s not supported", interval));
        }
    }

    @Override
    public int getItemCount() {
        return plans.size();
    }

    @Override
    public int getItemViewType(int position) {
        int type = TYPE_CARD;

        // The checks run in order, so if positions coincide, the selected plan wins over the
        // set-cost row, and the set-cost row wins over the count indicator.
        if (position == selectedPosition) {
            // For example, a selected plan priced 0 or -1 gets the no-cost layout, and one priced
            // 9.99 gets the regular my-plan layout.
            type = plans.get(position).getPlanPrice() <= 0 ? TYPE_MY_PLAN_CARD_NO_COST : TYPE_MY_PLAN_CARD;
        } else if (position == setCostPosition) {
            type = TYPE_SET_COST;
        } else if (position == countIndicatorPosition) {
            type = TYPE_PLAN_COUNT_INDICATOR;
        }

        return type;
    }

    @Override
    public PlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        PlanViewHolder viewHolder;
        View v;

        LayoutInflater inflater = getInflater();

        switch (viewType) {
            case TYPE_MY_PLAN_CARD:
                v = inflater.inflate(R.layout.available_plan_my_plan_card, parent, false);
                viewHolder = new PlanCardAdapter.MyPlanViewHolder(v);
                break;
            case TYPE_MY_PLAN_CARD_NO_COST:
                v = inflater.inflate(R.layout.available_plan_my_plan_card_no_cost, parent, false);
                viewHolder = new PlanCardAdapter.MyPlanViewHolder(v);
                break;
            case TYPE_SET_COST:
                v = inflater.inflate(R.layout.available_plan_set_plan_cost, parent, false);
                viewHolder = new PlanCardAdapter.SetCostViewHolder(v);
                break;
            case TYPE_PLAN_COUNT_INDICATOR:
                v = inflater.inflate(R.layout.available_plan_count_indicator, parent, false);
                viewHolder = new PlanCardAdapter.CountIndicatorViewHolder(v);
                break;
            default:
                v = inflater.inflate(R.layout.available_plan_card, parent, false);
                viewHolder = new PlanCardAdapter.RecommendedPlanViewHolder(v);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(PlanCardAdapter.PlanViewHolder holder, int position) {
        // Every view type, including the set-cost and count rows, reads plans.get(position), so
        // the list must hold an entry at every adapter position.
        holder.bind(plans.get(position), position);
    }

    /**
     * Helper method to lazily create inflater
     * @return Inflater instance
     */
    private LayoutInflater getInflater() {

        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }

        return inflater;
    }

    @Override
    public int getHeaderPosition() {
        return selectedPosition;
    }

    /**
     * Notifies the old and new rows so that they rebind and switch view type. For example, moving
     * from 2 to 5 notifies both rows, reselecting 5 notifies only 5, and passing -1 notifies only
     * the previous row.
     */
    public void selectPosition(int position) {
        int previousPosition = selectedPosition;
        selectedPosition = position;
        if (previousPosition != -1 && previousPosition != position) {
            notifyItemChanged(previousPosition);
        }
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    /**
     * Root holder for all row types; it stores the bound plan, and each subclass decides whether
     * to register itself as the click listener.
     */
    public abstract class PlanViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected final View cardView;

        protected AvailablePlan plan;

        public PlanViewHolder(View v) {
            super(v);
            cardView = v;
        }

        public void bind(AvailablePlan plan, int position) {
            this.plan = plan;
        }

        /**
         * isSuperscript is passed straight through, so the same formatter serves both the plain
         * per-cycle price and the superscript calculated cost.
         */
        protected final SpannableString formatPrice(float price, boolean isSuperscript) {
            return ViewHelper.formatSuperscriptNumber(price, isSuperscript, currencySymbol, spacing, numberFormat, decimalSeparator);
        }
    }

    /**
     * Looks up the limit, unlimited-marker and price views shared by both card layouts, so each of
     * those layouts must contain these ids inside its root view.
     */
    public abstract class PlanCardViewHolder extends PlanViewHolder {

        /**
         * Card
         */
        protected final View rootView;

        /**
         * Row text
         */
        protected final TextView dataLimitText;
        protected final TextView dataLimitUnitText;

        protected final TextView textLimitText;
        protected final TextView voiceLimitText;

        protected final TextView dataLimitInfiniteText;
        protected final TextView textLimitInfiniteText;
        protected final TextView voiceLimitInfiniteText;

        /**
         * Data cycle text
         */
        protected final TextView perCyclePriceText;

        protected final TextView textMinutesText;
        protected final TextView textTextsText;

        public PlanCardViewHolder(View v) {
            super(v);

            rootView = cardView.findViewById(R.id.root);

            dataLimitText = (TextView) rootView.findViewById(R.id.data_limit);
            dataLimitUnitText = (TextView) rootView.findViewById(R.id.data_limit_subscript);
            textLimitText = (TextView) rootView.findViewById(R.id.text_limit);
            voiceLimitText = (TextView) rootView.findViewById(R.id.voice_limit);

            dataLimitInfiniteText = (TextView) rootView.findViewById(R.id.data_limit_infinite);
            textLimitInfiniteText = (TextView) rootView.findViewById(R.id.text_limit_infinite);
            voiceLimitInfiniteText = (TextView) rootView.findViewById(R.id.voice_limit_infinite);

            perCyclePriceText = (TextView) rootView.findViewById(R.id.per_cycle_price);

            textMinutesText = (TextView) rootView.findViewById(R.id.text_minutes);
            textTextsText = (TextView) rootView.findViewById(R.id.text_texts);
        }

        /**
         * For a plan that is not the user's and is shared by more than one device, the price is
         * shown per device; for example, 60 split over 3 devices shows 20.
         */
        protected void bindPrice()
        {
            float price = plan.getPlanPrice();

            // Price per device for shared plans other than my plan
            if (!plan.getIsMyPlan() && plan.getDeviceCount() > 1) {
                price = price / plan.getDeviceCount();
            }

            perCyclePriceText.setText(formatPrice(price, false));
        }

        protected final void bindLimits() {

            // getDataLimit(false) == -1 marks unlimited data: the number is hidden, the unlimited
            // marker is shown and the unit line holds only the data title. Otherwise
            // getDataLimit(true) is formatted in the unit chosen by BinaryUnitType.unitFor, and
            // the unit line combines that unit's label with the title.
            if (plan.getDataLimit(false) == -1) {
                dataLimitText.setVisibility(View.GONE);
                dataLimitInfiniteText.setVisibility(View.VISIBLE);
                dataLimitUnitText.setText(context.getString(R.string.Summary_Usage_Data_Title));
            } else {
                dataLimitText.setVisibility(View.VISIBLE);
                dataLimitInfiniteText.setVisibility(View.GONE);
                long limitValue = plan.getDataLimit(true);
                BinaryUnitType units = BinaryUnitType.unitFor(plan.getDataLimit(true));
                dataLimitText.setText(BinaryUnitType.formatWithUnit(context, limitValue, units, false));
                String unitString = String.format("%s %s", units.label, context.getString(R.string.Summary_Usage_Data_Title));
                dataLimitUnitText.setText(unitString);
            }

            // For the user's plan, getVoiceLimit(false) is shown unchanged. Other plans divide
            // getVoiceLimit(true) by 60 and round down, so 5430 shows as 90.
            if (plan.getVoiceLimit(false) == -1) {
                voiceLimitText.setVisibility(View.GONE);
                voiceLimitInfiniteText.setVisibility(View.VISIBLE);
            } else {
                voiceLimitText.setVisibility(View.VISIBLE);
                voiceLimitInfiniteText.setVisibility(View.GONE);

                // Voice limits of other plans are shown in whole minutes
                if (plan.getIsMyPlan()) {
                    voiceLimitText.setText(String.valueOf(plan.getVoiceLimit(false)));
                } else {
                    long limitValue = plan.getVoiceLimit(true);
                    voiceLimitText.setText(String.valueOf((int) Math.floor(limitValue / 60.0)));
                }
            }

            if (plan.getTextLimit(false) == -1) {
                textLimitText.setVisibility(View.GONE);
                textLimitInfiniteText.setVisibility(View.VISIBLE);
            } else {
                textLimitText.setVisibility(View.VISIBLE);
                textLimitInfiniteText.setVisibility(View.GONE);
                long limitValue = plan.getTextLimit(true);
                // The text limit from getTextLimit(true) is shown as-is, with no unit conversion.
                textLimitText.setText(String.valueOf(limitValue));
            }
        }

        /**
         * The holder itself is the listener, and both onClick overrides act only when the clicked
         * view is rootView.
         */
        protected final void setClickListener() {
            rootView.setOnClickListener(this);
        }
    }

    /**
     * Serves both the regular and no-cost my-plan layouts, so the two must share the same view
     * ids.
     */
    public final class MyPlanViewHolder extends PlanCardViewHolder {

        public MyPlanViewHolder(View v) {
            super(v);
        }

        @Override
        public void bind(AvailablePlan entry, int position) {
            super.bind(entry, position);

            bindLimits();
            bindPrice();
            setClickListener();

            // The quantity 100 picks a fixed plural form for the labels, whatever the plan's
            // actual limits are.
            textTextsText.setText(context.getResources().getQuantityString(R.plurals.Summary_Usage_Text_Quantity, 100));
            textMinutesText.setText(context.getResources().getQuantityString(R.plurals.Summary_Usage_Voice_Quantity, 100));
        }

        @Override
        protected final void bindPrice() {
            // A plan without cost shows no price
            if (plan.getPlanPrice() <= 0) {
                perCyclePriceText.setText("-");
            } else {
                super.bindPrice();
            }
        }

        @Override
        public void onClick(View v) {
            // Tapping my plan card opens the plan cost dialog.
            if (listener != null) {
                if (v == rootView) {
                    listener.editPlanCost();
                }
            }
        }
    }

    /**
     * Regular plan card that adds a title, position number, carrier logo or name, recommendation
     * badge, device count and calculated monthly cost.
     */
    public final class RecommendedPlanViewHolder extends PlanCardViewHolder {

        private final TextView titleText;

        final ImageView carrierLogoView;
        final TextView carrierNameText;

        private final TextView positionText;

        private final TextView calculatedPriceCycleText;
        private final TextView calculatedPriceText;
        private final TextView perCycleText;

        /*
         * Used for plans with more than 1 device
         */
        private final TextView deviceCountText;
        private final TextView perLineText;

        private final View recommendationBadge;

        public RecommendedPlanViewHolder(View v) {
            super(v);

            titleText = (TextView) rootView.findViewById(R.id.title);
            carrierLogoView = (ImageView) rootView.findViewById(R.id.image_view);
            carrierNameText = (TextView) rootView.findViewById(R.id.carrier_name);
            positionText = (TextView) rootView.findViewById(R.id.position);
            calculatedPriceText = (TextView) rootView.findViewById(R.id.calculated_price);
            perCycleText = (TextView) rootView.findViewById(R.id.per_cycle);
            recommendationBadge = v.findViewById(R.id.recommendation);
            deviceCountText = (TextView) v.findViewById(R.id.device_count);
            perLineText = (TextView) rootView.findViewById(R.id.per_line);
            calculatedPriceCycleText = (TextView) rootView.findViewById(R.id.calculated_price_cycle);

            // Fit the carrier name text between 8sp and 12sp
            AutofitHelper autofitHelper = AutofitHelper.create(carrierNameText);
            autofitHelper.setMinTextSize(TypedValue.COMPLEX_UNIT_SP, 8.0F);
            autofitHelper.setMaxTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
            autofitHelper.setMaxLines(2);

            // These labels do not depend on the plan, so they are set once when the holder is
            // created rather than on each bind.
            perCycleText.setText(perMonthText);
            calculatedPriceCycleText.setText(monthlyCostText);

            textTextsText.setText(context.getResources().getQuantityString(R.plurals.Summary_Usage_Text_Quantity, 100));
            textMinutesText.setText(context.getResources().getQuantityString(R.plurals.Summary_Usage_Voice_Quantity, 100));
        }

        @Override
        public void bind(AvailablePlan entry, int position) {
            super.bind(entry, position);

            carrierNameText.setText(entry.getCarrierName());

            // If needed, decrement position to account for card at the top
            if (selectedPosition != -1 && position > selectedPosition) {
                position--;
            }

            if (setCostPosition != -1) {
                position--;
            }

            String positionString = String.valueOf(position);
            positionText.setText(positionString);

            titleText.setText(entry.getPlanName());
            recommendationBadge.setVisibility(entry.getIsRecommended() ? View.VISIBLE : View.GONE);

            if (entry.getCarrierLogo() != null && !entry.getCarrierLogo().isEmpty()) {

                // The cache signature is the value IntervalDates.getWeekStart returns for today,
                // so a cached logo is reused until that value changes, and then it is fetched
                // again.
                Date today = new Date();
                String midnightTodayString = String.valueOf(IntervalDates.getWeekStart(today));

                // Loading through the application context keeps the request independent of the
                // hosting activity's lifecycle.
                Glide.with(DataAssistantApplication.getInstance().getApplicationContext())
                        .load(entry.getCarrierLogo())
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .signature(new StringSignature(midnightTodayString))
                        .fitCenter()
                        .dontAnimate()
                        .listener(new RequestListener<String, GlideDrawable>() {

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                // Returning false lets Glide still put the image into
                                // carrierLogoView; the logo then replaces the carrier name.
                                carrierLogoView.setVisibility(View.VISIBLE);
                                carrierNameText.setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                // Returning false keeps Glide's default failure handling; the
                                // visibility of the logo and the name is left unchanged here.
                                Logger.errorWithException("Glide", e == null ? "null" : e.getMessage(), e);
                                return false;
                            }
                        })
                        .into(carrierLogoView);


            } else {
                // Clearing cancels any load still pending for a recycled view, so an earlier row's
                // logo cannot appear on a plan without one.
                Glide.clear(carrierLogoView);
                carrierLogoView.setVisibility(View.GONE);
                carrierNameText.setVisibility(View.VISIBLE);
            }

            // bindPrice dispatches to this class's override, which also fills the calculated cost.
            bindLimits();
            bindPrice();

            // Number of devices if more than 1
            if (entry.getDeviceCount() > 1) {
                // The device count and per-line label are shown only for shared plans, matching
                // the per-device price that bindPrice computes.
                String units = String.format(context.getString(R.string.PlanRecommender_Device_Count), entry.getDeviceCount());
                deviceCountText.setText(units);
                deviceCountText.setVisibility(View.VISIBLE);
                perLineText.setVisibility(View.VISIBLE);
            } else {
                deviceCountText.setVisibility(View.GONE);
                perLineText.setVisibility(View.GONE);
            }

            setClickListener();
        }

        @Override
        protected final void bindPrice() {
            super.bindPrice();
            // plan.getCost() is shown in superscript format, separate from the per-cycle plan
            // price.
            calculatedPriceText.setText(formatPrice(plan.getCost(), true));
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                if (v == rootView) {
                    listener.openPlanDetails(plan);
                }
            }
        }
    }

    /**
     * Set-cost row; it uses none of the card views and only forwards taps.
     */
    public final class SetCostViewHolder extends PlanViewHolder {

        public SetCostViewHolder(View v) {
            super(v);
        }

        @Override
        public void bind(AvailablePlan entry, int position) {
            super.bind(entry, position);

            // The listener is attached to the whole row view instead of a child root view.
            cardView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Tapping the set-cost row opens the plan cost dialog, as the my-plan card does.
            listener.editPlanCost();
        }
    }

    public final class CountIndicatorViewHolder extends PlanViewHolder {

        private final TextView countText;

        public CountIndicatorViewHolder(View v) {
            super(v);

            countText = (TextView) v.findViewById(R.id.plan_count_indicator_text);
        }

        @Override
        public void bind(AvailablePlan entry, int position) {
            super.bind(entry, position);

            // planCount and totalPlanCount are read at bind time, in that order, as the two format
            // arguments.
            countText.setText(String.format(context.getString(R.string.PlanRecommender_Plan_Count_Indicator), planCount, totalPlanCount));
        }

        @Override
        public void onClick(View v) {

        }
    }
}

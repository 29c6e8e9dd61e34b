/*
 * Shows one recommended mobile plan as a detail page: carrier, allowances, prices, a per-line
 * breakdown, a yearly cost difference against the user's own plan, a tappable feature list and an
 * optional carrier-website button. newInstance packs every display input into the arguments
 * bundle, and onCreate reads them back into fields. onCreateView inflates the layout and keeps the
 * inflater, and onViewCreated fills every view, parsing the plan's JSON into a Plan for the
 * feature and URL data. Feature rows are built by addFeatureRow, which reads icon and colour
 * fields set earlier in onViewCreated, and click handlers act only through the host activity
 * captured in onAttach and cleared in onDetach.
 */
package com.velnovel.android.da.client.common.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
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
import com.google.gson.Gson;
import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.activity.AvailablePlanDetailsActivity;
import com.velnovel.android.da.client.common.application.DataAssistantApplication;
import com.velnovel.android.da.client.common.dialog.AvailablePlanFeatureDialog;
import com.velnovel.android.da.client.common.utils.ViewHelper;
import com.velnovel.android.da.common.sdk.entities.AvailablePlan;
import com.velnovel.android.da.common.sdk.entities.CheckInReasonEnum;
import com.velnovel.android.da.common.sdk.entities.planRecommender.Plan;
import com.velnovel.android.da.common.util.BinaryUnitType;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Hosted by AvailablePlanDetailsActivity, whose dialog field and check-in method the click
 * handlers use; under any other host those handlers do nothing.
 */
public final class AvailablePlanDetailFragment extends BaseFragment
{
    /**
     * Plan being shown; it is set only from the arguments and onViewCreated dereferences it, so
     * the fragment must be built with newInstance.
     */
    private AvailablePlan plan;

    /**
     * Number written into the position view exactly as passed to newInstance.
     */
    private int position;

    /**
     * The symbol, size, formatter and separator are handed unchanged to
     * ViewHelper.formatSuperscriptNumber for each price; the symbol is also prefixed to feature
     * prices, and the formatter's currency seeds the yearly format.
     */
    private String currencySymbol;
    private int symbolSize;
    private NumberFormat currencyFormatter;
    private char separatorSymbol;
    /**
     * Monthly cost of the user's current plan; 0 hides the cost-difference view, and any other
     * value is compared with plan.getCost().
     */
    private float myPlanCost;


    /**
     * Kept from onCreateView so that addFeatureRow can inflate rows while onViewCreated runs.
     */
    private LayoutInflater layoutInflater;
    private ViewGroup featureContainer;
    /**
     * These four values and featureContainer are loaded just before the feature rows are added;
     * addFeatureRow reads them, so they must be set first.
     */
    private String confirmIcon;
    private String cancelIcon;
    private int addPlanCostColor;
    private int costWarningColor;

    private View rootView;

    /**
     * Null until onAttach succeeds and again after onDetach; both click handlers check it before
     * touching the activity.
     */
    AvailablePlanDetailsActivity detailsActivity;

    /**
     * Parsed from the JSON string in plan.getPlan(); it supplies the feature values and the
     * website URL.
     */
    Plan planData;

    /**
     * All inputs go into the arguments bundle, so they survive the system recreating the fragment;
     * each key must match the one read in onCreate.
     */
    public static AvailablePlanDetailFragment newInstance(AvailablePlan plan,
                                                          String currencySymbol,
                                                          int symbolSize,
                                                          NumberFormat currencyFormatter,
                                                          char separatorSymbol, int position, float myPlanCost) {

        Bundle bundle = new Bundle();
        bundle.putParcelable("extra.available.plan", plan);
        bundle.putString("extra.currency.symbol", currencySymbol);
        bundle.putInt("extra.symbol.size", symbolSize);
        bundle.putSerializable("extra.currency.formatter", currencyFormatter);
        bundle.putChar("extra.separator.symbol", separatorSymbol);
        bundle.putInt("extra.plan.position", position);
        bundle.putFloat("extra.my.plan.cost", myPlanCost);

        final AvailablePlanDetailFragment fragment = new AvailablePlanDetailFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Fields are read only when the plan key is present; otherwise each keeps its Java
        // default.
        if (args != null && args.containsKey("extra.available.plan")) {
            plan = args.getParcelable("extra.available.plan");
            currencySymbol = args.getString("extra.currency.symbol");
            symbolSize = args.getInt("extra.symbol.size");
            currencyFormatter = (NumberFormat) args.getSerializable("extra.currency.formatter");
            separatorSymbol = args.getChar("extra.separator.symbol");
            position = args.getInt("extra.plan.position");
            myPlanCost = args.getFloat("extra.my.plan.cost");
        }
    }

    /**
     * The view is returned unattached (false) because the fragment manager adds it to the
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutInflater = inflater;
        return inflater.inflate(R.layout.fragment_available_plan_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // Parsed once before any view is filled, so every later planData read sees the same
        // object.
        planData = new Gson().fromJson(plan.getPlan(), Plan.class);
        // carrier name
        final TextView carrierNameView = (TextView) rootView.findViewById(R.id.carrier_name);
        carrierNameView.setText(plan.getCarrierName());

        // position
        TextView position = (TextView) rootView.findViewById(R.id.position);
        // The int is turned into a String first, because setText(int) would treat it as a resource
        // ID.
        position.setText(String.valueOf(this.position));

        // plan name
        TextView title = (TextView) rootView.findViewById(R.id.title);
        title.setText(plan.getPlanName());

        // carrier logo, shown instead of the carrier name once loaded
        final ImageView logoView = (ImageView) rootView.findViewById(R.id.image_view);
        if (plan.getCarrierLogo() != null && !plan.getCarrierLogo().isEmpty()) {
            // The logo loads only for a non-empty URL, through the application context. The source
            // file is cached on disk, and the signature changes whenever
            // IntervalDates.getWeekStart returns a new value, so the cached logo is reused until
            // then.
            Glide.with(DataAssistantApplication.getInstance().getApplicationContext())
                    .load(plan.getCarrierLogo())
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                // cache signature derived from the current date
                    .signature(new StringSignature(String.valueOf(IntervalDates.getWeekStart(new Date()))))
                    .fitCenter()
                    .listener(new RequestListener<String, GlideDrawable>()
                    {
                        // Returning false leaves failure handling to Glide; the carrier name stays
                        // visible because only onResourceReady swaps the views.
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            Logger.errorWithException("Glide", e == null ? "null" : e.getMessage(), e);
                            return false;
                        }

                        // Returning false lets Glide still put the drawable into logoView; this
                        // callback only swaps the name text for the logo.
                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            logoView.setVisibility(View.VISIBLE);
                            carrierNameView.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(logoView);
        }

        // data limit
        final TextView dataLimit = (TextView) rootView.findViewById(R.id.data_limit);
        final TextView dataLimitSubscript = (TextView) rootView.findViewById(R.id.data_limit_subscript);

        // text limit
        final TextView textLimit = (TextView) rootView.findViewById(R.id.text_limit);

        // voice limit
        final TextView voiceLimit = (TextView) rootView.findViewById(R.id.voice_limit);

        // Each limit has a numeric view and an "infinite" view; the branches below always show
        // exactly one of each pair.
        final TextView infiniteDataLimit = (TextView) rootView.findViewById(R.id.data_limit_infinite);
        final TextView infiniteTextLimit = (TextView) rootView.findViewById(R.id.text_limit_infinite);
        final TextView infiniteVoiceLimit = (TextView) rootView.findViewById(R.id.voice_limit_infinite);

        // unitFor picks the unit from the raw total limit, and the same unit formats the number
        // and labels the subscript as "<unit label> <data title>". For -1 the unit is computed but
        // not used.
        BinaryUnitType unit = BinaryUnitType.unitFor(plan.getDataLimit(false));
        // A value of -1 switches to the infinite view and drops the unit from the subscript,
        // leaving only the data title.
        if (plan.getDataLimit(false) == -1) {
            dataLimit.setVisibility(View.GONE);
            infiniteDataLimit.setVisibility(View.VISIBLE);

            dataLimitSubscript.setText(getString(R.string.Summary_Usage_Data_Title));
        } else {
            dataLimit.setVisibility(View.VISIBLE);
            infiniteDataLimit.setVisibility(View.GONE);
            dataLimit.setText(BinaryUnitType.formatWithUnit(getContext(), plan.getDataLimit(false), unit, false));

            dataLimitSubscript.setText(String.format("%s %s", unit.label, getString(R.string.Summary_Usage_Data_Title)));
        }

        if (plan.getVoiceLimit(false) == -1) {
            voiceLimit.setVisibility(View.GONE);
            infiniteVoiceLimit.setVisibility(View.VISIBLE);
        } else {
            voiceLimit.setVisibility(View.VISIBLE);
            infiniteVoiceLimit.setVisibility(View.GONE);
            // The stored voice limit is divided by 60 and floored, so 150 shows as 2 and 59 as 0.
            voiceLimit.setText(String.valueOf((int) Math.floor(plan.getVoiceLimit(false) / 60d)));
        }

        if (plan.getTextLimit(false) == -1) {
            textLimit.setVisibility(View.GONE);
            infiniteTextLimit.setVisibility(View.VISIBLE);
        } else {
            textLimit.setVisibility(View.VISIBLE);
            infiniteTextLimit.setVisibility(View.GONE);
            textLimit.setText(String.valueOf(plan.getTextLimit(false)));
        }

        // plan price
        TextView planPrice = (TextView) rootView.findViewById(R.id.per_cycle_price);
        // Both prices go through ViewHelper with the same currency settings; the plan price passes
        // false as the flag and the calculated cost passes true.
        planPrice.setText(ViewHelper.formatSuperscriptNumber(
                plan.getPlanPrice(),
                false,
                currencySymbol,
                symbolSize,
                currencyFormatter,
                separatorSymbol));

        // calculated price
        TextView calculatedPrice = (TextView) rootView.findViewById(R.id.calculated_price);
        calculatedPrice.setText(ViewHelper.formatSuperscriptNumber(
                plan.getCost(),
                true,
                currencySymbol,
                symbolSize,
                currencyFormatter,
                separatorSymbol));

        // per line
        final TextView perLineDataLimit = (TextView) rootView.findViewById(R.id.data_limit_per_line);
        final TextView perLineDataLimitSubscript = (TextView) rootView.findViewById(R.id.data_limit_subscript_per_line);

        final TextView perLineTextLimit = (TextView) rootView.findViewById(R.id.text_limit_per_line);

        final TextView perLineVoiceLimit = (TextView) rootView.findViewById(R.id.voice_limit_per_line);

        final TextView perLineInfiniteDataLimit = (TextView) rootView.findViewById(R.id.data_limit_infinite_per_line);
        final TextView perLineInfiniteTextLimit = (TextView) rootView.findViewById(R.id.text_limit_infinite_per_line);
        final TextView perLineInfiniteVoiceLimit = (TextView) rootView.findViewById(R.id.voice_limit_infinite_per_line);
        final TextView deviceCount = (TextView) rootView.findViewById(R.id.device_count);
        final View perLineContainer = rootView.findViewById(R.id.per_line_container);
        final TextView total = (TextView) rootView.findViewById(R.id.total);

        // The per-line section appears only for more than one device. The -1 checks reuse the
        // total values (false), while the numbers shown come from the per-line values (true).
        if (plan.getDeviceCount() > 1) {
            deviceCount.setText(String.format(getString(R.string.PlanRecommender_Device_Count),
                                              plan.getDeviceCount()));
            deviceCount.setVisibility(View.VISIBLE);
            total.setVisibility(View.VISIBLE);
            perLineContainer.setVisibility(View.VISIBLE);

            if (plan.getDataLimit(false) == -1) {
                perLineDataLimit.setVisibility(View.GONE);
                perLineInfiniteDataLimit.setVisibility(View.VISIBLE);

                perLineDataLimitSubscript.setText(
                        getString(R.string.Summary_Usage_Data_Title));
            } else {
                perLineDataLimit.setVisibility(View.VISIBLE);
                perLineInfiniteDataLimit.setVisibility(View.GONE);

                // The unit is chosen from the per-line value, so it can differ from the unit used
                // for the total.
                BinaryUnitType perLineUnit = BinaryUnitType.unitFor(plan.getDataLimit(true));
                perLineDataLimit.setText(BinaryUnitType.formatWithUnit(getContext(),
                                                                       plan.getDataLimit(true),
                                                                       perLineUnit,
                                                                       false));

                perLineDataLimitSubscript.setText(
                        String.format("%s %s", perLineUnit.label,
                                      getString(R.string.Summary_Usage_Data_Title)));
            }

            if (plan.getVoiceLimit(false) == -1) {
                perLineVoiceLimit.setVisibility(View.GONE);
                perLineInfiniteVoiceLimit.setVisibility(View.VISIBLE);
            } else {
                perLineVoiceLimit.setVisibility(View.VISIBLE);
                perLineInfiniteVoiceLimit.setVisibility(View.GONE);
                perLineVoiceLimit.setText(String.valueOf(
                  (int) Math.floor(plan.getVoiceLimit(true) / 60d)));
            }

            if (plan.getTextLimit(false) == -1) {
                perLineTextLimit.setVisibility(View.GONE);
                perLineInfiniteTextLimit.setVisibility(View.VISIBLE);
            } else {
                perLineTextLimit.setVisibility(View.VISIBLE);
                perLineInfiniteTextLimit.setVisibility(View.GONE);
                perLineTextLimit.setText(String.valueOf(plan.getTextLimit(true)));
            }

            // plan price per line
            TextView eachPlanPrice = (TextView) rootView.findViewById(R.id.per_cycle_price_per_line);
            // The per-line price is the plan price divided by the device count, so 80 over 4
            // devices shows 20.
            eachPlanPrice.setText(ViewHelper.formatSuperscriptNumber(
                    plan.getPlanPrice() / plan.getDeviceCount(),
                    false,
                    currencySymbol,
                    symbolSize,
                    currencyFormatter,
                    separatorSymbol));

            // The per-line period label reuses the same monthly string as the total.
            String perCycle = getContext().getString(R.string.PlanRecommender_PerMonth);

            TextView perCycleView = (TextView) rootView.findViewById(R.id.per_cycle_per_line);
            perCycleView.setText(perCycle);

        } else {
            // For one device or fewer, the count, the total label and the whole per-line container
            // are hidden.
            deviceCount.setVisibility(View.GONE);
            perLineContainer.setVisibility(View.GONE);
            total.setVisibility(View.GONE);
        }


        // price descriptions
        String perCycle = getContext().getString(R.string.PlanRecommender_PerMonth);
        String calculatedBased = getContext().getString(R.string.PlanRecommender_MonthlyCostBasedOnUsage);

        TextView perCycleView = (TextView) rootView.findViewById(R.id.per_cycle);
        perCycleView.setText(perCycle);

        TextView calculatedBasedView = (TextView) rootView.findViewById(R.id.calculated_price_cycle);
        calculatedBasedView.setText(calculatedBased);

        // description for total texts
        TextView tvTextTextTotal = (TextView) rootView.findViewById(R.id.text_texts_total);
        // A fixed quantity of 100 selects the plural form for each label, so the wording does not
        // follow the actual limits.
        tvTextTextTotal.setText(getResources().getQuantityString(R.plurals.Summary_Usage_Text_Quantity, 100));

        // description for texts per line
        TextView tvTextInSquares = (TextView) rootView.findViewById(R.id.text_texts_line);
        tvTextInSquares.setText(getResources().getQuantityString(R.plurals.Summary_Usage_Text_Quantity, 100));

        // description for total minutes
        TextView tvTextMinutesTotal = (TextView) rootView.findViewById(R.id.text_minutes_total);
        tvTextMinutesTotal.setText(getResources().getQuantityString(R.plurals.Summary_Usage_Voice_Quantity, 100));

        // description for minutes per line
        TextView tvTextInMinutesSubscript = (TextView) rootView.findViewById(R.id.text_minutes_line);
        tvTextInMinutesSubscript.setText(
                getResources().getQuantityString(R.plurals.Summary_Usage_Voice_Quantity, 100));


        final TextView costDifference = (TextView) rootView.findViewById(R.id.cost_difference);
        // An exact float comparison; any non-zero own-plan cost, however small, shows the
        // comparison.
        if (myPlanCost == 0) {
            // don't show new price information
            costDifference.setVisibility(View.GONE);
        } else {
            // Yearly amounts use a plain number format carrying the same currency but no fraction
            // digits, so 239.6 is shown as 240.
            NumberFormat yearlyFormat = NumberFormat.getNumberInstance();
            yearlyFormat.setCurrency(currencyFormatter.getCurrency());
            yearlyFormat.setMinimumFractionDigits(0);
            yearlyFormat.setMaximumFractionDigits(0);

            // get savings per year
            final float costDiff = myPlanCost - plan.getCost();
            // The monthly difference is scaled to a year, then by the device count when above one:
            // own plan 50, this plan 40 and two devices gives (50 − 40) × 12 × 2 = 240 saved.
            float perYear = costDiff * 12.0f;
            if (plan.getDeviceCount() > 1) {
                perYear = perYear * plan.getDeviceCount();
            }

            // format savings string
            String newText;
            // Zero hides the view, a positive value is shown as savings, and a negative value is
            // negated and shown as an extra cost.
            if (perYear == 0) {
                costDifference.setVisibility(View.GONE);
                newText = "";
            } else if (perYear > 0) {
                newText = String.format(getString(R.string.PlanRecommender_Details_Savings),
                                        ViewHelper.formatSuperscriptNumber(
                                                perYear,
                                                false,
                                                currencySymbol,
                                                symbolSize,
                                                yearlyFormat,
                                                separatorSymbol));
                costDifference.setTextColor(getResources().getColor(R.color.add_plan_cost));
            } else {
                // For example, own plan 40, this plan 50 and one device gives −120, shown as an
                // extra cost of 120.
                newText = String.format(getString(R.string.PlanRecommender_Details_ExtraCost),
                                        ViewHelper.formatSuperscriptNumber(
                                                perYear * -1f,
                                                false,
                                                currencySymbol,
                                                symbolSize,
                                                yearlyFormat,
                                                separatorSymbol));

                // this is a warning
                costDifference.getBackground().setColorFilter(getResources().getColor(R.color.cost_warning), PorterDuff.Mode.SRC_ATOP);
                // The warning branch tints both the background and the text; the savings branch
                // changes only the text colour.
                costDifference.setTextColor(getResources().getColor(R.color.cost_warning));
            }
            costDifference.setText(newText);
        }


        // These must be loaded before the first addFeatureRow call, which reads them for each
        // row's icon.
        confirmIcon = getString(R.string.ic_confirm);
        cancelIcon = getString(R.string.ic_cancel);
        addPlanCostColor = getResources().getColor(R.color.add_plan_cost);
        costWarningColor = getResources().getColor(R.color.cost_warning);
        featureContainer = (ViewGroup) rootView.findViewById(R.id.feature_container);
        // plan features: 0 means included, -1 means not available, a positive value is the extra cost
        addFeatureRow(R.string.PlanFeature_ZeroRatedApps,
                      R.string.PlanFeature_ZeroRatedApps_Info,
                      planData.getData().getZeroRatedApps() != null && planData.getData().getZeroRatedApps().size() > 0 ? 0F : -1F);

        // Cost-based features pass the plan's value straight through, so its sign and size decide
        // the row's icon and detail line.
        addFeatureRow(R.string.PlanFeature_DataRollover,
                      R.string.PlanFeature_DataRollover_Info,
                      planData.getData().getRollOverCost());

        addFeatureRow(R.string.PlanFeature_FreeTimeBlocksData,
                      R.string.PlanFeature_FreeTimeBlocksData_Info,
                      planData.getData().getZeroRatedTimeSlots() != null && planData.getData().getZeroRatedTimeSlots().size() > 0 ? 0F : -1F);

        addFeatureRow(R.string.PlanFeature_FreeTimeBlocksVoice,
                      R.string.PlanFeature_FreeTimeBlocksVoice_Info,
                      planData.getVoice().getZeroRatedTimeSlots() != null && planData.getVoice().getZeroRatedTimeSlots().size() > 0 ? 0F : -1F);

        addFeatureRow(R.string.PlanFeature_FreeCallsToFavourites,
                      R.string.PlanFeature_FreeCallsToFavourites_Info,
                      planData.getVoice().getFreeNumbers() > 0 ? 0F : -1F);

        addFeatureRow(R.string.PlanFeature_CallerId,
                      R.string.PlanFeature_CallerId_Info,
                      planData.getVoice().getCallerIdCost());

        addFeatureRow(R.string.PlanFeature_VoiceMail,
                      R.string.PlanFeature_VoiceMail_Info,
                      planData.getVoice().getVoiceMailCost());

        addFeatureRow(R.string.PlanFeature_ConferenceCalling,
                      R.string.PlanFeature_ConferenceCalling_Info,
                      planData.getVoice().getConferenceCallingCost());

        addFeatureRow(R.string.PlanFeature_CallWaiting,
                      R.string.PlanFeature_CallWaiting_Info,
                      planData.getVoice().getCallWaitingCost());

        addFeatureRow(R.string.PlanFeature_CallForwarding,
                      R.string.PlanFeature_CallForwarding_Info,
                      planData.getVoice().getCallForwardingCost());

        View btnWebsite = rootView.findViewById(R.id.button_go_to_website);
        // The button is hidden when the plan has no URL; otherwise a click opens the URL.
        if (planData.getPlanUrl() == null || planData.getPlanUrl().isEmpty()) {
            btnWebsite.setVisibility(View.GONE);
        } else {
            btnWebsite.setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            // Nothing happens while the fragment is detached. The URL is read
                            // again at click time, and if no app can handle the view intent, the
                            // error is logged and the handler carries on.
                            if (detailsActivity != null) {
                                AvailablePlanDetailsActivity activity = detailsActivity;
                                String planUrl = planData.getPlanUrl();
                                if (planUrl != null && !TextUtils.isEmpty(planUrl)) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(planUrl));
                                    try {
                                        activity.startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        // failure message is built and logged
                                        Logger.errorWithException("AvailablePlanDetailFragment", new StringBuilder("Unable to open URL: ").append(planUrl).append(". ex: ").append(e.getMessage()).toString(), e);
                                    }
                                }
                                // The check-in follows the try block, so it is sent whether or not
                                // the URL opened.
                                activity.syncSendCheckInWithReason(CheckInReasonEnum.CarrierWebsiteLinkTapped);
                            }
                        }
                    });
        }
    }

    /**
     * Builds one feature row. A price of 0 gives the confirm icon in the add-plan-cost colour, any
     * other price gives the cancel icon in the warning colour, and only a positive price adds a
     * detail line. For example, 2.5 shows the symbol followed by 2.50 in the default locale's
     * format, while -1 shows the cancel icon with no detail.
     */
    private void addFeatureRow(int name, int description, float price) {
        boolean included = price == 0F;
        // The container is passed for layout parameters but not attached (false); addView attaches
        // the row at the end.
        View row = layoutInflater.inflate(R.layout.available_plan_feature_row,
                                          featureContainer,
                                          false);

        TextView icon = (TextView) row.findViewById(R.id.icon);
        TextView title = (TextView) row.findViewById(R.id.title);
        TextView details = (TextView) row.findViewById(R.id.details);

        icon.setText(included ? confirmIcon : cancelIcon);
        icon.setTextColor(included ? addPlanCostColor : costWarningColor);

        title.setText(getString(name));

        if (price > 0F) {
            details.setText(String.format(
                    getString(R.string.PlanRecommender_Feature_Detail),
                    currencySymbol + String.format(Locale.getDefault(), "%.2f", price)));
        } else {
            details.setVisibility(View.GONE);
        }

        row.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if (detailsActivity != null) {
                    AvailablePlanDetailsActivity activity = detailsActivity;
                    // Any dialog the activity already holds is dismissed before it is replaced.
                    // The new one is shown only if no fragment with the tag is present; otherwise
                    // it is stored without being shown.
                    if (activity.planDialog != null) {
                        activity.planDialog.dismiss();
                    }
                    activity.planDialog = AvailablePlanFeatureDialog.newInstance(name, description);
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    if (fragmentManager.findFragmentByTag("showing.feature_dialog") == null) {
                        activity.planDialog.show(fragmentManager, "showing.feature_dialog");
                    }
                }
            }
        });

        featureContainer.addView(row);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host of another type throws ClassCastException, which is logged and leaves
        // detailsActivity null, so the click handlers do nothing.
        try {
            detailsActivity = (AvailablePlanDetailsActivity) getActivity();
        } catch (ClassCastException e) {
            Logger.error("AvailablePlanDetailFragment", "Activity must implement AvailablePlanDetailsActivity");
        }
    }

    /**
     * Clearing the reference stops the click handlers from acting on a detached activity and
     * releases the fragment's hold on it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        detailsActivity = null;
    }
}

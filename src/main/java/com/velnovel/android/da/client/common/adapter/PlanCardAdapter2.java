/*
 * Binds a list of PlanSelection items to plan cards in a RecyclerView, using one layout for all
 * rows. onBindViewHolder builds each card's icon, highlighted title, cycle or date-range text and
 * usage line from the item's IPlanConfig. It shows sharing details only for shared plans outside
 * the China build, and it rebuilds both popup menus with only the entries that apply to that plan.
 * Each PlanCardViewHolder owns its two PopupMenus and acts as the click listener for its views,
 * forwarding card, options, edit and PIN actions to the PlanConfigListener.
 */
package com.velnovel.android.da.client.common.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.PlanSelection;
import com.velnovel.android.da.client.common.interfaces.PlanConfigListener;
import com.velnovel.android.da.client.common.utils.ViewHelper;
import com.velnovel.android.da.common.font.FontLoader;
import com.velnovel.android.da.common.font.FontWeight;
import com.velnovel.android.da.common.util.BinaryUnitType;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class PlanCardAdapter2 extends RecyclerView.Adapter {

    Context context;
    PlanConfigListener listener;

    private LayoutInflater inflater;
    private List<PlanSelection> items;

    public PlanCardAdapter2(Context context, List<PlanSelection> items, PlanConfigListener listener) {
        this.listener = listener;
        this.context = context;
        this.items = items;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater is created on the first call and reused for every later row.
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }

        View view = inflater.inflate(R.layout.plan_card, parent, false);
        return new PlanCardViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final PlanCardViewHolder viewHolder = (PlanCardViewHolder) holder;
        viewHolder.planItem = items.get(position);

        // The holder itself is the click listener; its onClick tells the views apart by identity.
        viewHolder.root.setOnClickListener(viewHolder);

        // For shared plans the PIN area is clickable, and only the group owner can open the edit
        // menu. For unshared plans the PIN listener is cleared and the edit icon always responds.
        // Both cases reset every listener because a holder is recycled across different plans.
        if (viewHolder.planItem.planConfig.getIsShared()) {
            final boolean amGroupOwner = viewHolder.planItem.group.getAmGroupOwner();
            viewHolder.pinContainer.setOnClickListener(viewHolder);
            viewHolder.editIcon.setOnClickListener(amGroupOwner ? viewHolder : null);
        } else {
            viewHolder.pinContainer.setOnClickListener(null);
            viewHolder.editIcon.setOnClickListener(viewHolder);
        }
        viewHolder.planOptionsButton.setOnClickListener(viewHolder);

        // Bind UI

        final IPlanConfig sp = viewHolder.planItem.planConfig;
        int icon;
        switch (sp.getPlanModeType()) {
            case Roaming:
                icon = R.string.ic_roaming;
                break;
            default:
                // A non-roaming plan gets the shared icon only when it is shared and this is not
                // the China build; otherwise it gets the mobile icon.
                icon = sp.getIsShared() ? !isChinaBuild() ? R.string.ic_shared : R.string.ic_mobile : R.string.ic_mobile;
        }
        viewHolder.planIconView.setText(icon);


        final IPlanConfig planConfig = viewHolder.planItem.planConfig;

        String planDesc;
        // The highlight color is the title's own current color, so the limit stands apart from the
        // description only by its SemiBold typeface versus Light.
        int titleColor = viewHolder.planTitleView.getCurrentTextColor();
        int highlightColor = titleColor;

        Typeface customFont = FontLoader.typefaceFor(context, FontWeight.Light);
        Typeface highlightedFont = FontLoader.typefaceFor(context, FontWeight.SemiBold);

        final boolean isMobile = planConfig.getPlanModeType() == PlanModeTypeEnum.Mobile;
        if (planConfig.getIsRecurring()) {
            switch (planConfig.getIntervalType()) {
                case Daily:
                    if (planConfig.getIntervalCount() == 1) {
                        planDesc = isMobile ? context.getString(R.string.OnBoarding_Caption_PlanHeader_DescriptionMobileDaily_SingleLine) : context.getString(R.string.OnBoarding_Caption_PlanHeader_DescriptionRoamingDaily_SingleLine);
                    } else {
                        String xTitle = isMobile ? context.getString(R.string.XDayRecurringMobile_Format_SingleLine) : context.getString(R.string.XDayRecurringRoaming_Format_SingleLine);
                        // The first placeholder is filled with a literal %s and the interval count
                        // fills the second, so the text passed on to buildHighlightedText together
                        // with the limit still holds a placeholder. For example, a count of 3
                        // leaves the description with 3 in place and %s still open.
                        planDesc = String.format(xTitle, "%s", String.valueOf(planConfig.getIntervalCount()));
                    }
                    break;
                case Weekly:
                    planDesc = isMobile ? context.getString(R.string.OnBoarding_Caption_PlanHeader_DescriptionMobileWeekly_SingleLine) : context.getString(R.string.OnBoarding_Caption_PlanHeader_DescriptionRoamingWeekly_SingleLine);
                    break;
                // Any interval type other than Daily or Weekly uses the monthly texts here, except
                // that a shared mobile plan shows the join-plan text instead.
                default:
                    if (isMobile) {
                        planDesc = planConfig.getIsShared() ? context.getString(R.string.OnBoarding_Shared_JoinPlan) : context.getString(R.string.OnBoarding_Caption_PlanHeader_DescriptionMobileMonthly_SingleLine);
                    } else {
                        planDesc = context.getString(R.string.OnBoarding_Caption_PlanHeader_DescriptionRoamingMonthly_SingleLine);
                    }
            }
        } else {
            planDesc = isMobile ? context.getString(R.string.OnBoarding_Caption_PlanHeader_DescriptionMobilePrepaid_SingleLine) : context.getString(R.string.OnBoarding_Caption_PlanHeader_DescriptionRoamingPrepaid_SingleLine);
        }

        // A negative usage limit means unlimited; any other value is formatted as a byte amount.
        String limit = planConfig.getUsageLimit() < 0 ? context.getString(R.string.PlanConfigScreen_Unlimited) : BinaryUnitType.formatBytes(context, planConfig.getUsageLimit());

        viewHolder.planTitleView.setText(ViewHelper.buildHighlightedText(planDesc, limit, titleColor, highlightColor, customFont, highlightedFont));

        // Date range.
        final IPlanConfig planConfig1 = viewHolder.planItem.planConfig;

        final Date startDate = planConfig1.getStartDate();
        final Calendar startCal = Calendar.getInstance();
        startCal.setTime(startDate);

        if (planConfig1.getIsRecurring()) {
            String formatTitle;
            String value;

            switch (planConfig1.getIntervalType()) {
                case Daily:
                    if (planConfig1.getIntervalCount() == 1) {
                        // A single-day cycle shows its renewal hour. HOUR_OF_DAY (0–23) indexes
                        // the hour label list, so a start in hour 14 picks hours.get(14).
                        List<String> hours = ViewHelper.getHourLabels();
                        formatTitle = context.getString(R.string.OnBoarding_Caption_DailyRenewal_Description);
                        value = hours.get(startCal.get(Calendar.HOUR_OF_DAY));
                    } else {
                        String title = context.getString(R.string.RenewingEveryXDays_Format);
                        value = ViewHelper.formatDateLabel(startCal.getTime());
                        // The count fills the first slot and a literal %s is put back in the
                        // second, and the format call after the switch fills that slot with the
                        // start date. For example, a count of 5 gives the every-5-days text with
                        // the date inserted.
                        formatTitle = String.format(title, String.valueOf(planConfig1.getIntervalCount()), "%s");
                    }
                    break;
                case Weekly:
                    formatTitle = context.getString(R.string.OnBoarding_Caption_Renewal_Description_Weekly);
                    value = ViewHelper.formatDayOfWeek(startCal.getTime());
                    break;
                default:
                    formatTitle = context.getString(R.string.OnBoarding_Caption_Renewal_Description);
                    // Monthly and other interval types show the start's day of month as an
                    // ordinal.
                    value = String.valueOf(ViewHelper.getOrdinalDay(context, startCal.get(Calendar.DAY_OF_MONTH)));
            }

            viewHolder.cycleInfoView.setText(String.format(formatTitle, value));
        } else {
            final String start = ViewHelper.formatShortDate(startCal.getTime());
            // A non-recurring plan shows a start-to-end range, with the end computed by
            // getCycleEnd from the interval count taken as days.
            final String end = ViewHelper.formatShortDate(getCycleEnd(viewHolder.planItem.planConfig).getTime());

            String inProgress = String.format("%s - %s", start, end);
            // An expired plan gets the expired label in front of the same range; otherwise the
            // plain range is shown.
            String expired = ViewHelper.isPlanExpired(viewHolder.planItem.planConfig) ? String.format("%s - %s", context.getString(R.string.Plan_Summary_Expired_Exclamation), inProgress) : inProgress;
            viewHolder.cycleInfoView.setText(expired);
        }

        String text = viewHolder.planItem.planConfig.getIsRecurring() ? context.getString(R.string.Summary_Usage_UsedThisCycle_Lowercase) : context.getString(R.string.Summary_Usage_UsedThisPeriod_Lowercase);
        // amount is the used byte count; the trailing words depend on whether the plan recurs.
        viewHolder.usedThisCycleView.setText(String.format("%s %s", BinaryUnitType.formatBytes(context, viewHolder.planItem.amount), text));


        // These menu ids must match the ids given to editMenu.getMenu().add further down: 0 adds the plan
        // and 1 removes it. The listener reads viewHolder.planItem when clicked, so it always acts
        // on the item bound at that moment.
        viewHolder.editMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public final boolean onMenuItemClick(MenuItem item)
            {
                switch (item.getItemId()) {
                    case 0:
                        listener.onPlanAdded(viewHolder.planItem.planConfig);
                        break;
                    case 1:
                        listener.onPlanRemoved(viewHolder.planItem.planConfig);
                        break;
                }
                return false;

            }
        });

        // A shared member who is not the group owner sees a leave-plan label with no icon. onClick
        // matches this by calling onPlanRemoved directly instead of showing the options menu.
        if (viewHolder.planItem.planConfig.getIsShared() && !viewHolder.planItem.group.getAmGroupOwner()) {
            viewHolder.additionalOptionsText.setText(context.getString(R.string.SharePlan_Button_LeaveSharedPlan));
            viewHolder.additionalOptionsIcon.setVisibility(View.GONE);
        } else {
            viewHolder.additionalOptionsText.setText(context.getString(R.string.Settings_AdditionalOptions));
            viewHolder.additionalOptionsIcon.setVisibility(View.VISIBLE);
        }

        // Menu ids 0–4 are passed through unchanged as the option index for onAdditionalOptionSelected.
        viewHolder.optionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public final boolean onMenuItemClick(MenuItem item)
            {
                switch (item.getItemId()) {
                    case 0:
                        listener.onAdditionalOptionSelected(viewHolder.planItem.planConfig, 0);
                        break;
                    case 1:
                        listener.onAdditionalOptionSelected(viewHolder.planItem.planConfig, 1);
                        break;
                    case 2:
                        listener.onAdditionalOptionSelected(viewHolder.planItem.planConfig, 2);
                        break;
                    case 3:
                        listener.onAdditionalOptionSelected(viewHolder.planItem.planConfig, 3);
                        break;
                    case 4:
                        listener.onAdditionalOptionSelected(viewHolder.planItem.planConfig, 4);
                        break;
                }
                return false;
            }
        });

        // Shared.
        if (viewHolder.planItem.planConfig.getIsShared() && !isChinaBuild()) {
            // planItem.mode is the quantity that selects the plural form of the device text.
            String deviceCount = context.getResources().getQuantityString(R.plurals.Device_Quantity, viewHolder.planItem.mode);
            viewHolder.connectedDevicesView.setText(String.format(context.getString(R.string.MyPlans_Devices_Connected), deviceCount));

            if (viewHolder.planItem.group.getHasPinExpired()) {
                viewHolder.pinLabelView.setText(context.getString(R.string.OnBoarding_Shared_PinExpired2));
                viewHolder.planPinView.setText(context.getString(R.string.SharePlan_Button_GenerateNewPIN));
            } else {
                viewHolder.pinLabelView.setText(context.getString(R.string.OnBoarding_Shared_Pin_Caps));
                String pinCode = viewHolder.planItem.group.getGroupPin();
                if (pinCode != null) {
                    // Locale.ROOT keeps the upper-casing independent of the device locale; a null
                    // pin is passed through unchanged.
                    pinCode = pinCode.toUpperCase(Locale.ROOT);
                }
                viewHolder.planPinView.setText(pinCode);
            }

            viewHolder.devicesContainer.setVisibility(View.VISIBLE);
            viewHolder.pinContainer.setVisibility(View.VISIBLE);
            // The edit icon is visible only for the group owner, matching the listener assigned
            // earlier in this bind.
            viewHolder.editIcon.setVisibility(viewHolder.planItem.group.getAmGroupOwner() ? View.VISIBLE : View.GONE);
        } else {
            viewHolder.devicesContainer.setVisibility(View.GONE);
            viewHolder.pinContainer.setVisibility(View.GONE);
            viewHolder.editIcon.setVisibility(View.VISIBLE);
        }

        // Both menus are cleared before entries are re-added, because each holder keeps its menus
        // across binds of different plans; without clearing, entries would pile up.
        viewHolder.editMenu.getMenu().clear();
        IPlanConfig pc = viewHolder.planItem.planConfig;
        // The add entry (id 0) appears only for plans that are neither shared nor roaming and
        // outside the China build; the remove entry (id 1) is always added.
        if (!pc.getIsShared() && !pc.getIsRoaming() && !isChinaBuild()) {
            viewHolder.editMenu.getMenu().add(0, 0, 0, viewHolder.overflowMenuItems[0]);
        }

        viewHolder.editMenu.getMenu().add(0, 1, 0, viewHolder.overflowMenuItems[1]);

        viewHolder.optionsMenu.getMenu().clear();

        IPlanConfig pc1 = viewHolder.planItem.planConfig;
        boolean isShared = pc1.getIsShared();
        // Option 0 is left out only for a recurring Daily plan with an interval count of 1.
        boolean isDaily = pc1.getIntervalCount() == 1 && pc1.getIsRecurring() && pc1.getIntervalType() == IntervalTypeEnum.Daily;

        if (!isDaily)
        {
            viewHolder.optionsMenu.getMenu().add(0, 0, 0, viewHolder.additionalOptionsItems[0]);
        }

        boolean isMobile1 = false;
        boolean isRoaming = false;
        boolean isLimited = false;

        // Options 1–3 are considered only for unshared plans: 1 for Mobile, 2 for Mobile or
        // Roaming, and 3 for a recurring Mobile plan whose limit is not -1.
        if (!isShared)
        {
            isMobile1 = pc1.getPlanModeType() == PlanModeTypeEnum.Mobile;
            isRoaming = pc1.getPlanModeType() == PlanModeTypeEnum.Mobile || pc1.getPlanModeType() == PlanModeTypeEnum.Roaming;
            isLimited = pc1.getPlanModeType() == PlanModeTypeEnum.Mobile && pc1.getUsageLimit() != -1 && pc1.getIsRecurring();
        }

        if (isMobile1)
        {
            viewHolder.optionsMenu.getMenu().add(0, 1, 0, viewHolder.additionalOptionsItems[1]);
        }

        if (isRoaming)
        {
            viewHolder.optionsMenu.getMenu().add(0, 2, 0, viewHolder.additionalOptionsItems[2]);
        }

        if (isLimited)
        {
            viewHolder.optionsMenu.getMenu().add(0, 3, 0, viewHolder.additionalOptionsItems[3]);
        }

        // Option 4 is for shared plans whose limit is not -1, and only outside the China build.
        boolean canSetLimit = false;
        if (!isChinaBuild())
        {
            canSetLimit = pc1.getIsShared() && pc1.getUsageLimit() != -1;
        }

        if (canSetLimit)
        {
            viewHolder.optionsMenu.getMenu().add(0, 4, 0, viewHolder.additionalOptionsItems[4]);
        }
       
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    public final class PlanCardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        final View root;
        final TextView planIconView;
        final TextView planTitleView;
        final TextView cycleInfoView;
        final TextView usedThisCycleView;
        final View planOptionsButton;
        final TextView additionalOptionsText;
        final TextView additionalOptionsIcon;
        final View editIcon;
        final View devicesContainer;
        final TextView connectedDevicesView;
        final View pinContainer;
        final TextView pinLabelView;
        final TextView planPinView;

        /**
         * Loaded from string arrays in the constructor; each array index equals the menu id it is
         * added under when the menus are rebuilt.
         */
        final String[] overflowMenuItems;

		final PopupMenu editMenu;
        final PopupMenu optionsMenu;
        final String[] additionalOptionsItems;

		PlanSelection planItem;

		public PlanCardViewHolder(View view)
        {
            super(view);

            this.root = view.findViewById(R.id.root);
            this.planIconView = (TextView) view.findViewById(R.id.plan_icon);
            this.planTitleView = (TextView) view.findViewById(R.id.plan_title);
            this.cycleInfoView = (TextView) view.findViewById(R.id.cycle_info);
            this.usedThisCycleView = (TextView) view.findViewById(R.id.used_this_cycle);
            this.planOptionsButton = view.findViewById(R.id.plan_options);
            this.additionalOptionsText = (TextView) view.findViewById(R.id.additional_options_text);
            this.additionalOptionsIcon = (TextView) view.findViewById(R.id.additional_options_icon);
            this.editIcon = view.findViewById(R.id.edit_icon);
            this.devicesContainer = view.findViewById(R.id.devices_container);
            this.connectedDevicesView = (TextView) view.findViewById(R.id.connected_devices);
            this.pinContainer = view.findViewById(R.id.pin_container);
            this.pinLabelView = (TextView) view.findViewById(R.id.pin);
            this.planPinView = (TextView) view.findViewById(R.id.plan_pin);

            // Each menu is anchored to its button and created once per holder; its entries are
            // cleared and rebuilt on every bind.
            this.editMenu = new PopupMenu(context, this.editIcon);

            this.optionsMenu = new PopupMenu(context, this.planOptionsButton);

            this.overflowMenuItems = context.getResources().getStringArray(R.array.Set_Plan_Overflow_Menu);
            this.additionalOptionsItems = context.getResources().getStringArray(R.array.Set_Plan_Additional_Options_Menu);
        }

        /**
         * Observers
         */

        @Override
        public final void onClick(View view)
        {
            // With no listener set, every click on the card is ignored.
            if (listener == null) {
                return;
            }

            if (view == this.root) {
                listener.onPlanSelected(this.planItem.planConfig);
            } else if (view == this.planOptionsButton) {
                // A shared plan the user does not own skips the options menu and goes straight to
                // onPlanRemoved.
                if (this.planItem.planConfig.getIsShared() && !this.planItem.group.getAmGroupOwner()) {
                    listener.onPlanRemoved(this.planItem.planConfig);
                } else {
                    this.optionsMenu.show();
                }
            } else if (view == this.editIcon) {
                this.editMenu.show();
            } else if (view == this.pinContainer) {
                listener.onPinSelected(this.planItem.planConfig);
            }
        }
    }

    /**
     * Utils
     */

    public static Calendar getCycleEnd(IPlanConfig sp)
    {
        // Adds intervalCount whole days in milliseconds to the start, then one more hour, and
        // takes IntervalDates.getDayStart of that instant. For example, intervalCount 3 adds
        // 259,200,000 ms plus 3,600,000 ms. The long literal makes the multiplication long, so
        // large counts do not overflow int.
        long endMillis = sp.getStartDate().getTime() + (sp.getIntervalCount() * 86400000L);
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(IntervalDates.getDayStart(new Date(endMillis + 3600000L)));
        return endCal;
    }

    // True for the China build flavour
    public static boolean isChinaBuild()
    {
        // Both strings are literals, so this returns true on every call, and each China-specific
        // branch in this adapter takes its China path.
        return "chinaProduction".startsWith("china");
    }
}

/*
 * Shows the shared-plan data card: after the base update, it rebuilds one block per user, each
 * listing that user's devices with usage, time since the last update, and limit bars.
 * DeviceGrouping groups the devices and a TreeMap orders the groups by key. addDeviceRows builds
 * each group's rows from dataSeries' per-device usage and cached limits, measured against the
 * plan-wide limit in planConfig. An invite view that shares the group PIN is appended last when
 * the current device has a user and the PIN has not expired. Nothing is drawn unless recycleViews
 * has found sharedUserContainer.
 */
package com.velnovel.android.da.client.common.fragments;

import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.activity.SummaryActivity;
import com.velnovel.android.da.client.common.utils.DeviceGrouping;
import com.velnovel.android.da.client.common.utils.ViewHelper;
import com.velnovel.android.da.client.common.view.CustomTypeFaceButton;
import com.velnovel.android.da.client.common.view.IcomoonIcon;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.da.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.da.common.sdk.entities.SharedPlanUser;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class SummarySharedFragment extends UsageSummaryCard {
    /**
     * Holds one inflated block per device group plus the optional invite view; it is cleared and
     * refilled on every updateUi.
     */
    private LinearLayout sharedUserContainer;

    public static SummarySharedFragment newInstance(final PlanModeTypeEnum pPlanModeType) {
        final SummarySharedFragment fragment = new SummarySharedFragment();
        fragment.setArguments(createBundle(pPlanModeType));
        return fragment;
    }

    /**
     * Inflates one row per device into pDeviceContainer, with admin rows moved to the top; bar
     * widths are percentages of the plan-wide limit and are used as LinearLayout weights.
     */
    private void addDeviceRows(final List<SharedPlanDevice> pDevices, final LinearLayout pDeviceContainer) {
        final long limit = planConfig.getUsageLimit();

        for (final SharedPlanDevice device : pDevices) {
            final long usage = dataSeries.deviceUsage.get(device);
            // A device added after the limits were cached has no entry and is shown as unlimited.
            // A limit of -1 means unlimited.
            final Long cachedLimit = dataSeries.getDeviceLimits().get(device);
            final long newDeviceLimit = cachedLimit == null ? -1 : cachedLimit;
            final View deviceRow = inflater.inflate(R.layout.summary_shared_user_row, pDeviceContainer, false);
            final IcomoonIcon mobileIconView = (IcomoonIcon) deviceRow.findViewById(R.id.ic_mobile);
            final IcomoonIcon mobileConfigIconView = (IcomoonIcon) deviceRow.findViewById(R.id.ic_cog);
            final TextView usageValue = (TextView) deviceRow.findViewById(R.id.usage);
            final TextView usageUnits = (TextView) deviceRow.findViewById(R.id.usageUnits);

            // usage
            setValueAndUnit(usage, usageValue, usageUnits);

            // Admin devices get the admin glyph and a visible cog; other rows keep the layout
            // defaults.
            if (device.getIsAdmin()) {
                mobileIconView.setText(getString(R.string.ic_admin));
                mobileConfigIconView.setVisibility(View.VISIBLE);
            }

            // device name
            final TextView deviceNameView = (TextView) deviceRow.findViewById(R.id.device_name);
            deviceNameView.setText(device.getDeviceFullName());

            // last updated
            final TextView lastUpdatedTextView = (TextView) deviceRow.findViewById(R.id.last_updated_text_view);
            String updatedAt = null;
            final Date timestamp = device.getLastUpdateTimestamp();

            if (timestamp == null) {
                updatedAt = resources.getString(R.string.SharedPlan_Caption_Updated_Never);
            } else {
                // Age in milliseconds; a timestamp in the future gives a negative value, which
                // lands in the first bucket.
                final long elapsed = System.currentTimeMillis() - timestamp.getTime();

                // The buckets are: under 2 minutes reads as one minute, under an hour as whole
                // minutes (150,000 ms becomes 2), under 2 hours as one hour, under a day as whole
                // hours, under 2 days as one day, and anything older as whole days; each division
                // truncates.
                if (elapsed < 2 * 60 * 1000) {
                    updatedAt = resources.getString(R.string.SharedPlan_Caption_Updated_1MinuteAgo);
                } else if (elapsed < 60 * 60 * 1000) {
                    int minutes = (int) (elapsed / (60 * 1000));
                    updatedAt = resources.getString(R.string.SharedPlan_Caption_Updated_NMinuteSAgo);
                    // The count is formatted to text first and then passed as the single format
                    // argument.
                    updatedAt = String.format(updatedAt, String.format("%d", minutes));
                } else if (elapsed < 2 * 60 * 60 * 1000) {
                    updatedAt = resources.getString(R.string.SharedPlan_Caption_Updated_1HourAgo);
                } else if (elapsed < 24 * 60 * 60 * 1000) {
                    int hours = (int) (elapsed / (60 * 60 * 1000));
                    updatedAt = resources.getString(R.string.SharedPlan_Caption_Updated_NHoursAgo);
                    updatedAt = String.format(updatedAt, String.format("%d", hours));
                } else if (elapsed < 2 * 24 * 60 * 60 * 1000) {
                    updatedAt = resources.getString(R.string.SharedPlan_Caption_Updated_1DayAgo);
                } else {
                    int days = (int) (elapsed / (24 * 60 * 60 * 1000));
                    updatedAt = resources.getString(R.string.SharedPlan_Caption_Updated_NDaysAgo);
                    updatedAt = String.format(updatedAt, String.format("%d", days));
                }
            }

            if (updatedAt != null) {
                lastUpdatedTextView.setText(updatedAt);
                lastUpdatedTextView.setVisibility(View.VISIBLE);
            } else {
                lastUpdatedTextView.setVisibility(View.GONE);
            }

            // Color and size the bar
            float progressWidth;

            // With a limit of -1, a usage of zero or more always takes this branch, but the
            // resulting width is applied below only for finite limits.
            if (usage >= newDeviceLimit) {
                // draw over the plan's limit
                progressWidth = (float) usage / limit * 100.0F;
            } else {
                // draw within the plan's limit
                progressWidth = (float) newDeviceLimit / limit * 100.0F;
            }

            // The bar is sized only when the device has a finite limit below the plan limit;
            // otherwise the layout's own weights stay. The filler gets the rest of 100, for
            // example 60 beside a background of 40.
            if (limit > newDeviceLimit && newDeviceLimit != -1) {
                final LinearLayout progressBarBackground = (LinearLayout) deviceRow.findViewById(R.id.progress_bar_background);
                LinearLayout.LayoutParams progressBarBackgroundParams = (LinearLayout.LayoutParams) progressBarBackground.getLayoutParams();
                progressBarBackgroundParams.weight = progressWidth;
                progressBarBackground.setLayoutParams(progressBarBackgroundParams);

                // add the empty space after the device since progress bar is
                // less than 100%
                View progressBarEmptyFiller = deviceRow.findViewById(R.id.progress_bar_empty_filler);
                LinearLayout.LayoutParams progressBarEmptyFillerParams = (LinearLayout.LayoutParams) progressBarEmptyFiller.getLayoutParams();
                progressBarEmptyFillerParams.weight = 100 - progressWidth;
                progressBarEmptyFiller.setLayoutParams(progressBarEmptyFillerParams);
            }

            if (newDeviceLimit == -1) {
                // unlimited: don't draw the background
                final LinearLayout progressBarBackground = (LinearLayout) deviceRow.findViewById(R.id.progress_bar_background);

                // setBackground exists only from API 16 (JELLY_BEAN), so older releases clear the
                // background through setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    progressBarBackground.setBackgroundDrawable(null);
                } else {
                    progressBarBackground.setBackground(null);
                }
            }

            // progress and overage bars
            final View progressBar = deviceRow.findViewById(R.id.progress_bar);
            final View progressOverageBar = deviceRow.findViewById(R.id.overage_progress_bar);
            float progressBarWidth = 0;
            float progressOverageBarWidth = 0;

            // An unlimited device is measured against the plan limit. Over a finite limit, the
            // overage is a share of total usage: limit 400 and usage 500 give 20 overage and 80
            // progress. Within the limit, usage 100 of 400 gives 25 with no overage.
            if (newDeviceLimit == -1) {
                // unlimited, progress relative to the plan's limit
                progressBarWidth = (float) usage / planConfig.getUsageLimit() * 100.0F;
            } else if (usage > newDeviceLimit) {
                // overage
                progressOverageBarWidth = 100.0F * ((float) (usage - newDeviceLimit) / usage);
                progressBarWidth = 100 - progressOverageBarWidth;
            } else {
                // within limit
                progressBarWidth = (float) usage / newDeviceLimit * 100.0F;
            }

            // A width of 0 plus a weight lets LinearLayout split the horizontal space by weight;
            // these new params replace whatever the layout file set.
            progressBar.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, progressBarWidth));
            progressOverageBar.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, progressOverageBarWidth));

            // Admin rows go to index 0, so an admin device leads its group; if a group has several
            // admins, the last one processed ends up on top.
            if (device.getIsAdmin()) {
                pDeviceContainer.addView(deviceRow, 0);
            } else {
                pDeviceContainer.addView(deviceRow);
            }
        }
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.summary_shared;
    }

    @Override
    protected final boolean isDataOnlyPlan() {
        // Returns true, because this card covers only data usage.
        return true;
    }

    @Override
    protected final void recycleViews(final View view) {
        super.recycleViews(view);
        // Stays null if the layout has no shared_user_container, and then updateUi skips both the
        // device list and the invite view.
        sharedUserContainer = (LinearLayout) view.findViewById(R.id.shared_user_container);
    }

    @Override
    protected final void updateUi() {
        super.updateUi();
        if (sharedUserContainer != null) {
            // Remove all views from all the containers
            sharedUserContainer.removeAllViews();

            // Fill out the device data
            for (final Map.Entry<String, List<SharedPlanDevice>> group : new TreeMap<>(DeviceGrouping.groupDevicesByName(dataSeries.getDevices())).entrySet()) {
                // Create a new user view
                final View userView = inflater.inflate(R.layout.summary_shared_user, sharedUserContainer, false);
                // Each group's rows go into the device_container of its own user block.
                final LinearLayout deviceContainer = (LinearLayout) userView.findViewById(R.id.device_container);

                // Add all the devices in this group to the container
                addDeviceRows(group.getValue(), deviceContainer);

                // Add the new view to the container; a user with a single
                // admin device goes first
                if ((group.getValue().size() == 1) && group.getValue().get(0).getIsAdmin()) {
                    // When several groups qualify, each is inserted at 0, so the last one in key
                    // order ends up at the top.
                    sharedUserContainer.addView(userView, 0);
                } else {
                    sharedUserContainer.addView(userView);
                }
            }

            // Add the invitation view if applicable
            SummaryActivity summaryActivity = ((SummaryActivity) getActivity());
            SharedPlanDevice currentDevice = summaryActivity.syncFetchSharedPlanDevice();
            SharedPlanUser currentUser = currentDevice.getSharedPlanUser();

            // If the current device has no user, no invite view is added.
            if (currentUser != null) {
                final SharedPlanGroup sharedPlanGroup = currentUser.getSharedPlanGroup();

                // The invite appears only while the group PIN has not expired.
                if (!sharedPlanGroup.getHasPinExpired()) {
                    final View inviteView = inflater.inflate(R.layout.summary_invite_other_members, sharedUserContainer, false);
                    final CustomTypeFaceButton inviteButton = (CustomTypeFaceButton) inviteView.findViewById(R.id.invite_container);

                    inviteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            // Locale.ROOT makes the upper-casing independent of the device locale,
                            // so under Turkish rules an i in the PIN does not become a dotted
                            // capital I.
                            ViewHelper.sharePlanPin(v.getContext(), sharedPlanGroup.getGroupPin().toUpperCase(Locale.ROOT));
                        }
                    });

                    // Appended after the user blocks, so it follows every one of them.
                    sharedUserContainer.addView(inviteView);
                }
            }
        }
    }

}

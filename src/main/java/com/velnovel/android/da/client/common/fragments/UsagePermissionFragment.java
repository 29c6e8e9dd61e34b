/*
 * Shows the screen that asks for usage access, picking one of two layout branches from remote
 * config. onCreateView inflates the base layout and keeps the inflater, which
 * addUsagePermissionVariant later needs to inflate a summary variant into the apps_root group, so
 * onCreateView must run before onViewCreated. Both branches route a click to the host
 * DrawerActivity's usage-permission popup, and unless config suppresses it the popup is also
 * requested automatically.
 */
package com.velnovel.android.da.client.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.activity.DrawerActivity;
import com.velnovel.android.da.client.common.utils.AppConfig;
import com.velnovel.android.da.common.sdk.entities.RemoteConfig;

public final class UsagePermissionFragment extends BaseFragment
{

    private LayoutInflater inflater;

    /**
     * Creates a new {@link UsagePermissionFragment} instance
     */
    public static UsagePermissionFragment newInstance()
    {
        // Instantiate a new fragment and return it
        return new UsagePermissionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.inflater = inflater;
        resources = getResources();
        return this.inflater.inflate(R.layout.apps_no_data_permission, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        RemoteConfig config = AppConfig.getConfig();

        // Style 1 hides the built-in variant 2 container and adds a summary layout picked by the
        // notification style; any other value hides the variant 1 container and uses the built-in
        // enable button instead.
        if (config.getAppsWithoutUsageAccessStyle() == 1)
        {
            switch (config.getUsagePermissionSummaryNotificationStyle())
            {
            case 1:
                addUsagePermissionVariant(view, R.layout.summary_usage_permission_variant_1, false);
                break;
            case 2:
                addUsagePermissionVariant(view, R.layout.summary_usage_permission_variant_2, false);
                break;
            case 3:
                // Only variant 3 is inserted at the top of the root group; variants 1 and 2 are
                // appended at the end.
                addUsagePermissionVariant(view, R.layout.summary_usage_permission_variant_3, true);
                break;
            // Any unknown summary style falls back to variant 1, the same as case 1.
            default:
                addUsagePermissionVariant(view, R.layout.summary_usage_permission_variant_1, false);
                break;
            }
        } else
        {
            // Hide the variant 1 container
            view.findViewById(R.id.variant_1_container).setVisibility(View.GONE);

            // The click handler casts the host activity to DrawerActivity, so this fragment only
            // works when that is its host.
            view.findViewById(R.id.enable_access_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ((DrawerActivity) getActivity()).showUsagePermissionPopup(false, true);
                }
            });

        }
        // Request the usage access popup unless it is suppressed
        if (!config.isSuppressAutoUsageAccessPopup())
        {
            ((DrawerActivity) getActivity()).requestUsagePopup(false);
        }
    }

    private void addUsagePermissionVariant(View containerView, int layoutId, boolean atTop)
    {
        // Hide the variant 2 container
        containerView.findViewById(R.id.variant_2_container).setVisibility(View.GONE);
        ViewGroup rootContainer = ((ViewGroup) containerView.findViewById(R.id.apps_root));

        if (atTop)
        {
            // Index 0 places the new view before the existing children; inflating with
            // attachToRoot false leaves the attaching to addView.
            rootContainer.addView(inflater.inflate(layoutId, rootContainer, false), 0);
        } else
        {
            rootContainer.addView(inflater.inflate(layoutId, rootContainer, false));
        }

        // Add click listener to usage permission frame
        containerView.findViewById(R.id.usagePermissionFrame).setOnClickListener(new View.OnClickListener()
        {
            // The frame is looked up in the whole view after the variant is added, so it can come
            // from the inflated variant layout; the click opens the same popup with the same
            // arguments as the enable button.
            @Override
            public void onClick(View v)
            {
                ((DrawerActivity) getActivity()).showUsagePermissionPopup(false, true);
            }
        });

    }
}

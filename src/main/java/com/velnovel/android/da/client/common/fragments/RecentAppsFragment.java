/*
 * Fills a fixed set of three app rows, each with an app icon and its total usage split into amount
 * and unit, from the latest summary series. updateSeries always stores the series but draws only
 * while the view exists. onViewCreated draws whatever was stored earlier, and onDestroyView clears
 * rootView so later calls only store. After each draw, the parent, which must be a
 * SummaryMobileFragment, is told whether any usage was shown.
 */
package com.velnovel.android.da.client.common.fragments;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.SummarySeries;
import com.velnovel.android.da.client.common.interfaces.UsageSeriesCallbacks;
import com.velnovel.android.da.client.common.view.CustomTextView;
import com.velnovel.android.da.common.sdk.entities.AppVersion;
import com.velnovel.android.da.common.sdk.entities.Usage;
import com.velnovel.android.da.common.util.BinaryUnitType;
import com.velnovel.android.da.common.util.CollectionHelper;
import com.velnovel.android.da.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public final class RecentAppsFragment extends BaseFragment
{
	private UsageSeriesCallbacks	mHost;
	private SummarySeries			mPendingSeries;
	/**
	 * The three rows from the layout in display order; row i shows the i-th usage.
	 */
	private ArrayList<LinearLayout>	mAppRows;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		mHost = (UsageSeriesCallbacks) activity;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		rootView = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.recent_apps, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		mAppRows = new ArrayList<LinearLayout>();
		mAppRows.add((LinearLayout) rootView.findViewById(R.id.app_1));
		mAppRows.add((LinearLayout) rootView.findViewById(R.id.app_2));
		mAppRows.add((LinearLayout) rootView.findViewById(R.id.app_3));
		updateSeries(mPendingSeries);
	}

	public void updateSeries(SummarySeries series)
	{
		// Keep the latest series so it can be drawn when the view exists
		mPendingSeries = series;
		if (rootView == null)
		{
			// Before onViewCreated or after onDestroyView only the series is kept.
			return;
		}

		List<Usage> topApps = series == null ? null : series.usages;
		// A null series and a series with no usages are treated alike: the whole section and every
		// row are hidden.
		if (CollectionHelper.isNullOrEmpty(topApps))
		{
			rootView.setVisibility(View.GONE);
			for (LinearLayout appRow : mAppRows)
				appRow.setVisibility(View.GONE);
			((SummaryMobileFragment) getParentFragment()).setUsagePermissionListener(rootView, false);
		}
		else
		{
			rootView.setVisibility(View.VISIBLE);
			// All rows are hidden first, so with two usages the third row stays hidden.
			for (LinearLayout appRow : mAppRows)
				appRow.setVisibility(View.GONE);
			int i = 0;
			for (Usage u : topApps)
			{
				LinearLayout row = mAppRows.get(i);

				ImageView icon = (ImageView) row.findViewById(R.id.icon);
				TextView usage = (CustomTextView) row.findViewById(R.id.usage);
				TextView units = (CustomTextView) row.findViewById(R.id.usageUnits);

				row.setVisibility(View.VISIBLE);

				Drawable drawable = loadAppIcon(u.getAppVersion());
				icon.setImageDrawable(drawable);

				long totalUsage = u.getTotalUsage();
				String totalUsageFormatted = BinaryUnitType.formatBytes(
						getActivity(), totalUsage);
				// The formatted size is split at spaces; the first piece becomes the amount and
				// the second the unit, so the text must contain a space.
				String[] split = totalUsageFormatted.split(" ");
				usage.setText(split[0]);
				units.setText(split[1]);
				i++;
			}
			((SummaryMobileFragment) getParentFragment()).setUsagePermissionListener(rootView, true);
		}
	}

	private Drawable loadAppIcon(AppVersion appVersion)
	{
		Drawable icon = null;

		// Some usage entries carry fixed labels in place of a package name; those get bundled
		// drawables instead of a package lookup.
		String package_name = appVersion.getApp().getPackageName();
		PackageManager pm = getActivity().getPackageManager();
		try
		{
			if (StringUtils.equals(package_name,
					"OS Services"))
				icon = resources.getDrawable(R.drawable.ic_os_services);
			else if (StringUtils.equals(package_name,
					"system.media"))
				icon = resources.getDrawable(R.drawable.ic_streaming_media);
			else if (StringUtils.equals(package_name,
					"Wifi Tethering"))
				icon = resources.getDrawable(R.drawable.ic_os_services);
			else if (StringUtils.equals(package_name,
					"Usb Tethering"))
				icon = resources.getDrawable(R.drawable.ic_os_services);
			else icon = pm.getApplicationIcon(package_name);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// A package the system cannot find falls back to the OS-services icon when its name
			// starts with "system.", otherwise to the default app icon.
			if (package_name.startsWith("system."))
				icon = resources.getDrawable(R.drawable.ic_os_services);
			else icon = resources.getDrawable(R.drawable.ic_default_app);
		}
		return icon;
	}

}

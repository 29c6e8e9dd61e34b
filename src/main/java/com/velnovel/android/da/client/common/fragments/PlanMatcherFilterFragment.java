/*
 * Builds the plan matcher's filter drawer: a line-count dropdown, a collapsible list of carrier
 * check rows, and apply and close buttons that hand control back to the host activity. The host is
 * held in a static delegate set in onAttach and cleared in onDetach. onCreateView reads the
 * current filter from it, so the fragment must be attached before its view is created. Carrier
 * rows start checked unless the filter already lists them, and unchecking a row adds its name to
 * excludedCarriers. A line-count choice goes to the host at once as a pending value, while
 * applyFilter runs only from the apply button.
 */
package com.velnovel.android.da.client.common.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.activity.PlanMatcherActivity;
import com.velnovel.android.da.client.common.interfaces.RecommendedPlanCallbacks;
import com.velnovel.android.da.client.common.utils.RowViewFactory;
import com.velnovel.android.da.client.common.utils.ViewHeightAnimation;
import com.velnovel.android.da.client.common.view.IcomoonIconButton;
import com.velnovel.android.da.common.sdk.entities.RecommendedPlanFilter;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class PlanMatcherFilterFragment extends BaseFragment implements
		android.support.v7.widget.PopupMenu.OnMenuItemClickListener 
{
	/**
	 * Static, so it is shared by every instance of this fragment; onDetach resets it to null.
	 */
	public static RecommendedPlanCallbacks delegate;
	View filterRootView;
	private IcomoonIconButton lineCountDropdown;
	/**
	 * Names of carriers the user has unchecked, seeded from the filter's carrier list; rows are
	 * matched to entries by their tag.
	 */
	public HashSet<String> excludedCarriers;
	public List<View> carrierViews;
	private LayoutInflater inflater;

	/**
	 * Maps a line count from 1 to 10 to its display label, filled in initLineCountDropdown.
	 */
	protected SparseArray<String> lineCountLabels = new SparseArray<String>();

	public static PlanMatcherFilterFragment newInstance()
	{
		PlanMatcherFilterFragment planMatcherFilterFragment = new PlanMatcherFilterFragment();

		return planMatcherFilterFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		filterRootView = inflater.inflate(R.layout.fragment_plan_matcher_filter,
				container, false);
		this.inflater = inflater;

		carrierViews = new ArrayList<View>();

		initLineCountDropdown();

		View groupHeader = filterRootView.findViewById(R.id.filter_carrier_header);

		groupHeader.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				View carriersScrollView = filterRootView.findViewById(R.id.carrier_list_scrollView);

				// The header toggles the carrier list: a visible list collapses to GONE, and any
				// other state is shown.
				if (carriersScrollView.getVisibility() == View.VISIBLE)
					toggleVisibility(carriersScrollView, false);
				else 
					toggleVisibility(carriersScrollView, true);
			}
		});

		populateCarriers();
		addCarrierViews();
		bindCarrierToggles();
		
		Button applyButton = (Button) filterRootView.findViewById(R.id.filter_apply);
		applyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				delegate.applyFilter();
			}
		});

		View closeView = filterRootView.findViewById(R.id.filter_close);
		closeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				delegate.closeFilterDrawer();
			}
		});

		return filterRootView;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		try
		{
			// The cast goes through getActivity rather than the context argument; if it fails, the
			// error is logged and delegate is left unchanged.
			delegate = (PlanMatcherActivity) getActivity();
		}
		catch (ClassCastException e)
		{
			Logger.error("PlanMatcherActivity",
					"Activity must implement AvailablePlanDetailsActivity");
		}

	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		delegate = null;
	}
	
	private void initLineCountDropdown() {
		lineCountDropdown = (IcomoonIconButton) filterRootView.findViewById(R.id.filter_line_count_dropdown);
		// Upper bound for both the labels and the menu items, which run from 1 to this value
		// inclusive; each label picks the locale's plural form for its count and has the count
		// formatted into it.
		int maxLines = 10;

		// create menu options
		for (int i = 1; i <= maxLines; i++)
			lineCountLabels.put(i,
					String.format(
							getResources().getQuantityString(R.plurals.PlanRecommender_Filter_Lines, i), i));
		
		// The dropdown starts on the label for the filter's current maximum, looked up by the
		// count itself.
		int currentSelection = delegate.getRecommendedFilter().getMaxLines();
		lineCountDropdown.setText(lineCountLabels.get(currentSelection));

		// bind!
		final View view = lineCountDropdown;
		final android.support.v7.widget.PopupMenu popupMenu = new android.support.v7.widget.PopupMenu(
				getContext(), view);

		// Each item uses the line count as both its id and its order, under the dropdown's id as
		// group. onMenuItemClick relies on that group id and item id to recover the count.
		for (int i = 1; i <= maxLines; i++) {
			popupMenu.getMenu().add(R.id.filter_line_count_dropdown, i, i,
					lineCountLabels.get(i));
		}

		popupMenu.setOnMenuItemClickListener(this);

		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupMenu.show();
			}
		});
	}
	
	private void populateCarriers() {
		List<String> carriers = delegate.getCarrierNames();
		RecommendedPlanFilter filter = delegate.getRecommendedFilter();
		// The HashSet constructor copies the filter's list, so toggling rows changes only this
		// set, not the filter object.
		this.excludedCarriers = new HashSet<String>(filter.getCarriers());
		
		for (String carrier : carriers){
			// Empty names get no row.
			if (StringUtils.isNotEmpty(carrier))
			{
				boolean isChecked = !(excludedCarriers.contains(carrier));
				
				View carrierRow = RowViewFactory.createCheckboxRow(carrier, null, inflater);
				CheckBox checkBox = (CheckBox)carrierRow.findViewById(R.id.checkbox);
				checkBox.setChecked(isChecked);
				// The tag carries the carrier name back to the shared click listener in
				// bindCarrierToggles.
				carrierRow.setTag(carrier);
				
				carrierViews.add(carrierRow);
			}
		}
	}

	private void addCarrierViews() {
		LinearLayout container = (LinearLayout) filterRootView.findViewById(R.id.carrier_list_container);
		// Cleared first so the container holds exactly the rows in carrierViews, in list order.
		container.removeAllViews();

		for (View row : carrierViews) {
			container.addView(row);
		}
	}
	
	private void bindCarrierToggles(){
		// Earlier listeners are dropped before the single shared listener is attached to every
		// row.
		for (View v : carrierViews)
			v.setOnClickListener(null);
		
		// Unchecked carriers are tracked as excluded from the filter
		OnClickListener rowClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				String tag = (String) v.getTag();
				CheckBox checkBox = (CheckBox)v.findViewById(R.id.checkbox);
				checkBox.setChecked(!checkBox.isChecked());

				// Tapping a checked row unchecks it and adds its tag to the set, and tapping again
				// removes the tag, so the set mirrors the unchecked rows.
				if (!checkBox.isChecked())
					excludedCarriers.add(tag);
				else 
					excludedCarriers.remove(tag);
			}
		};
		
		for (View v : carrierViews){
			v.setOnClickListener(rowClickListener);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		boolean isHandled = false;

		// Only items in the dropdown's group are handled; any other group returns false so the
		// click can be passed on.
		switch (menuItem.getGroupId()) {
		case R.id.filter_line_count_dropdown:
			// The item id is the line count itself, so choosing the third item gives 3.
			int lineCount = menuItem.getItemId();
			selectLineCount(lineCount);
			isHandled = true;
			break;
		}

		return isHandled;
	}

	public void selectLineCount(int lineCount) {
		// Stored on the host as a pending value; the active filter is not touched here.
		delegate.setPendingMaxLines(lineCount);

		lineCountDropdown.setText(lineCountLabels.get(lineCount));
	}

	protected static void toggleVisibility(View view, boolean shouldShow)
	{
		int desiredVisibility = shouldShow ? View.VISIBLE : View.GONE;
		// Already in the wanted state, so no animation is started.
		if (view.getVisibility() == desiredVisibility) return;

		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

		ViewHeightAnimation animation;
		if (desiredVisibility == View.VISIBLE)
		{
			// Measuring unconstrained before showing gives the content's full natural height,
			// which a GONE view does not get from layout.
			view.measure(widthSpec, heightSpec);
			animation = new ViewHeightAnimation(view, 0);
		}
		else
		{
			animation = new ViewHeightAnimation(view, 1);
		}
		// When hiding, this is the height from the view's last measure pass, i.e. its current
		// size.
		animation.startHeight = view.getMeasuredHeight();

		view.startAnimation(animation);
	}

}

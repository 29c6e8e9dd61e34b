package com.velnovel.android.da.client.common.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.SummarySeries;
import com.velnovel.android.da.client.common.interfaces.IUsageSeries;
import com.velnovel.android.da.client.common.view.PieChart;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * Wifi data summary: cycle, start and forecast figures, plus a pie and percentage comparing wifi
 * data with mobile and roaming data.
 */
public final class SummaryWifiFragment extends BaseSummaryFragment {

	protected long mobileUsage;
	protected long roamingUsage;
	private List<Integer> colorList;
	private boolean cycleBased;
	private PieChart pieChart;
	private TextView currentUsage;
	private TextView currentUsageUnits;
	private TextView todaysUsage;
	private TextView todaysUsageUnits;
	private TextView forecastUsage;
	private TextView forecastUsageUnits;
	private TextView cycleUsageDescription;
	private ImageView wifiPie;
	private TextView wifiPercentage;


	public static SummaryWifiFragment newInstance(PlanModeTypeEnum planModeType) {

		SummaryWifiFragment fragment = new SummaryWifiFragment();
		fragment.setArguments(createBundle(planModeType));

		return fragment;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.summary_wifi;
	}

	@Override
	protected boolean isDataOnlyPlan() {
		return false;
	}

	@Override
	public void loadSummaryData() {

		// Series are read only while attached, but super.loadSummaryData runs either way.
		if (isAdded()) {
			List<IUsageSeries> allSeries = this.summaryActivity.getAllSeries();
			this.cycleBased = this.summaryActivity.isWifiAlignedToPlan();

			for (IUsageSeries series : allSeries) {
				if (((SummarySeries) series).category != UsageCategoryEnum.Data) {
					continue;
				}

				// If a plan type has several data series, the last one wins. If a type is absent,
				// its previous value is kept.
				switch (series.getPlanModeType()) {
					case Wifi: {
						dataSeries = (SummarySeries) series;
						break;
					}
					case Mobile: {
						mobileUsage = ((SummarySeries) series).getAdjustedUsage();
						break;
					}
					case Roaming: {
						roamingUsage = ((SummarySeries) series).getAdjustedUsage();
						break;
					}
				}
			}
		}

		super.loadSummaryData();
	}

	@Override
	protected void recycleViews(View view) {

		// The order matches the values list in updateUi. Wifi is highlighted, and mobile and
		// roaming share the background colour.
		colorList = new ArrayList<>();
		colorList.add(getThemeAttributeValue(R.attr.color_correct));
		colorList.add(getThemeAttributeValue(R.attr.wifi_pie_background_color));
		colorList.add(getThemeAttributeValue(R.attr.wifi_pie_background_color));

		currentUsage = (TextView) view.findViewById(R.id.currentUsage);
		currentUsageUnits = (TextView) view.findViewById(R.id.currentUsageUnits);
		cycleUsageDescription = (TextView) view.findViewById(R.id.cycleUsageDescription);
		wifiPercentage = (TextView) view.findViewById(R.id.wifi_percentage);
		todaysUsage = (TextView) view.findViewById(R.id.todaysUsage);
		todaysUsageUnits = (TextView) view.findViewById(R.id.todaysUsageUnits);
		forecastUsage = (TextView) view.findViewById(R.id.forecastUsage);
		forecastUsageUnits = (TextView) view.findViewById(R.id.forecastUsageUnits);
		wifiPie = (ImageView) view.findViewById(R.id.wifi_pie);
	}

	@Override
	protected void updateUi() {

		setValueAndUnit(dataCycleUsage, currentUsage, currentUsageUnits);
		setValueAndUnit(dataCycleStart, todaysUsage, todaysUsageUnits);
		setValueAndUnit(dataForecast, forecastUsage, forecastUsageUnits);

		if (cycleBased) {
			cycleUsageDescription.setText(R.string.Summary_Usage_UsedThisCycle_Lowercase);
		} else {
			cycleUsageDescription.setText(R.string.Summary_Usage_UsedThisMonth_Lowercase);
		}

		List<Double> values = new ArrayList<>();
		values.add((double) dataSeries.getAdjustedUsage());
		values.add((double) mobileUsage);
		values.add((double) roamingUsage);

		// The chart is built once and then reused on later updates.
		if (pieChart == null) {
			pieChart = new PieChart();
			pieChart.setStrokeWidth(resources.getDimensionPixelSize(R.dimen.summary_wifi_pie_stroke_width));
			pieChart.segmentColors = colorList;
			pieChart.ringColor = getThemeAttributeValue(R.attr.activity_background);
			wifiPie.setImageDrawable(pieChart);
		}

		// Example: wifi 300, mobile 600, roaming 100 gives 0.3, shown as "30%". The int cast
		// truncates, so 29.9% shows as 29%. When all three are 0, the float division gives NaN and
		// the text becomes "0%".
		float percentage = (float) dataSeries.getAdjustedUsage() / (dataSeries.getAdjustedUsage() + mobileUsage + roamingUsage);
		String displayPercentage = ((int) (percentage * 100)) + "%";
		wifiPercentage.setText(displayPercentage);
		pieChart.setValues(values);
		double segmentStart = pieChart.rotateToSegment(0);

		// When the wifi segment does not start at angle 0, the chart start is moved to -90 and the
		// image redrawn.
		if (segmentStart != 0) {
			pieChart.startAngle = -90.0F;
			wifiPie.invalidateDrawable(pieChart);
		}
	}
}

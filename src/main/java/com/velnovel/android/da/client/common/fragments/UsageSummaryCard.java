/*
 * Abstract summary card that shows usage so far, the amount remaining and a progress bar with a
 * time-left label and triangle above it. loadSummaryData turns the inherited data series and limit
 * into the time left, the time fraction, the remaining amount, an unlimited flag and the amount
 * and overage fractions. updateUi uses these values to format the label, swap the cycle-usage
 * layout, set the descriptions for each planStatus, build the missing-data warning and set the bar
 * weights. positionIndicator places the label and triangle once layout has measured the bar.
 * recycleViews must run before updateUi, since it looks up every view field that updateUi touches.
 */
package com.velnovel.android.da.client.common.fragments;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.MissingData;
import com.velnovel.android.da.client.common.utils.DimensionHelper;
import com.velnovel.android.da.client.common.view.CustomTypefaceSpan;
import com.velnovel.android.da.client.common.view.TriangleIndicatorView;
import com.velnovel.android.da.common.font.FontLoader;
import com.velnovel.android.da.common.font.FontWeight;
import com.velnovel.android.da.common.util.PeriodBoundary;

import java.util.Calendar;
import java.util.Date;

public abstract class UsageSummaryCard extends BaseSummaryFragment
{
	/**
	 * Constants
	 */
	private static final long MILLIS_IN_DAY = 86400000;
	/**
	 * One hour is 3,600,000 ms and one minute is 60,000 ms.
	 */
	private static final long MILLIS_IN_HOUR = MILLIS_IN_DAY / 24;
	private static final long MILLIS_IN_MINUTE = MILLIS_IN_HOUR / 60;

	protected View.OnClickListener detailsClickListener;

	// View elements
	FrameLayout cycleUsageContainer;

	LinearLayout progressContainer;
	TextView daysLeftText;
	private TextView daysLeftSpecialText;
	LinearLayout progressBar;
	private ViewGroup daysLeftContainer;

	private View progressBarAmount;
	private View progressBarOverage;

    private View dateBubbleSpacer;

	TriangleIndicatorView daysLeftIndicator;

    private TextView currentUsage;
    private TextView currentUsageUnits;
    protected TextView remainingUsage;
    private TextView cycleUsageDescription;
    protected TextView remainingUsageUnits;
	TextView missingDaysText;
    protected TextView remainingUsageDescription;
    protected int remainingUsageColor;

    LinearLayout unlimitedContainer;

    protected MissingData missingData;
    protected boolean isUnlimited;
	private float timeFraction;
	private float amountFraction;
	private float overageFraction;
	private long timeLeftMillis;
    private long remainingAmount;

    /**
     * Compared with the missing-day count before the warning text is rebuilt. It starts at -1,
     * which no positive count equals.
     */
    protected int lastMissingDays = -1;

    /**
     * Measured in updateUi's layout listener. While it is 0, positionIndicator does nothing.
     */
    int progressWidth;
    int indicatorWidth;

	/**
	 * Moves the label and triangle to a point on the bar given by targetPixelPosition. That point
	 * is the midpoint for statuses 0 and 1, width*(1-timeFraction) otherwise, and 10dp left of the
	 * midpoint when unlimited. Each view then gets a left margin clamped to the bar edges, and the
	 * spacer width is set to the target. The label that is not used is hidden.
	 */
	@SuppressLint("NewApi")
	protected final void positionIndicator()
	{
		if(progressWidth > 0)
		{
			TextView flipperTextView;
			View flipperViewToHide;
			int targetPixelPosition;

			switch(planStatus)
			{
			case 0: // plan not started yet
				targetPixelPosition = progressWidth / 2;
				flipperTextView = daysLeftSpecialText;
				flipperViewToHide = daysLeftText;
				break;
			case 1: // plan expired
				targetPixelPosition = progressWidth / 2;
				flipperTextView = daysLeftSpecialText;
				flipperViewToHide = daysLeftText;
				break;
			default:
				targetPixelPosition = (int)((float)progressWidth * (1.0f - timeFraction));
				flipperTextView = daysLeftText;
				flipperViewToHide = daysLeftSpecialText;
			}

			int textWidth = flipperTextView.getMeasuredWidth();

			if (isUnlimited)
			{
				targetPixelPosition = (progressWidth/2) - DimensionHelper.toPixels(getResources(), 10);
			}

			int leftMostLabel = (int)(textWidth * -0.5);
			int leftMostIndicator = (int)(indicatorWidth * -0.5);

			int targetRightPixelPosition = targetPixelPosition * -1;
			int rightEdge = targetPixelPosition - progressWidth;
			int textMargin = targetPixelPosition;

			// Keep the label inside the edges of the progress bar
			if(rightEdge > leftMostLabel)
			{
				// Worked example with width 400 and text width 100. A target of 380 gives
				// rightEdge -20 > -50, so the margin is 400-380-100 = -80. A target of 30 fails
				// that test, but -30 > -50, so the margin is -30. A target of 200 gives -50, half
				// the label width.
				textMargin = (progressWidth - targetPixelPosition - textWidth);
				((ViewGroup.MarginLayoutParams) flipperTextView.getLayoutParams()).setMargins(textMargin, 0, 0, 0);
			}
			else if(targetRightPixelPosition > leftMostLabel)
			{
				textMargin = -targetPixelPosition;
				((ViewGroup.MarginLayoutParams) flipperTextView.getLayoutParams()).setMargins(textMargin, 0, 0, 0);
			}
			else
			{
				textMargin = leftMostLabel;
				((ViewGroup.MarginLayoutParams) flipperTextView.getLayoutParams()).setMargins(textMargin, 0, 0, 0);
			}

			// Keep the triangle inside the edges of the progress bar
			if(rightEdge > leftMostIndicator)
			{
				((ViewGroup.MarginLayoutParams) daysLeftIndicator.getLayoutParams()).setMargins(progressWidth - targetPixelPosition - indicatorWidth, 0, 0, 0);
			}
			else if(targetRightPixelPosition > leftMostIndicator)
			{
				((ViewGroup.MarginLayoutParams) daysLeftIndicator.getLayoutParams()).setMargins(-targetPixelPosition, 0, 0, 0);
			}
			else
			{
				((ViewGroup.MarginLayoutParams) daysLeftIndicator.getLayoutParams()).setMargins(leftMostIndicator, 0, 0, 0);
			}

            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(targetPixelPosition, 0);
            param.addRule(RelativeLayout.ALIGN_RIGHT);
            dateBubbleSpacer.setLayoutParams(param);
			flipperTextView.setVisibility(View.VISIBLE);
			daysLeftIndicator.setVisibility(View.VISIBLE);
			flipperViewToHide.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Shows only the usage so far, without the plan progress.
	 */
	protected void hideDetails() {
        // Replaces the cycle-usage area with the no-plan layout, which also refills the current
        // usage.
        inflateCycleUsage(false);
        inflateCycleUsage(false);
		daysLeftContainer.setVisibility(View.GONE);
		progressContainer.setVisibility(View.GONE);
        cycleUsageDescription.setText(resources.getString(R.string.Summary_Usage_UsedThisMonth_Lowercase));
	}

	/**
	 * Scales the fraction by 100 and uses it as a LinearLayout weight with zero width, so sibling
	 * bars share the space by ratio. For example, fractions 0.8 and 0.2 become weights 80 and 20.
	 */
	private static void setWeight(View v, float weight)
	{
		float viewWeight = weight*100.0f;
		v.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, viewWeight));
	}

	private static void setWeightAndColor(View v, float weight, int color)
	{
		setWeight(v, weight);
		v.setBackgroundColor(color);
	}

    /**
     * Clears the container and inflates one of two layouts, then looks up the usage views again.
     * Earlier view references become stale after each call. In the no-plan case the
     * remaining-usage fields still point to the removed views. Current usage is filled at once, so
     * a new layout never shows it blank.
     */
    private void inflateCycleUsage(final boolean isPlanSet) {
        if (isPlanSet) {
            cycleUsageContainer.removeAllViews();
            cycleUsageContainer.addView(inflater.inflate(R.layout.summary_cycle_usage_plan_set, cycleUsageContainer, false));
            remainingUsage = (TextView) cycleUsageContainer.findViewById(R.id.remainingUsage);
            remainingUsageColor = remainingUsage.getCurrentTextColor();
            remainingUsageUnits = (TextView) cycleUsageContainer.findViewById(R.id.remainingUsageUnits);
            remainingUsageDescription = (TextView) cycleUsageContainer.findViewById(R.id.remainingUsageDescription);
        } else {
            cycleUsageContainer.removeAllViews();
            cycleUsageContainer.addView(inflater.inflate(R.layout.summary_cycle_usage_no_plan, cycleUsageContainer, false));
        }
        currentUsage = (TextView) cycleUsageContainer.findViewById(R.id.currentUsage);
        currentUsageUnits = (TextView) cycleUsageContainer.findViewById(R.id.currentUsageUnits);
        cycleUsageDescription = (TextView) cycleUsageContainer.findViewById(R.id.cycleUsageDescription);
        missingDaysText = (TextView) cycleUsageContainer.findViewById(R.id.missingNDaysOfData);
        setValueAndUnit(dataCycleUsage, currentUsage, currentUsageUnits);
    }

	@Override
	protected void recycleViews(View rootView) {
		progressContainer = (LinearLayout)rootView.findViewById(R.id.summary_progress_container);
		daysLeftIndicator = (TriangleIndicatorView)rootView.findViewById(R.id.days_left_indicator);
		daysLeftIndicator.setVisibility(View.INVISIBLE);

        dateBubbleSpacer = rootView.findViewById(R.id.date_bubble_spacer);

        cycleUsageContainer = (FrameLayout) rootView.findViewById(R.id.cycle_usage_container);
        inflateCycleUsage(true);
		daysLeftText = (TextView)rootView.findViewById(R.id.days_left);
		daysLeftSpecialText = (TextView)rootView.findViewById(R.id.days_left_special_case);
		remainingUsage = (TextView) rootView.findViewById(R.id.remainingUsage);
		remainingUsageColor = remainingUsage.getCurrentTextColor();
		remainingUsageUnits = (TextView) rootView.findViewById(R.id.remainingUsageUnits);
        remainingUsageDescription = (TextView) rootView.findViewById(R.id.remainingUsageDescription);
		unlimitedContainer = (LinearLayout)rootView.findViewById(R.id.unlimitedContainer);
		progressBarAmount = rootView.findViewById(R.id.progress_bar_amount);
		progressBarOverage = rootView.findViewById(R.id.progress_bar_amount_overage);
		progressBar = (LinearLayout)rootView.findViewById(R.id.progress_bar);
		daysLeftContainer = (ViewGroup)rootView.findViewById(R.id.days_left_container);

		progressContainer.setVisibility(View.GONE);
		daysLeftContainer.setVisibility(View.GONE);

		// They end up INVISIBLE, not GONE, so they still take up layout space until updateUi
		// decides.
		progressContainer.setVisibility(View.INVISIBLE);
		daysLeftContainer.setVisibility(View.INVISIBLE);

		// Protected for subclasses to attach. It opens plan setup for the series' plan mode.
		detailsClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				summaryActivity.openPlanSetup(dataSeries.getPlanModeType());
			}
		};
	}

	@Override
	protected void updateUi()
	{
		// Set the current usage values
        setValueAndUnit(dataCycleUsage, currentUsage, currentUsageUnits);

		// Days left
		int intervalStringId = R.string.Summary_Plan_1MinuteLeft;
		long divisor = MILLIS_IN_DAY;
		if(timeLeftMillis <= 60 * 1000)
		{
			// Nothing to change here - the default is good for 1 minute
		}
		else if(timeLeftMillis <= 90 * 60 * 1000)
		{
			intervalStringId = R.string.Summary_Plan_NMinutesLeft;
			divisor = MILLIS_IN_MINUTE;
		}
		else if(timeLeftMillis <= MILLIS_IN_DAY)
		{
			intervalStringId = R.string.Summary_Plan_NHoursLeft;
			divisor = MILLIS_IN_HOUR;
		}
		else
		{
			intervalStringId = R.string.Summary_Plan_NDaysLeft_Lowercase;
			divisor = MILLIS_IN_DAY;
		}
		// Rounds up to whole units and overwrites timeLeftMillis with the count. For example,
		// 2,700,000 ms becomes (2,700,000+59,999)/60,000 = 45 minutes, and 176,400,000 ms becomes
		// 3 days. A second updateUi without a new loadSummaryData would divide again.
		if(intervalStringId != R.string.Summary_Plan_1MinuteLeft)
		{
			timeLeftMillis += (divisor-1); // This calculates our ceiling
			timeLeftMillis = timeLeftMillis / divisor; // this calculates the amount of our selected interval
		}

		final String daysLeftString = (intervalStringId == R.string.Summary_Plan_1MinuteLeft) ? resources.getString(R.string.Summary_Plan_1MinuteLeft)
			: String.format(resources.getString(intervalStringId), Long.valueOf(timeLeftMillis));



		// The label and indicator are only repositioned when the text changes. They are hidden and
		// the spacer is reset until the next layout pass measures the widths.
		if(!daysLeftText.getText().toString().equals(daysLeftString))
		{
            if(progressContainer != null)
            {
                // One-shot listener: it removes itself on the first layout, using the API 16
                // method or the older deprecated name. It then measures the unlimited container
                // when that is visible, or the bar otherwise, and calls positionIndicator.
                progressContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        if(Build.VERSION.SDK_INT >= 16)
                        {
                            progressContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        else
                        {
                            @SuppressWarnings("deprecation")
                            final
                            ViewTreeObserver viewTreeObserver = progressContainer.getViewTreeObserver();
                            viewTreeObserver.removeGlobalOnLayoutListener(this);
                        }

                        if(progressBar != null
                                && daysLeftText != null
                                && daysLeftIndicator != null
                                && unlimitedContainer != null)
                        {
                            if(unlimitedContainer.getVisibility() == View.VISIBLE)
                            {
                                progressWidth = unlimitedContainer.getMeasuredWidth();
                            }
                            else
                            {
                                progressWidth = progressBar.getMeasuredWidth();
                            }

                            indicatorWidth = daysLeftIndicator.getMeasuredWidth();
                            positionIndicator();
                        }
                    }
                });
            }

            dateBubbleSpacer.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
            daysLeftText.setVisibility(View.INVISIBLE);
            daysLeftIndicator.setVisibility(View.INVISIBLE);

			daysLeftText.setText(daysLeftString);
		}



        // Resets to the limited-plan state first. The unlimited branch then hides the bar, swaps
        // in the no-plan layout and shows the unlimited container.
        progressBar.setVisibility(View.VISIBLE);
        daysLeftContainer.setVisibility(View.VISIBLE);
        inflateCycleUsage(true);
        if(progressBarOverage != null)
        {
            progressBarOverage.setVisibility(View.GONE);
        }
        unlimitedContainer.setVisibility(View.GONE);

        if(isUnlimited)
        {
            progressBar.setVisibility(View.GONE);
            inflateCycleUsage(false);
            unlimitedContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            inflateCycleUsage(true);
            // Enlarge the touch area of the missing data text
            cycleUsageContainer.post(new Runnable() {
                public void run() {
                    // Posted so the hit rect is read after layout. The isAdded check skips the
                    // work if the fragment was detached before the runnable ran.
                    if (isAdded()) {
                        final int GLOBAL_OFFSET = DimensionHelper.toPixels(getResources(), 16);
                        Rect bounds = new Rect();
                        missingDaysText.getHitRect(bounds);
                        bounds.top -= GLOBAL_OFFSET;
                        bounds.bottom += GLOBAL_OFFSET;
                        bounds.left -= GLOBAL_OFFSET;
                        bounds.right += GLOBAL_OFFSET;

                        TouchDelegate touchDelegate =
                                new TouchDelegate(bounds, missingDaysText);
                        cycleUsageContainer.setTouchDelegate(touchDelegate);
                    }
                }
            });
        }

		// Statuses 0 and 1 position the indicator at once with the last measured width. If nothing
		// has been measured yet, that call does nothing.
		switch(planStatus)
		{
		case 0:
		case 1:
			positionIndicator();
			daysLeftText.setVisibility(View.INVISIBLE);

			if(planStatus == 0)
			{
				// show N days until you get the plan
				Date start = planConfig.getStartDate();
				Date now = new Date();

				Calendar calStart = Calendar.getInstance();
				calStart.setTime(start);
				Calendar calNow = Calendar.getInstance();
				calNow.setTime(now);

				long millisDiff = calStart.getTimeInMillis() - calNow.getTimeInMillis();
				// Each unit is truncated, then one is added. For example, 30 hours gives 2 days
				// and hours=31 ≥ 24, so the days text is used. 3 hours gives hours=4 and
				// minutes=181 ≥ 90, so the text shows 4 hours. 20 minutes shows 21 minutes.
				int days = (int)(millisDiff / MILLIS_IN_DAY) + 1;
				int hours = (int)(millisDiff / MILLIS_IN_HOUR) + 1;
				int minutes = (int)(millisDiff / MILLIS_IN_MINUTE) + 1;
				String diff;
				if(hours >= 24)
				{
					if(days == 1)
					{
						diff = resources.getString(R.string.Summary_Plan_OneDayTillPlanStart);
					}
					else
					{
						diff = String.format(resources.getString(R.string.Summary_Plan_DaysTillPlanStart), Integer.valueOf(days));
					}
				}
				else if(minutes >= 90)
				{
					if(hours == 1)
					{
						diff = resources.getString(R.string.Summary_Plan_OneHourTillPlanStart);
					}
					else
					{
						diff = String.format(resources.getString(R.string.Summary_Plan_HoursTillPlanStart), Integer.valueOf(hours));
					}
				}
				else
				{
					if(minutes == 1)
					{
						diff = resources.getString(R.string.Summary_Plan_OneMinuteTillPlanStart);
					}
					else
					{
						diff = String.format(resources.getString(R.string.Summary_Plan_MinutesTillPlanStart), Integer.valueOf(minutes));
					}
				}
				daysLeftSpecialText.setText(diff);
				daysLeftSpecialText.setVisibility(View.VISIBLE);
			}
			else if(planStatus == 1)
			{
				// show Expired
				daysLeftSpecialText.setVisibility(View.VISIBLE);
				daysLeftSpecialText.setText(resources.getString(R.string.Summary_Plan_Expired));
				// The expired label and triangle both take the theme's overage color.
				daysLeftSpecialText.setBackgroundColor(getThemeAttributeValue(R.attr.color_overage));
				daysLeftIndicator.setColor(getThemeAttributeValue(R.attr.color_overage));
			}

            // Before the plan starts and after it ends, only the usage so far is shown, in the
            // no-plan layout.
            inflateCycleUsage(false);
			cycleUsageDescription.setText(R.string.Summary_Usage_UsedThisCycle_Lowercase);
			break;

		case 2:
            remainingUsageDescription.setText(R.string.Summary_PlanRemainingAmount_Lowercase);
            if (!planConfig.getIsRecurring()) {
                cycleUsageDescription.setText(R.string.Summary_Usage_UsedThisPeriod_Lowercase);
            } else {
                cycleUsageDescription.setText(R.string.Summary_Usage_UsedThisCycle_Lowercase);
            }
            break;

		case 3: // usage is past the limit
			if (!planConfig.getIsRecurring()) {
                cycleUsageDescription.setText(R.string.Summary_Usage_UsedThisPeriod_Lowercase);
            } else {
                cycleUsageDescription.setText(R.string.Summary_Usage_UsedThisCycle_Lowercase);
            }
			remainingUsageDescription.setText(resources.getString(R.string.Summary_Usage_Overage));
			// The bar splits into the limit share and the overage share using the fractions from
			// loadSummaryData.
			progressBarOverage.setVisibility(View.VISIBLE);
			setWeightAndColor(progressBarAmount, amountFraction, getThemeAttributeValue(R.attr.color_correct));
			setWeight(progressBarOverage, overageFraction);
			break;

		case 4:
            if (!planConfig.getIsRecurring()) {
                cycleUsageDescription.setText(R.string.Summary_Usage_UsedThisPeriod_Lowercase);
            } else {
                cycleUsageDescription.setText(R.string.Summary_Usage_UsedThisCycle_Lowercase);
            }
            remainingUsageDescription.setText(R.string.Summary_PlanRemainingAmount_Lowercase);
			break;
        case 5:
            hideDetails();
            break;

		default:
			break;
		}

        // In overage the remaining amount is negative and is flipped for display. For example, a
        // limit of 2000 and usage of 2500 give -500, shown as 500. The field is changed in place,
        // so it relies on loadSummaryData resetting it.
        if (planStatus == 3) {
            remainingAmount *= -1;
        }
        setValueAndUnit(remainingAmount, remainingUsage, remainingUsageUnits);



        // The warning is shown only for a positive day count, and a click opens the missing-data
        // details.
        missingData = summaryActivity.getMissingData(planConfig);
        final boolean showMissingDataWarning = missingData.getDayCount() > 0;

        if (showMissingDataWarning)
        {
            if (lastMissingDays != missingData.getDayCount()) {
                final Typeface icomoonTypeface = FontLoader.typefaceFor(
                        getActivity(), FontWeight.Icomoon);

                String countTemplate = resources.getString(R.string.Days_format);
                String countWithLabel = String.format(countTemplate, missingData.getDayCount());

                String missingWarning = String.format(resources.
                        getString(R.string.Missing_format), countWithLabel);

                String ic_about = resources.getString(R.string.ic_about);
                String displayText = missingWarning + " " + ic_about;

                SpannableStringBuilder textSpan = new SpannableStringBuilder(displayText);
                // The span covers only the icon glyph after the separating space, so only that
                // part is drawn in the Icomoon typeface.
                textSpan.setSpan(new CustomTypefaceSpan("", icomoonTypeface), missingWarning.length() + 1, displayText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                missingDaysText.setText(textSpan);
            }
            missingDaysText.setVisibility(View.VISIBLE);

            missingDaysText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    summaryActivity.showMissingData(missingData);
                }
            });
        } else {
            missingDaysText.setVisibility(View.GONE);
            missingDaysText.setOnClickListener(null);
        }

		setWeightAndColor(progressBarAmount, amountFraction, getThemeAttributeValue(R.attr.color_correct));

		// This runs last, so an unconfigured plan hides the progress and days-left views whatever
		// was set above.
		if (planConfig.getIsConfigured())
        {
            progressContainer.setVisibility(View.VISIBLE);
            daysLeftContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            progressContainer.setVisibility(View.GONE);
            daysLeftContainer.setVisibility(View.GONE);
        }
    }

	@Override
	protected final void loadSummaryData()
	{
		super.loadSummaryData();

        // Stored as the time left, and rounded into units later by updateUi.
        timeLeftMillis = dataSeries.getPeriodDuration();
        long totalTime = dataSeries.getBoundary(PeriodBoundary.EndBoundary).getTime() - dataSeries.getBoundary(PeriodBoundary.StartBoundary).getTime();
        // Share of the period still left. For example, 10 days left of 30 gives 0.333, placing the
        // target at two-thirds of the bar width.
        timeFraction = (float)timeLeftMillis / (float)totalTime;
        remainingAmount = dataLimit - dataCycleUsage;

		// A limit of -1 only counts as unlimited when the plan is configured.
		isUnlimited = (dataLimit == -1) && planConfig.getIsConfigured();

		// Uses the adjusted usage, while remainingAmount above uses dataCycleUsage.
		float amountRatio = (float)dataSeries.getAdjustedUsage()/(float)dataLimit;
		// Past the limit, the limit mark sits at 1/ratio of the bar. For example, usage 2500 over
		// limit 2000 gives a ratio of 1.25, an amount of 0.8 and an overage of 0.2.
		if(amountRatio > 1)
		{
			amountFraction = 1/amountRatio;
			overageFraction = 1 - amountFraction;
		}
		else
		{
			amountFraction = amountRatio;
			overageFraction = 0;
		}
	}
}

/*
 * Renders plan usage into a widget's RemoteViews. updateWidget picks the data series for the
 * requested plan mode and draws icon-font glyphs through renderIcon. It then chooses a header and
 * which bars to show from the plan state, and fills the usage and time-left texts through
 * usageSummary and timeLeftText. percentOf turns elapsed period time into a percent. Strings and
 * view ids are looked up by resource name through ResourceUtils.
 */
package com.velnovel.android.da.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.velnovel.android.da.common.font.FontLoader;
import com.velnovel.android.da.common.font.FontWeight;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.WidgetData;
import com.velnovel.android.da.common.sdk.entities.WidgetSeries;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

import java.security.InvalidParameterException;
import java.util.Date;
import java.util.Map;

/**
 * PURPOSE: Widget's usage display formatter for custom rendering of special glyphs as required and
 * actual usage amount to text
 */
public final class UsageFormatter
{
	/**
	 * Only the first entry whose key equals modeType is drawn, then the loop breaks; if no entry
	 * matches, the views are left untouched.
	 */
	public static void updateWidget (Context context, RemoteViews views, WidgetData data, PlanModeTypeEnum modeType)
			throws InvalidParameterException
	{
		if (data == null)
			throw new InvalidParameterException ("data");

		// A missing mode is not an error like missing data; it falls back to Mobile.
		if (modeType == null)
			modeType = PlanModeTypeEnum.Mobile;

		for (Map.Entry<PlanModeTypeEnum, WidgetSeries> pair : data.getSeriesMap ().entrySet ())
		{
			PlanModeTypeEnum ptype = pair.getKey ();
			WidgetSeries series = pair.getValue ();

			if (ptype != modeType)
				continue;

			long utctime = data.getTimestamp ();
			long rxUsage = series.getTotalUsage ();
			long limit = series.getUsageLimit ();
			IPlanConfig planConfig = series.getBasePlanConfig ();

			// RENDER ICON BACKGROUND
			int textColor = ResourceUtils.getColor (context, "widget_text");
			int color2 = ResourceUtils.getColor (context, "widget_drop_shadow");
			int sizeDp = 60;
			// 60 dp is converted to pixels for the screen density, e.g. 120 px at a density of 2.
			int sizePx = (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, sizeDp, context.getResources ().getDisplayMetrics ());

			// Glyphs are resource strings drawn in the icon font; a stroke width of 0 means no
			// shadow.
			Bitmap iconBackground = renderIcon (context, ResourceUtils.getString (context, "ic_app_logo"), sizePx, textColor, 0, 0);
			views.setImageViewBitmap (ResourceUtils.getResourceId (context, "icon_app", "id"), iconBackground);

			// RENDER ICON PLAN
			String icon = "ic_widget_mobile";
			Bitmap iconPlanType = null;

			// The plan icon follows the series' own plan mode rather than the requested mode.
			switch (planConfig.getPlanModeType ())
			{
				case Mobile:
				{
					icon = "ic_widget_mobile";
					break;
				}
				case Wifi:
				{
					icon = "ic_widget_wifi";
					break;
				}
				case Roaming:
				{
					icon = "ic_widget_roaming";
					break;
				}
			}

			sizeDp = 90;
			sizePx = (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, sizeDp, context.getResources ().getDisplayMetrics ());

			iconPlanType = renderIcon (context, ResourceUtils.getString (context, icon), sizePx, textColor, 0, 0);
			views.setImageViewBitmap (ResourceUtils.getResourceId (context, "icon_plan", "id"), iconPlanType);

			boolean usesUnlimited = false;
			boolean usesProgress = true;
			boolean planHasStarted = true;

			long ms_planremaining = 0;

			// For a configured plan, remaining time counts to the period start if now is before
			// it, otherwise to the period end. An unconfigured plan keeps 0 and planHasStarted
			// true.
			if (planConfig.getIsConfigured ())
			{
				Date now = new Date (utctime);

				Date startTime = planConfig.clampToPeriodBoundary (now, PeriodBoundary.StartBoundary);
				Date endTime = planConfig.clampToPeriodBoundary (now, PeriodBoundary.EndBoundary);

				planHasStarted = now.compareTo (startTime) < 0 ? false : true;

				if (now.compareTo (startTime) < 0)
				{
					ms_planremaining = startTime.getTime () - now.getTime ();
				}
				else
				{
					ms_planremaining = endTime.getTime () - now.getTime ();
				}
			}

			int progressContainer = ResourceUtils.getResourceId (context, "progress_bar_container", "id");
			int unlimitedIconView = ResourceUtils.getResourceId (context, "icon_unlimited", "id");
			String headerTextRes = "";

			// Header precedence is Wifi, unconfigured, expired, not started, unlimited, over
			// limit, above 80 percent, then the plain mode header. Wifi and unconfigured plans
			// show no bars and no unlimited icon.
			if (planConfig.getPlanModeType () == PlanModeTypeEnum.Wifi)
			{
				headerTextRes = "Widget_WifiUsage";
				usesUnlimited = false;
				usesProgress = false;
			}
			else if (!planConfig.getIsConfigured ())
			{
				headerTextRes = "Widget_NoPlanSet";
				usesUnlimited = false;
				usesProgress = false;
			}
			else
			{
				usesUnlimited = limit == -1;

				// Expired means the period has started and its end is already past, leaving
				// ms_planremaining negative.
				boolean isExpiredPlan = planHasStarted && ms_planremaining < 0;

				usesProgress = (!usesUnlimited);

				if (isExpiredPlan)
				{
					headerTextRes = "Summary_Plan_Expired_Plan";
					usesUnlimited = false;
				}
				else if (!planHasStarted)
				{
					headerTextRes = "Widget_PlanNotStarted";
					usesUnlimited = false;
				}
				else if (usesUnlimited)
				{
					headerTextRes = "Widget_UnlimitedData";
					usesProgress = false;
				}
				else if (rxUsage > limit)
				{
					headerTextRes = "Alarm_Title_PlanLimitExceeded";
				}
				else if (((float) rxUsage / limit) > 0.8f)
				{
					// For example, 850 of 1000 is 0.85, above 0.8, so the nearing-limit header
					// shows.
					headerTextRes = "Widget_NearingPlanLimit";
				}
				else
				{
					switch (planConfig.getPlanModeType ())
					{
						case Mobile:
						default:
						{
							headerTextRes = "Widget_MobileUsage";
							break;
						}
						case Roaming:
						{
							headerTextRes = "Widget_RoamingUsage";
							break;
						}
					}
				}
			}

			// The bar container becomes INVISIBLE and so keeps its space, while the unlimited icon
			// becomes GONE and takes none.
			views.setViewVisibility (progressContainer, usesProgress ? View.VISIBLE : View.INVISIBLE);
			views.setViewVisibility (unlimitedIconView, usesUnlimited ? View.VISIBLE : View.GONE);
			views.setTextViewText (ResourceUtils.getResourceId (context, "text_header", "id"), ResourceUtils.getString (context, headerTextRes));

			// RENDER ICON INFINITE
			if (usesUnlimited)
			{
				// The unlimited icon gets a 1 dp offset shadow in the drop-shadow colour, so its
				// bitmap is one stroke wider than 50 dp.
				int strokeWidth = (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources ().getDisplayMetrics ());
				sizeDp = 50;
				sizePx = (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, sizeDp, context.getResources ().getDisplayMetrics ());

				Bitmap iconBackgroundUnlimited = renderIcon (context, ResourceUtils.getString (context, "ic_infinite"), sizePx, textColor, strokeWidth, color2);
				views.setImageViewBitmap (unlimitedIconView, iconBackgroundUnlimited);
			}

			// RENDER PROGRESS
			if (usesProgress)
			{
				int normalProgressView = ResourceUtils.getResourceId (context, "progress_bar_normal", "id");
				int limitProgressView = ResourceUtils.getResourceId (context, "progress_bar_overage", "id");
				int daysProgressView = ResourceUtils.getResourceId (context, "progress_bar_days", "id");
				int warnProgressView = ResourceUtils.getResourceId (context, "progress_bar_warn", "id");

				// Over the limit, the overage bar shows the limit as a share of usage: a limit of
				// 1000 with usage of 1250 gives 80.
				if (rxUsage > limit)
				{
					// Usage is over the limit, change the progress
					views.setViewVisibility (normalProgressView, View.GONE);
					views.setViewVisibility (limitProgressView, View.VISIBLE);

					// Limit as a percentage of the usage
					float fPerc = limit / (float) rxUsage;
					int iPerc = Math.round (fPerc * 100);

					views.setProgressBar (limitProgressView, 100, iPerc, false);
				}
				else
				{
					views.setViewVisibility (normalProgressView, View.VISIBLE);
					views.setViewVisibility (limitProgressView, View.GONE);

					// Percentage of data used against maxUsage
					int percentageUsage = Math.round ((rxUsage / (float) limit) * 100);

					// Work out the percentage of the billing period used
					// Billing period start
					Date now = new Date (utctime);
					// The days bar shows time since the period start over the plan period length,
					// e.g. 15 of 30 days gives 50.
					Date pbstart = planConfig.clampToPeriodBoundary (now, PeriodBoundary.StartBoundary);
					long periodLength = series.getBasePlanConfig ().getPlanPeriodDuration ();

					long limitForDaysProgress = utctime - pbstart.getTime ();

					// Percentage of the period elapsed
					int percentageForDaysProgress = percentOf (limitForDaysProgress, periodLength);

					// When usage runs ahead of time, e.g. 60 percent used at 50 percent of the
					// period, only the warn bar shows. Otherwise the days and normal bars show
					// together, e.g. 40 against 50.
					if (percentageUsage > percentageForDaysProgress)
					{
						// Hide plan days progress, and show usage percent instead
						views.setViewVisibility (daysProgressView, View.GONE);
						views.setViewVisibility (warnProgressView, View.VISIBLE);

						views.setViewVisibility (normalProgressView, View.GONE);

						views.setProgressBar (warnProgressView, 100, percentageUsage, false);
					}
					else
					{
						views.setViewVisibility (daysProgressView, View.VISIBLE);
						views.setViewVisibility (warnProgressView, View.GONE);

						views.setViewVisibility (normalProgressView, View.VISIBLE);

						views.setProgressBar (daysProgressView, 100, percentageForDaysProgress, false);
						views.setProgressBar (normalProgressView, 100, percentageUsage, false);
					}
				}
			}

			// Usage text
			CharSequence summaryText = usageSummary (context, rxUsage);
			views.setTextViewText (ResourceUtils.getResourceId (context, "text_usage", "id"), summaryText);

			int progressText = ResourceUtils.getResourceId (context, "text_progress", "id");
			int progressDivider = ResourceUtils.getResourceId (context, "text_progress_divider", "id");

			// The time-left text and its divider appear only for a configured plan; before the
			// start, the text counts to the start instead.
			if (planConfig.getIsConfigured ())
			{
				CharSequence timeText = timeLeftText (context, !planHasStarted, ms_planremaining);
				views.setTextViewText (progressText, timeText);

				views.setViewVisibility (progressText, View.VISIBLE);
				views.setViewVisibility (progressDivider, View.VISIBLE);
			}
			else
			{
				views.setViewVisibility (progressText, View.INVISIBLE);
				views.setViewVisibility (progressDivider, View.INVISIBLE);
			}
			break;
		}
	}


	/**
	 * Rounds value over maxValue to a whole percent, e.g. 1 of 3 gives 33. A zero maximum gives 0
	 * for a zero value and 100 otherwise, avoiding a division by zero. There is no cap, so values
	 * past the maximum exceed 100.
	 */
	public static int percentOf (long value,
								   long maxValue)
	{
		if (maxValue == 0)
		{
			return value == 0 ? 0 : 100;
		}

		return (int) Math.round ((value / (double) maxValue) * 100);
	}


	/**
	 * sizeDp is used directly as pixels, since callers pass converted sizes; it sets both the
	 * bitmap side and the text size.
	 */
	public static Bitmap renderIcon (Context context, String glyph, int sizeDp, int color, int strokeWidth, int strokeColor)
	{
		// Render the glyph with the icon font, optionally with an offset drop shadow
		Bitmap b = Bitmap.createBitmap (sizeDp + strokeWidth, sizeDp + strokeWidth, Bitmap.Config.ARGB_4444);
		// The bitmap is square, sizeDp plus strokeWidth on each side, in ARGB_4444; a null glyph
		// leaves it undrawn.
		Canvas c = new Canvas (b);
		Paint p = new Paint ();

		p.setTypeface (FontLoader.typefaceFor (context, FontWeight.Icomoon));
		p.setFlags (Paint.ANTI_ALIAS_FLAG);
		p.setTextSize (sizeDp);

		if (glyph != null)
		{
			if (strokeWidth > 0)
			{
				p.setColor (strokeColor);

				// The shadow baseline sits strokeWidth right of and lower than the main glyph's,
				// whose baseline is raised by strokeWidth, so both fit the enlarged bitmap.
				c.drawText (glyph, strokeWidth, sizeDp, p);
			}

			p.setColor (color);
			c.drawText (glyph, 0, sizeDp - strokeWidth, p);
		}
		return b;
	}


	public static CharSequence usageSummary (Context context,
											  long rxUsage)
	{
		// Usage is bold
		String summaryText = BinaryUnitType.formatBytes (context, rxUsage);

		// Now plan usage value is bolded
		String tpl = ResourceUtils.getString (context, "Summary_PlanUsedAmount");
		// The template is lowercased before the usage is inserted, so the formatted usage keeps
		// its own case.
		tpl = tpl.toLowerCase ();

		SpannableStringBuilder output = new SpannableStringBuilder (String.format (tpl, summaryText));
		// The bold span covers the first summaryText.length characters, which is the usage figure
		// only when the template puts it first.
		output.setSpan (new StyleSpan (Typeface.BOLD), 0, summaryText.length (), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

		return output;
	}


	/**
	 * Picks days, hours or minutes from the remaining time and formats the count into a resource
	 * string; the boolean selects the till-start wording over the left wording. The result is
	 * lowercased and carries no spans.
	 */
	public static CharSequence timeLeftText (Context context, boolean onlyRecalculateIfMoreThanAnHourLeft, long timeRemainingMs)
	{
		String text;
		long value = -1;

		// A negative time gives the expired text only when the flag is false; with the flag true,
		// it falls through to the minute branch.
		if (!onlyRecalculateIfMoreThanAnHourLeft && timeRemainingMs < 0)
		{
			text = "Summary_Plan_Expired";
			text = ResourceUtils.getString (context, text);
		}
		else if (timeRemainingMs > (24 * 3600000))
		{
			// More than 24 hours counts days plus one, e.g. 30 hours gives 1 day and the value 2.
			int days = (int) (timeRemainingMs / (24 * 3600000));

			value = days + 1;

			if (days == 0)
			{
				text = ResourceUtils.getString (context, onlyRecalculateIfMoreThanAnHourLeft ? "Summary_Plan_OneDayTillPlanStart" : "Summary_Plan_1DayLeft");
			}
			else
			{
				text = ResourceUtils.getString (context, onlyRecalculateIfMoreThanAnHourLeft ? "Summary_Plan_DaysTillPlanStart" : "Summary_Plan_NDaysLeft");
			}
		}
		else if (timeRemainingMs <= (90 * 60000))
		{
			// Up to 90 minutes counts minutes plus one, e.g. 30 minutes gives 31.
			int minutes = (int) (timeRemainingMs / (60000));

			value = minutes + 1;
			if (minutes == 1)
			{
				text = ResourceUtils.getString (context, onlyRecalculateIfMoreThanAnHourLeft ? "Summary_Plan_OneMinuteTillPlanStart" : "Summary_Plan_1MinuteLeft");
			}
			else
			{
				text = ResourceUtils.getString (context, onlyRecalculateIfMoreThanAnHourLeft ? "Summary_Plan_MinutesTillPlanStart" : "Summary_Plan_NMinutesLeft");
			}
		}
		else
		{
			// Between 90 minutes and 24 hours counts hours plus one, e.g. 5 hours gives 6.
			int hours = (int) (timeRemainingMs / (3600000));

			value = hours + 1;

			if (hours == 1)
			{
				text = ResourceUtils.getString (context, onlyRecalculateIfMoreThanAnHourLeft ? "Summary_Plan_OneHourTillPlanStart" : "Summary_Plan_1HourLeft");
			}
			else
			{
				text = ResourceUtils.getString (context, onlyRecalculateIfMoreThanAnHourLeft ? "Summary_Plan_HoursTillPlanStart" : "Summary_Plan_NHoursLeft");
			}
		}

		// The expired text is formatted with the initial value of -1.
		text = String.format (text, value);
		text = text.toLowerCase ();

		SpannableStringBuilder output = new SpannableStringBuilder (text);

		return output;
	}
}

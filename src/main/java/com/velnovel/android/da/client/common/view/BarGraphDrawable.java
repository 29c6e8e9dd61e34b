/*
 * Renders stacked bar charts of usage over time into an off-screen bitmap that is cached and
 * copied onto the target canvas on each draw. A caller fills the public fields (series, time
 * range, bin width, interval step, interval type, reference date) and clears cachedBitmap to force
 * a rebuild. The draw method then turns each enabled series into unit-square paths stacked per
 * interval and scales them onto a plot bitmap. It layers date ticks and labels, grid lines, the
 * plot, value labels and an optional no-usage message in that order. The y scale comes from
 * getAxisMax, which rounds the largest per-interval total up to a multiple of a binary unit, and
 * every drawing helper reconfigures the one shared Paint before using it.
 */
package com.velnovel.android.da.client.common.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.activity.GraphActivity;
import com.velnovel.android.da.client.common.data.BarGraphSeries;
import com.velnovel.android.da.client.common.interfaces.IUsageStat;
import com.velnovel.android.da.client.common.utils.DimensionHelper;
import com.velnovel.android.da.client.common.utils.LocalizedDateFormats;
import com.velnovel.android.da.client.common.utils.RowViewFactory;
import com.velnovel.android.da.common.font.FontLoader;
import com.velnovel.android.da.common.font.FontWeight;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.util.BinaryUnitType;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.PeriodBoundary;

import java.io.IOException;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public final class BarGraphDrawable extends Drawable {
	
	private final static String LOG_TAG = "BarGraphDrawable";
	/**
	 * Multipliers of the binary unit tried in ascending order by getAxisMax; the first product
	 * that reaches the data maximum becomes the axis top, and 1024 is the largest multiplier used.
	 */
	private final static int SCALE_STEPS[] = new int[] { 2, 4, 6, 8, 10, 20, 40, 60, 80, 100, 200, 400, 600, 800, 1024 };
	/**
	 * Fractions of the axis height where grid lines and value labels go: half and full height.
	 */
	private final static float[] GRID_FRACTIONS = new float[] { (float) 0.5, (float) 1 };
	
	private GraphActivity activity;

	private Paint paint;
	/**
	 * Smallest bar value, in usage units, that still yields minPointSize pixels of height; smaller
	 * positive usage is raised to it in buildSeriesPath.
	 */
	private long minValue;
	/**
	 * Tallest stacked total seen while building paths, including the minValue raise; zero means no
	 * bar was drawn, which shows the no-usage message and hides the half and full grid lines and
	 * labels.
	 */
	private long peakUsage;
	private Typeface typeface;
	private boolean showGridLines;
	private boolean showDateLabels;
	private float barPadding;
	private float topPadding;
	private float bottomPadding;
	private float leftPadding;
	private float rightPadding;
	private float minPointSize;
	private float bubbleRadius;
	private float tickHeight;
	private float lineWidth;
	private float yTextPaddingH;
	private float yTextPaddingV;
	private float headerHeight;
	private Bitmap moonBitmap;
	private Bitmap sunBitmap;
	private String noUsageText;
	private LinearLayout noUsageLayout;
	/**
	 * Horizontal extent of the date tick bubbles, written by drawDateLabels and read by
	 * drawGridLines so grid lines span from the first tick to the last.
	 */
	private float minX;
	private float maxX;
	
	/**
	 * Inputs supplied by the caller; startTime, timeRange, binWidth and intervalStep are in epoch
	 * seconds, matching toEpochSeconds.
	 */
	public List<BarGraphSeries> series;
	public long dataMax;
	public long axisMax;
	/**
	 * Finished chart; draw only rebuilds when this is null, so a caller must null it after
	 * changing inputs or bounds.
	 */
	public Bitmap cachedBitmap;
	public double startTime;
	public double timeRange;	
	public IntervalTypeEnum intervalType;
	public Date referenceDate;
	public double binWidth;
	public double intervalStep;
	public Format dateFormat;
	public String middayLabel;
	public String todayLabel;
	
	public BarGraphDrawable(GraphActivity activity) {
		this.activity = activity;
		
		this.showGridLines = true;
		this.showDateLabels = true;
		
		this.barPadding = this.activity.getResources().getDimensionPixelSize(R.dimen.bar_chart_padding);
		this.topPadding = this.activity.getResources().getDimensionPixelSize(R.dimen.bar_chart_default_top_padding);
		this.bottomPadding = this.activity.getResources().getDimensionPixelSize(R.dimen.bar_chart_default_bottom_padding);
		this.leftPadding = this.activity.getResources().getDimensionPixelSize(R.dimen.bar_chart_default_left_padding);
		this.rightPadding = this.activity.getResources().getDimensionPixelSize(R.dimen.bar_chart_default_right_padding);
		this.minPointSize = this.activity.getResources().getDimensionPixelSize(R.dimen.bar_chart_min_data_point_size);
		this.bubbleRadius = this.activity.getResources().getDimensionPixelSize(R.dimen.bar_chart_major_bubble_radius);
		this.tickHeight = this.activity.getResources().getDimensionPixelSize(R.dimen.bar_chart_major_tick_height);
		this.lineWidth = this.activity.getResources().getDimensionPixelSize(R.dimen.bar_chart_separator_line_width);
		this.yTextPaddingH = this.activity.getResources().getDimensionPixelSize(R.dimen.bar_chart_y_axis_text_horizontal_padding);
		this.yTextPaddingV = this.activity.getResources().getDimensionPixelSize(R.dimen.bar_chart_y_axis_text_vertical_padding);
		
		// Reserves room under the plot for two lines of axis text with padding, plus the separator
		// line and the tick.
		this.headerHeight = (2 * (getAxisTextSize() + this.barPadding)) + this.lineWidth + this.tickHeight;
		
		// Starts with an empty series list and zero maxima so getAxisMax computes them on first
		// use.
		this.reset();
	}
	
	@Override
	public final void draw(Canvas canvas) {
		if (this.series != null && this.series.size() > 0) {
			if (this.cachedBitmap == null) {
				
				Rect bounds = this.copyBounds();
				// Bitmap.createBitmap throws on a zero or negative size, so a drawable without
				// bounds draws nothing and leaves the cache empty for a later call.
				if (bounds.width() <= 0 || bounds.height() <= 0) {
					return;
				}
				float width = bounds.width();
				float height = bounds.height();	
				RectF bbox = new RectF();
				Bitmap bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
				Canvas myCanvas = new Canvas(bitmap);
	
				float actualWidth = width - 0;
				actualWidth -= this.leftPadding;
				actualWidth -= this.rightPadding;
				
				float actualHeight = height;
				actualHeight -= this.topPadding; // top header
				actualHeight -= this.bottomPadding; // bottom header
				
				// The per-interval running totals and the peak must be cleared before
				// getCombinedPath, because buildSeriesPath stacks each bar on whatever this map
				// already holds.
				this.usageTotalsForDate = new LinkedHashMap<Double, Long>();
				this.peakUsage = 0;
				// Converts the minimum pixel height to usage units, using the height before the
				// date header is removed; e.g. minPointSize 4, axis max 1000 and height 200 give
				// 20.
				this.minValue = (long)(this.minPointSize * getAxisMax() / actualHeight);
				
				if (this.showDateLabels) {
					actualHeight -= this.headerHeight;
				}
				
				// Non-hourly charts lose another leftPadding of width, and drawDateLabels does the
				// same so bars and ticks share one scale.
				if (this.intervalType != IntervalTypeEnum.Hourly) {
					actualWidth -= this.leftPadding;
				}
				
				// Builds every enabled series path in unit coordinates (x from 0 to 1 across
				// timeRange, y of 1 at the baseline) and unions them to measure the stacked
				// extent.
				Path path = this.getCombinedPath();
				path.computeBounds(bbox, true);
	
				// When the stacked path spans more than one unit, the bars are squeezed towards
				// the baseline at y = 1 by that span.
				if (bbox.height() > 1) {
					Matrix squeeze = new Matrix();
					// Pivoting at y = 1 keeps the baseline fixed; e.g. a height of 1.5 scales by
					// 2/3, so a bar top at -0.5 moves to 1 + (-1.5 × 2/3) = 0, the plot top.
					squeeze.setScale(1, 1 / bbox.height(), 0, 1);
					for (BarGraphSeries s : this.series) {
						if (s.isEnabled()) {
							s.path.transform(squeeze);
						}
					}
				}
	
				if (actualWidth > 0 && actualHeight > 0) {					
					
					Paint paint = getPaint();
					Bitmap seriesBitmap = renderSeries(actualWidth, actualHeight);				
					
					// Date labels are drawn first because they set minX and maxX, which
					// drawGridLines uses for its line ends.
					if (this.timeRange > 0)
					{
						if (this.showDateLabels) {
							drawDateLabels(myCanvas, width, height);
						}
						
						if (this.showGridLines) {
							drawGridLines(myCanvas, height);
						}
					}					
					// The plot bitmap is laid over the grid lines so bars cover them, and the
					// value labels come after so they sit on top of the bars.
					myCanvas.drawBitmap(seriesBitmap, this.leftPadding, this.topPadding, paint);
					
					if (this.timeRange > 0)
					{
						drawGridLabels(myCanvas, height);
						
						if (this.peakUsage == 0)
						{
							// Built once and reused; the view is never attached to a window, so it
							// is measured and laid out by hand before being drawn onto the bitmap.
							if (this.noUsageLayout == null) {								
								int padding = this.activity.getResources().getDimensionPixelSize(R.dimen.padding_1x);							
								
								TextView textView = new TextView(this.activity);
								textView.setVisibility(View.VISIBLE);
								textView.setTypeface(getTypeface());
								if (this.noUsageText == null) {									
									this.noUsageText = this.activity.getResources().getString(R.string.NoUsage);
								}								
								textView.setText(this.noUsageText);							
								textView.setWidth((int) width);							
								textView.setHeight((int)(height - this.topPadding));
								textView.setY(this.topPadding * -1);							
								textView.setGravity(Gravity.CENTER);							
								textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getAxisTextSize());
								textView.setTextColor(this.getAxisLabelColor());							
								textView.setPadding(padding, 0, padding, 0);							
								
								this.noUsageLayout = new LinearLayout(this.activity);							
								this.noUsageLayout.addView(textView);							
								this.noUsageLayout.measure((int) width, (int) height);							
								this.noUsageLayout.layout(0, 0, (int) width, (int) height);
							}
							
							this.noUsageLayout.draw(myCanvas);						
						}
					}
					
					// The plot pixels are already copied into the chart bitmap, so the plot
					// bitmap's memory is released.
					seriesBitmap.recycle();
				}
	
				// Stored even when the plot area had no room, in which case the cached bitmap
				// stays blank until the cache is cleared.
				this.cachedBitmap = bitmap;
			}
			if (this.cachedBitmap != null) {
				canvas.drawBitmap(this.cachedBitmap, 0, 0, this.getPaint());
			}
		}
	}

	@Override
	public final int getOpacity() {
		return 0;
	}

	/**
	 * Both this and setColorFilter do nothing, so alpha and color filters set on this drawable do
	 * not change its output.
	 */
	@Override
	public final void setAlpha(int alpha) {
	}

	@Override
	public final void setColorFilter(ColorFilter cf) {
	}
	
	/**
	 * One lazily created Paint is shared by every drawing step; each step sets the style, size,
	 * color and alignment it needs before drawing.
	 */
	private Paint getPaint() {
		if (this.paint == null) {
			this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		}
		return this.paint;
	}
	
	private int getAxisColor() {
		return this.activity.getThemeAttributeValue(R.attr.graph_axis_color);
	}
	
	private int getAxisLabelColor() {
		return this.activity.getThemeAttributeValue(R.attr.graph_axis_label_color);
	}
	
	/**
	 * Cached after first use, so a change of intervalType needs dateFormat cleared to pick a new
	 * template: hour only for Hourly, month and year for Monthly, month and day otherwise.
	 */
	private Format getDateFormat() {
		if (this.dateFormat == null) {
			String templateStr = "MMMd";
			switch (this.intervalType) {
			case Hourly:
				templateStr = "h";
				break;
			case Monthly:
				templateStr = "MMMyyyy";
				break;
			default:
				break;
			}
			this.dateFormat = LocalizedDateFormats.getFormat(templateStr);
		}
		return this.dateFormat;
	}
	
	/**
	 * Renders the SVG asset at 14 units square, converted to pixels, then fills it with the icon
	 * color using SRC_IN so only its opaque pixels take the color. If the asset fails to load, the
	 * error is logged and null is returned, so the next call tries again and the label is drawn as
	 * text.
	 */
	private Bitmap getMoonBitmap() {
		if (this.moonBitmap == null) {
			try {
				SVG svg = SVG.getFromAsset(this.activity.getAssets(), this.activity.getString(R.string.Svg_GraphMoon));
				svg.setDocumentWidth(DimensionHelper.toPixels(this.activity.getResources(), 14));
				svg.setDocumentHeight(DimensionHelper.toPixels(this.activity.getResources(), 14));				
				this.moonBitmap = Bitmap.createBitmap((int)Math.ceil(svg.getDocumentWidth()), (int)Math.ceil(svg.getDocumentHeight()), Bitmap.Config.ARGB_8888);			
				Canvas canvas = new Canvas(this.moonBitmap);			
				svg.renderToCanvas(canvas, null);
				canvas.drawColor(this.activity.getResources().getColor(R.color.graph_icons), PorterDuff.Mode.SRC_IN);
			} catch (SVGParseException e) {				
				Logger.errorWithException(LOG_TAG, e.getMessage(), e);
			} catch (IOException e) {
				Logger.errorWithException(LOG_TAG, e.getMessage(), e);
			}
		}
		return this.moonBitmap;
	}

	/**
	 * Matches any default-locale language code containing "en"; it decides uppercase date labels
	 * and single-line label splitting.
	 */
	private static boolean isEnglish() {
		return Locale.getDefault().getLanguage().contains("en");
	}
	
	/**
	 * Same steps as getMoonBitmap, for the sun icon shown at the midday hourly label.
	 */
	private Bitmap getSunBitmap() {
		if (this.sunBitmap == null) {
			try {
				SVG svg = SVG.getFromAsset(this.activity.getAssets(), this.activity.getString(R.string.Svg_GraphSun));
				svg.setDocumentWidth(DimensionHelper.toPixels(this.activity.getResources(), 14));
				svg.setDocumentHeight(DimensionHelper.toPixels(this.activity.getResources(), 14));			
				this.sunBitmap = Bitmap.createBitmap((int)Math.ceil(svg.getDocumentWidth()), (int)Math.ceil(svg.getDocumentHeight()), Bitmap.Config.ARGB_8888);			
				Canvas canvas = new Canvas(this.sunBitmap);			
				svg.renderToCanvas(canvas, null);
				canvas.drawColor(this.activity.getResources().getColor(R.color.graph_icons), PorterDuff.Mode.SRC_IN);
			} catch (SVGParseException e) {
				Logger.errorWithException(LOG_TAG, e.getMessage(), e);
			} catch (IOException e) {
				Logger.errorWithException(LOG_TAG, e.getMessage(), e);
			}
		}
		return this.sunBitmap;
	}
	
	/**
	 * Computed once and cached until reset. When dataMax is unset, usage is summed per interval
	 * start across all enabled series, so stacked totals rather than single bars set the top. The
	 * top is the first of U, 2U, 4U, ... 1024U that is at least dataMax; e.g. for dataMax 5U the
	 * loop goes U, 2U, 4U, 6U and stops at 6U.
	 */
	private long getAxisMax() {
		if (this.axisMax == 0) {			
			if (dataMax == 0) {
				LinkedHashMap<Double, Long> usageTotals = new LinkedHashMap<Double, Long>();
				for (BarGraphSeries s : this.series) {
					if (s.isEnabled()) {
						for (IUsageStat u : s.getUsageStats(UsageFilterEnum.NonZeroRatedOnly)) {
							double timestamp = toEpochSeconds(u.getDate());
							long previous = 0;
							if (usageTotals.containsKey(timestamp)) {
								previous = usageTotals.get(timestamp);
							}
							long current = previous + u.getTotalUsage();
							this.dataMax = Math.max(dataMax, current);
							usageTotals.put(timestamp, current);
						}
					}
				}
			}			
			long axisMax = dataMax;
			long binaryUnit = BinaryUnitType.unitFor(axisMax).bytes;
			this.axisMax = binaryUnit;
			for (int i = 0; i < SCALE_STEPS.length; ++i) {
				// The check runs before each step, so the last multiplier is assigned without
				// being compared.
				if (this.axisMax >= axisMax) {
					break;
				}
				this.axisMax = binaryUnit * SCALE_STEPS[i];
			}
		}
		return this.axisMax;
	}

	private int getAxisTextSize() {
		return (int) this.activity.getResources().getDimensionPixelSize(R.dimen.bar_chart_axis_text_size);
	}
	
	/**
	 * Falls back to the platform sans-serif-thin when the loader returns no typeface.
	 */
	private Typeface getTypeface() {
		if (this.typeface == null) {
			this.typeface = FontLoader.typefaceFor(this.activity, FontWeight.Regular);
			if (this.typeface == null) {
				this.typeface = Typeface.create("sans-serif-thin", Typeface.NORMAL);
			}
		}
		return this.typeface;
	}

	public final void reset() {		
		this.series = new ArrayList<BarGraphSeries>();
		this.dataMax = 0;
		this.axisMax = 0;
	}

	private HashMap<Double, Long> usageTotalsForDate;		

	/**
	 * Must run after usageTotalsForDate is reset; series are stacked in list order, so earlier
	 * enabled series sit lower in each bar.
	 */
	private Path getCombinedPath() {
		Path combinedPath = new Path();
		for (BarGraphSeries s : this.series) {
			if (s.isEnabled()) {
				this.buildSeriesPath(s);
				combinedPath.addPath(s.path);
			}
		}
		return combinedPath;
	}
	
	private void buildSeriesPath(BarGraphSeries series) {
		
		series.path = new Path();
		
		// Each stat with positive usage becomes a closed rectangle in unit coordinates, stacked on
		// the running total for its interval start.
		for (IUsageStat u : series.getUsageStats(UsageFilterEnum.NonZeroRatedOnly)) {
			
			if (u.getTotalUsage() > 0) {
				
				Path path = new Path();
				double timestamp = toEpochSeconds(u.getDate());				
				// Tiny usage is raised to minValue so the bar stays visible, and the raised value
				// also feeds the stack and peakUsage.
				long value = Math.max(u.getTotalUsage(), this.minValue);
				long offset = 0;
				
				if (usageTotalsForDate.containsKey(timestamp)) {
					offset = usageTotalsForDate.get(timestamp);
				}
				
				// The bar covers the middle 80% of its bin: it starts a tenth of binWidth past the
				// interval start and is 0.8 binWidth wide; e.g. a bin of 3600 gives 360 to 3240
				// seconds past the start.
				double xLeft = timestamp + binWidth * 0.1f;
				addPoint(path, xLeft, offset, false);
				addPoint(path, xLeft, offset + value, true);
				
				double xRight = xLeft + binWidth * 0.8f;
				addPoint(path, xRight, offset + value, true);
				addPoint(path, xRight, offset, true);
				
				offset += value;
				usageTotalsForDate.put(timestamp, offset);					
				this.peakUsage = Math.max(peakUsage, offset);

				path.close();
				series.path.addPath(path);
			}
		}
	}

	private void addPoint(Path path, double x, long y, boolean lineTo) {		
		// Maps seconds to 0..1 across timeRange and usage to 1..0 down from the axis top, since
		// canvas y grows downward; e.g. axis max 1000 and y 250 give 0.75.
		double x2 = (x - this.startTime)/this.timeRange;
		double y2 = 1 - (double)y/this.getAxisMax();
		if (!lineTo) {
			path.moveTo((float) x2, (float) y2);
		} else {
			path.lineTo((float) x2, (float) y2);
		}
	}
	
	private double toEpochSeconds(Date date) {		
		// Snaps a date to the start of its interval for intervalType relative to referenceDate, in
		// whole seconds, so stats and ticks in the same interval share one key.
		return IntervalDates.getIntervalStart(date, this.intervalType, 1, this.referenceDate, PeriodBoundary.StartBoundary).getTime() / 1000;
	}

	private Bitmap renderSeries(float actualWidth, float actualHeight) {		
		Bitmap bitmap = Bitmap.createBitmap((int) actualWidth, (int) actualHeight, Bitmap.Config.ARGB_8888);
		Canvas myCanvas = new Canvas(bitmap);		
		Paint paint = this.getPaint();		
		// Scaling by the plot size turns the unit-square paths into pixels without transforming
		// the paths themselves.
		myCanvas.scale(actualWidth, actualHeight);
		paint.setStyle(Paint.Style.FILL);
		for (BarGraphSeries s : this.series) {
			if (s.isEnabled()) {
				
				// Plan modes other than Wifi, Mobile and Roaming keep color 0.
				int color = 0;
				PlanModeTypeEnum planMode = s.getPlanModeType();				
				switch (planMode) {				
				case Wifi:
					color = RowViewFactory.resolveThemeAttribute(this.activity, R.attr.wifi);
					break;
				case Mobile:
					color = RowViewFactory.resolveThemeAttribute(this.activity, R.attr.mobile);
					break;
				case Roaming:
					color = RowViewFactory.resolveThemeAttribute(this.activity, R.attr.roaming);
					break;
				default:
					break;
				}
				paint.setColor(color);
				
				Path path = s.path;
				
				if (path != null) {
					myCanvas.drawPath(path, paint);
				}
			}
		}
		
		return bitmap;
	}

	/**
	 * Recomputes the plot height the same way draw does, so the lines match the bars. The half and
	 * full lines appear only when some usage was drawn; the baseline at the plot bottom is always
	 * drawn.
	 */
	private void drawGridLines(Canvas canvas, float canvasHeight) {
		
		float actualHeight = canvasHeight;
		actualHeight -= this.topPadding; // top header
		actualHeight -= this.bottomPadding; // bottom header
		
		if (this.showDateLabels) {
			actualHeight -= this.headerHeight;
		}
		
		Paint paint = this.getPaint();		
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);		
		paint.setTypeface(this.getTypeface());
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(this.getAxisTextSize());
		paint.setColor(this.getAxisColor());		
		
		float x = 0;
		
		if (this.peakUsage != 0) {
			for (int i = 0; i < GRID_FRACTIONS.length; ++i) {
				// A fraction f sits (1 − f) of the plot height below the top padding, so 1 is the
				// plot top and 0.5 its middle.
				float y = this.topPadding + x + (float)((1 - GRID_FRACTIONS[i]) * actualHeight);
				canvas.drawLine(this.minX, y, this.maxX, y, paint);
			}
		}
		
		float y = this.topPadding + x + actualHeight;
		canvas.drawLine(this.minX, y, this.maxX, y, paint);		
	}
	
	/**
	 * Labels the half and full grid lines with the byte amount they stand for, only when usage was
	 * drawn, recomputing the plot height as draw does.
	 */
	private void drawGridLabels(Canvas canvas, float canvasHeight) {

		float x = 0;
		float actualHeight = canvasHeight;
		actualHeight -= this.topPadding; // top header
		actualHeight -= this.bottomPadding; // bottom header
		
		if (this.showDateLabels) {
			actualHeight -= this.headerHeight;
		}
		
		Paint paint = this.getPaint();		
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);		
		paint.setTypeface(this.getTypeface());
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(this.getAxisTextSize());		
		
		if (this.peakUsage != 0) {
			for (int i = 0; i < GRID_FRACTIONS.length; ++i) {				
				String label = BinaryUnitType.formatBytes(this.activity, (long)(GRID_FRACTIONS[i] * getAxisMax()));				
				float y = this.topPadding + x + (float)((1 - GRID_FRACTIONS[i]) * actualHeight);
				
				// A partly transparent rectangle in the activity background color sits behind each
				// label so bars underneath do not obscure the text.
				paint.setColor(this.activity.getThemeAttributeValue(R.attr.activity_background));
				paint.setAlpha(191);				
				float labelW = paint.measureText(label);
				float labelX = this.yTextPaddingH;
				float labelY = y - this.lineWidth - this.yTextPaddingV - this.getAxisTextSize();
				float labelH = labelY + this.getAxisTextSize();			
				labelH += this.lineWidth;				
				canvas.drawRect(labelX, labelY, labelX+labelW, labelH, paint);				
				
				paint.setColor(this.getAxisLabelColor());				
				// The text baseline sits just above its grid line, raised by the vertical padding
				// and the line width.
				canvas.drawText(label, 0, label.length(), this.yTextPaddingH, y - this.lineWidth - this.yTextPaddingV - this.lineWidth, paint);
			}
		}
	}

	/**
	 * Holds one line of date text with its anchor and alignment, so drawing can wait until the
	 * shared text size is known.
	 */
	private final class TextLabel {		
		String text;
		PointF position;
		Paint.Align align;
		public TextLabel(String text, PointF position, Paint.Align align) {
			super();
			this.text = text;
			this.position = position;
			this.align = align;
		}
	}

	@SuppressLint("DefaultLocale")
	private void drawDateLabels(Canvas canvas, float canvasWidth, float canvasHeight) {
		
		RectF bbox = new RectF();		
		List<TextLabel> textLabels = new ArrayList<TextLabel>();
		float pxy = Float.MAX_VALUE;
		float actualWidth = canvasWidth;
		actualWidth -= this.leftPadding;
		actualWidth -= this.rightPadding;
		
		this.minX = Float.MAX_VALUE;
		this.maxX = Float.MIN_VALUE;
		
		Paint paint = this.getPaint();
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);		
		paint.setTypeface(getTypeface());
		paint.setTextSize(this.getAxisTextSize());

		if (this.intervalType != IntervalTypeEnum.Hourly) {
			actualWidth -= leftPadding;
		}
		
		double tx0 = this.startTime;
		Path ticks = new Path();
		// y1 is the top of the label header and y2 is the plot baseline, where the bubbles sit.
		float y1 = canvasHeight - this.headerHeight;
		y1 += lineWidth;
		float y2 = canvasHeight;
		y2 -= this.bottomPadding;
		
		if (this.showDateLabels) {			
			y2 -= this.headerHeight;			
		}
		
		// Number of label slots across the range; e.g. a day with a 3-hour step gives ceil(86400 /
		// 10800) + 1 = 9 slots, and each label gets its slot width minus padding on both sides.
		int nLabels = (int) (Math.ceil(this.timeRange / this.intervalStep) + 1);
		float labelWidth = actualWidth / nLabels;
		labelWidth -= 2 * this.barPadding;		
		bbox.top = y1 + tickHeight + barPadding;
		bbox.bottom = bbox.top + (headerHeight - 2 * barPadding - lineWidth - tickHeight);
		
		// the next step starts from the snapped interval start
		double x;
		for (double tx = tx0; tx <= tx0 + this.timeRange; tx = x + this.intervalStep) {
			// Each pass snaps the middle of the current bin, binWidth/2 past tx and converted to
			// milliseconds for Date, to its interval start x.
			double tp = (tx + binWidth / 2) * 1000; // milliseconds
			x = toEpochSeconds(new Date((long) tp));
			
			// Ticks before the range start are skipped; hourly charts also keep a tick past the
			// end of the range.
			if (x >= tx0 && (x <= (tx0 + timeRange) || intervalType == IntervalTypeEnum.Hourly)) {				
				
				String label = getDateFormat().format(new Date((long) (x * 1000)));
				
				if (this.intervalType == IntervalTypeEnum.Hourly) {
					label = label.toLowerCase();
				}
				
				// For hourly charts, the label text for the start of today and for 12 hours later
				// is cached once and compared with each label to swap in the moon and sun icons.
				if (this.todayLabel == null) {
					if (this.intervalType == IntervalTypeEnum.Hourly) {		
						Date today = IntervalDates.getIntervalStart(new Date(), IntervalTypeEnum.Daily, 1, null, PeriodBoundary.StartBoundary);
						this.todayLabel = getDateFormat().format(today).toLowerCase();
					} else {
						this.todayLabel = "";
					}
				}
				
				Bitmap bitmap = null;
				if (label.compareTo(this.todayLabel) == 0) {
					bitmap = getMoonBitmap();
				} else {
					if (this.middayLabel == null) {
						if (this.intervalType == IntervalTypeEnum.Hourly) {					
							Date today = IntervalDates.getIntervalStart(new Date(), IntervalTypeEnum.Daily, 1, null, PeriodBoundary.StartBoundary);
							Date midday = new Date(today.getTime() + (3600 * 1000 * 12));
							this.middayLabel = getDateFormat().format(midday).toLowerCase();
						} else {
							this.middayLabel = "";
						}
					}
					
					if (label.compareTo(this.middayLabel) == 0) {
						bitmap = getSunBitmap();
					}
				}
				
				float labelW = 0;
				List<String> labelParts = null;
				if (bitmap != null) {
					labelW = bitmap.getWidth();
				} else {					
					labelParts = splitLabelLines(label);
					for (String s : labelParts) {
						labelW = Math.max(labelW, paint.measureText(s));
					}
				}					
				
				// Tick position in pixels uses the same width as the bars, offset by the left
				// padding.
				float bubbleX = (float)(this.leftPadding + ((x - tx0)*actualWidth)/this.timeRange);
				this.minX = Math.min(bubbleX, this.minX);
				this.maxX = Math.max(bubbleX, this.maxX);
				float bubbleY = y2;				
				
				Path circle = new Path();				
				circle.addCircle(bubbleX, bubbleY, bubbleRadius, Path.Direction.CW);
				ticks.addPath(circle);
				
				Paint.Align align;
				
				// Icons are centered on the tick, hourly text is centered over its slot width, and
				// other text starts at the tick and runs right.
				if (bitmap != null) {
					align = Paint.Align.CENTER;
					bbox.left = (float)(bubbleX - (labelW / 2.0f));									
				} else {
					if (this.intervalType == IntervalTypeEnum.Hourly) {
						align = Paint.Align.CENTER;
						bbox.left = (float)(bubbleX - (labelWidth / 2.0f));
					} else {
						align = Paint.Align.LEFT;
						bbox.left = bubbleX;	
					}								
				}				
				
				paint.setTextAlign(align);
				
				if (bitmap != null) {
					
					float dx = bbox.left;
					float delta = - (bitmap.getHeight() / 2);
					// Since ascent is negative, top plus text size plus half the ascent falls
					// about mid-way through the first text line, and delta lifts the icon by half
					// its height so its center sits there.
					float dy = bbox.top + this.getAxisTextSize() + (paint.ascent() / 2) + delta;
					canvas.drawBitmap(bitmap, dx, dy, paint);
					
				} else if (labelParts != null) {
					
					float x1 = bbox.left;
					float y3 = bbox.top;
					// The fitted size is counted before the visibility check, so a label that is
					// then hidden can still shrink the shared size.
					float newPxy = BarGraphDrawable.this.fitTextSize(labelParts, labelWidth);
					pxy = Math.min(pxy, newPxy);
					
					if (x1 < this.leftPadding || x1 + labelWidth > canvasWidth - this.rightPadding) {
						continue; // hide if outside the horizontal padding
					}
					
					if (align == Paint.Align.CENTER) {
						x1 += (labelWidth / 2.0f); // start from middle
					}
					
					// Non-English labels may have two lines; each line's baseline moves down by
					// one axis text size.
					for (String l : labelParts) {
						y3 += (float) this.getAxisTextSize();			
						textLabels.add(new TextLabel(l, new PointF(x1, y3), align));
					}
				}
			}
		}
		
		paint.setColor(this.getAxisLabelColor());
		// Every collected text label is drawn at the smallest fitted size found in the loop.
		paint.setTextSize(pxy);
		paint.setStrokeWidth(0);
		
		for (TextLabel textLabel : textLabels) {			
			paint.setTextAlign(textLabel.align);		
			BarGraphDrawable.isEnglish();
		
			String text = textLabel.text;
			// English labels are drawn in uppercase.
			if (BarGraphDrawable.isEnglish()) {
				text = text.toUpperCase();
			}		
			
			canvas.drawText(text, 0, textLabel.text.length(), textLabel.position.x, textLabel.position.y, paint);
		}
		
		paint.setColor(this.getAxisColor());
		// Tick bubbles are drawn last, in the axis color.
		canvas.drawPath(ticks, paint);		
	}
	
	/**
	 * English labels stay on one line. Otherwise, with two or more spaces the label breaks at the
	 * space nearest its middle, keeping the earlier space on a tie; e.g. "a bb ccc dd" (center 5,
	 * spaces at 1, 4 and 8) breaks at 4 into "a bb" and "ccc dd". With fewer spaces it splits at
	 * the first whitespace into at most two parts.
	 */
	private static List<String> splitLabelLines(String label) {
		
		List<String> labelParts = null;		
		List<Integer> spaces = new ArrayList<Integer>();
		
		if (BarGraphDrawable.isEnglish()) {			
			labelParts = Arrays.asList(label);
		} else {				
			for (int i = 0; i < label.length(); ++i) {
				if (label.charAt(i) == ' ') {
					spaces.add(i);
				}
			}

			if (spaces.size() > 1) {					
				int center = label.length() / 2;
				int index = 0;
				int distance = Integer.MAX_VALUE;
				for (Integer i : spaces) {
					int d;
					if (i < center) {
						d = center - i;
					} else {
						d = i - center;
					}
					if (d < distance) {
						distance = d;
						index = i;
					}
				}
				labelParts = Arrays.asList(
						label.substring(0, index),
						label.substring(index + 1, label.length()));
			} else {
				labelParts = Arrays.asList(label.split("\\s", 2));
			}
		}
		
		return labelParts;
	}
	
	/**
	 * Starts at the axis text size and lowers it by one pixel until the part with the most
	 * characters fits labelWidth or the size reaches 0; e.g. if that part measures too wide at 12,
	 * then 11 is tried, then 10, and so on. The shared paint keeps the returned size.
	 */
	private float fitTextSize(List<String> labelParts, float labelWidth) {
		
		float textSize = this.getAxisTextSize();
		Paint paint = this.getPaint();			

		paint.setTextSize(textSize);		
		int length = 0;		
		String maxString = "";		
		for (String label : labelParts) {
			if (label.length() > length) {
				length = label.length();
				maxString = label;
			}
		}		
		
		if (maxString != null) {
			float textWidth = 0;
			do {
				textWidth = paint.measureText(maxString); // TODO measure each and get max
				if (textWidth > labelWidth) {
					textSize = textSize - 1.0f;
					paint.setTextSize(textSize);
				}
			} while (textWidth > labelWidth && textSize > 0);			
		}
		
		return textSize;
	}
}

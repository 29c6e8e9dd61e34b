/*
 * Shows app usage as a ring-shaped pie chart drawn by a PieChart drawable, with a paged legend
 * below it, and keeps the rotation of the ring and the legend page in step. showUsage buckets the
 * usage rows into at most six legend records, fills the total-usage text as bytes or as
 * hours/minutes/seconds, feeds the chart and rotates to segment 0. Dragging the ring rotates it
 * and scrolls the pager to the slice under the top of the chart; releasing snaps to the middle of
 * the current slice. Page changes rotate the chart through onPageSelected, but not while a drag is
 * running. All rotation goes through rotateBy, which either animates the view with an
 * ObjectAnimator or, before Honeycomb, changes the drawable's start angle.
 */
package com.velnovel.android.da.client.common.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.adapter.PieLegendPagerAdapter;
import com.velnovel.android.da.client.common.data.UsageRecord;
import com.velnovel.android.da.client.common.interfaces.IUsageStat;
import com.velnovel.android.da.client.common.interfaces.UsageCategoryCallbacks;
import com.velnovel.android.da.client.common.view.InfiniteViewPager;
import com.velnovel.android.da.client.common.view.PieChart;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.util.BinaryUnitType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * The only calls newer than the minimum API are behind the PRE_HONEYCOMB run-time check, so the
 * lint warning is suppressed for the class.
 */
@SuppressLint("NewApi")
public final class PieChartFragment extends BaseFragment implements Animator.AnimatorListener, ViewPager.OnPageChangeListener
{
    /**
     * Property animation and View rotation arrived in Honeycomb, so older devices rotate the
     * drawable itself instead of the ImageView.
     */
    static final boolean PRE_HONEYCOMB = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;

    /**
     * Supplies and receives the current usage category; it is dereferenced without a null check,
     * so it must be set before showUsage runs or the toggle is tapped.
     */
    public UsageCategoryCallbacks callbacks;
    
    public FrameLayout rootFrame;
    /**
     * Legend records keyed by bucket index 0..5; insertion order is kept, so values() lists them
     * in page order.
     */
    private Map<Integer, UsageRecord> segmentRecords; 
    ImageView pieImage;
    public PieChart pieChart;
    public InfiniteViewPager viewPager;
    public PieLegendPagerAdapter pagerAdapter;
    
    public List<Integer> segmentColors;
    public List<Integer> disabledColors;
    public View rootView;
	public LayoutInflater inflater;
	
	private ViewGroup toggleButton;
	public ViewGroup usageTimeContainer;
    public TextView hoursText;
    public TextView minutesText;
    public TextView secondsText;
    public TextView hoursUnitText;
    public TextView minutesUnitText;
    public TextView secondsUnitText;
    public ViewGroup usageDataContainer;
    public TextView usageText;
    public TextView usageUnitText;
    public TextView dataLabel;
	public TextView timeLabel;
	
	/**
	 * Accumulated rotation in degrees; it can leave 0..360 while animating and is folded back by
	 * normalizeAngle when an animation ends.
	 */
	public double rotation;
	private ObjectAnimator rotationAnimator;
	/**
	 * Finger angle at drag start, measured clockwise from straight up, in degrees.
	 */
	double dragStartAngle = 0;
	/**
	 * Shared by the touch handler, the toggle, onPageSelected and rotateBy; while true, taps on
	 * the toggle and page-driven rotations are ignored.
	 */
	boolean dragging = false;
	private LinearLayout viewPagerContainer;

	/**
	 * Folds any angle into 0..360: -30 gives 330 and 725 gives 5, because Java's % keeps the sign
	 * of the dividend.
	 */
	private static double normalizeAngle(double angle)
	{
	    angle %= 360d;
        if (angle < 0) { angle += 360; }
        return angle;
	}

	/**
	 * Per-event geometry of the touch handler; with all insets zero the center is just the
	 * midpoint of the view.
	 */
	static final class PieGeometry
	{
		public float centerX;
		public float centerY;
		public float width;
		public float height;
		public float sideInset;
		public float topInset;
		public float bottomInset;
		public float radius;

		private PieGeometry()
		{
		}
	}
	
	/**
	 * Multiplies only the HSV value channel, so 0.5 keeps hue and saturation and halves
	 * brightness.
	 */
	private static int scaleBrightness(int color, float percent)
	{
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] *= percent;
		return Color.HSVToColor(hsv);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final Resources resources = getResources();

		// Segment Colors
        segmentColors = new ArrayList<Integer>();
        // Six colors in all: the theme base and five darker steps; the size of this list also
        // fixes the number of legend buckets in populateSegments.
        int baseColor = getThemeAttributeValue(R.attr.pie_chart_background_color);
        segmentColors.add(baseColor);
        segmentColors.add(scaleBrightness(baseColor, 0.9f));
        segmentColors.add(scaleBrightness(baseColor, 0.8f));
        segmentColors.add(scaleBrightness(baseColor, 0.7f));
        segmentColors.add(scaleBrightness(baseColor, 0.6f));
        segmentColors.add(scaleBrightness(baseColor, 0.5f));
        
        // Disabled colors
        disabledColors = new ArrayList<Integer>();
        // A single gray color, used when there is no usage and the chart is a full ring.
        disabledColors.add(getThemeAttributeValue(R.attr.color_disabled));
        
        // Load main layout
	    this.inflater = inflater;
		rootView = inflater.inflate(R.layout.pie, container, false);
		
		// Find views
		viewPager = (InfiniteViewPager) rootView.findViewById(R.id.view_pager);
		viewPagerContainer = (LinearLayout) rootView.findViewById(R.id.viewpager_container);
		rootFrame = (FrameLayout) rootView.findViewById(R.id.frame_layout_root);
        pieImage = (ImageView) rootView.findViewById(R.id.pie);
        toggleButton = (ViewGroup) rootView.findViewById(R.id.toggle_button);

        dataLabel = (TextView) rootView.findViewById(R.id.data_label);
		timeLabel = (TextView) rootView.findViewById(R.id.time_label);

		usageTimeContainer = (ViewGroup) rootView.findViewById(R.id.usageTime);
		hoursText = (TextView) rootView.findViewById(R.id.hours);
		hoursUnitText = (TextView) rootView.findViewById(R.id.hoursUnit);
		minutesText = (TextView) rootView.findViewById(R.id.minutes);
		minutesUnitText = (TextView) rootView.findViewById(R.id.minutesUnit);
		secondsText = (TextView) rootView.findViewById(R.id.seconds);
		secondsUnitText = (TextView) rootView.findViewById(R.id.secondsUnit);

		usageDataContainer = (ViewGroup) rootView.findViewById(R.id.usageData);
		usageText = (TextView) rootView.findViewById(R.id.usage);
		usageUnitText = (TextView) rootView.findViewById(R.id.usageUnit);
		
		// Initialize chart properties
        pieChart = new PieChart();
        // The drawable reads these paddings and the stroke width when it lays out its arc, which
        // the touch hit test later relies on.
        pieChart.horizontalPadding = resources.getDimensionPixelSize(R.dimen.pie_chart_default_horizontal_padding);
        pieChart.verticalPadding = resources.getDimensionPixelSize(R.dimen.pie_chart_default_vertical_padding);
        pieChart.setStrokeWidth((float) resources.getDimensionPixelSize(R.dimen.app_pie_chart_stroke_width));
        pieChart.ringColor = getThemeAttributeValue(R.attr.activity_background);
        
        // Attach to view
        pieImage.setImageDrawable(pieChart);
        
        // Keeps up to five pages on each side alive, so all six possible legend pages stay
        // created.
        viewPager.setOffscreenPageLimit(5);

        // Setup toggle button event listeners
        toggleButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	// A tap that ends a drag is not treated as a category switch.
            	if (!dragging) {
	            	UsageCategoryEnum uce = callbacks.getUsageCategory();
	                cancelAnimation();
                    // Any category but Data switches to Data; Data switches to FaceTime.
                    if (uce != UsageCategoryEnum.Data) {
                        callbacks.setUsageCategory(UsageCategoryEnum.Data);
                    }
                    else {
                        callbacks.setUsageCategory(UsageCategoryEnum.FaceTime);
                    }
            	}
            }
        });

        // Link pager and chart scrolling
        viewPager.setOnPageChangeListener(this);

        // Calculate the pie area and setup direct rotation input
        pieImage.setOnTouchListener(new View.OnTouchListener()
        {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				int action = motionEvent.getAction();
				float x = motionEvent.getX();
				float y = motionEvent.getY();
				
				// Calculate pie geometry variables
				Rect viewRect = new Rect();
				pieImage.getDrawingRect(viewRect);
				float viewWidth = viewRect.width();
				float viewHeight = viewRect.height();
				PieGeometry geometry = new PieGeometry();
				geometry.width = viewWidth;
				geometry.height = viewHeight;
				geometry.sideInset = 0;
				geometry.topInset = 0;
				geometry.bottomInset = 0;
				// Half the smaller side; the radius is computed here but only the center is read
				// below.
				geometry.radius = Math.min(geometry.width - geometry.sideInset, 
						geometry.height - geometry.topInset - geometry.bottomInset - geometry.sideInset)/2;
				geometry.centerX = geometry.width*0.5f;
				geometry.centerY = geometry.height*0.5f;
				
				switch (action)
				{
				case MotionEvent.ACTION_DOWN:
					// Get the pie chart drawing area
				    RectF bounds = pieChart.getArcBounds(pieChart.copyBounds().width(), pieChart.copyBounds().height());
				    float centerX = bounds.centerX();
				    float centerY = bounds.centerY();
				    // The arc is drawn along the middle of the stroke, so half a stroke is added
				    // to get the outer edge. Example: arc width 200 and stroke 20 give outer 110
				    // and inner 90.
				    float outerRadius = bounds.width()*0.5f + pieChart.strokeWidth * 0.5f;
				    float innerRadius = outerRadius - pieChart.strokeWidth;
					
				    // Compare squared distances so no square root is needed
				    outerRadius *= outerRadius;
					innerRadius *= innerRadius;
					
					boolean touchedTheChart = false;
					// Determine if touch point is within the chart
				    if (outerRadius != 0) {
				      float distance = ((x - centerX)*(x - centerX)+(y - centerY)*(y - centerY));
						// Only the ring counts, not the hole: with squared limits 12100 and 8100,
						// a touch 100 px from the center (10000) starts a drag.
						if ((distance <= outerRadius) && (distance > innerRadius)) {
							touchedTheChart = true;
					    }
				    }

					// If the touch is on the chart stop the animation and calculate the distance from the center of the pie
				    if (touchedTheChart) {
				    	
				    	cancelAnimation();
						dragging = true;
				    	// atan2(dx, up) gives 0 straight up and 90 to the right, so angles grow
				    	// clockwise like the pie's rotation.
				    	dragStartAngle = Math.toDegrees(Math.atan2(motionEvent.getX() - geometry.centerX, 
				    			geometry.centerY - motionEvent.getY()));
				    }
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// On drag finish animate to the center of the slice
					if (dragging) {
						dragging = false;
						
						// How much rotation is left to align to the 'zero' of the pie chart
						double remaining = normalizeAngle(90 - rotation);
						
						// Find the begin angle of this slice by going through all the values and continuously adding arc degrees
						int currentSegment = 0; 
						// Sums the sweeps of earlier slices and half of this one to find its
						// middle. With sweeps 120 and 240 and rotation 30, slice 0 gives 60, so it
						// rotates by 0; slice 1 gives 240, so it rotates by -180. If the pager
						// index passes the last segment, the full sweep is used.
						int slice = viewPager.getCurrentItem();
						double currentAngle = 0;
						for (PieChart.Segment segment : pieChart.getSegments()) {
							if (slice == currentSegment) {
								currentAngle += pieChart.getSweepAngle(segment)/2;
								break;
							} else {
								currentAngle += pieChart.getSweepAngle(segment);
								currentSegment++;
							}
						}

						// Subtract the remaining rotation to the goal to determine the needed additional animation rotation
						// to align the pie with this slice - to 'rotate to' the next slice value
						rotateTo(remaining - currentAngle);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (dragging) {
						// How much rotation did the user produce to move from here to there?
						double angle = Math.toDegrees(Math.atan2(motionEvent.getX() - geometry.centerX, 
								geometry.centerY - motionEvent.getY()));
						// Before Honeycomb the measurement is from the last move event. Later, the
						// ImageView itself turns and the touch coordinates it receives turn with
						// it, so the drag start stays the reference.
						double delta_theta = normalizeAngle(angle - dragStartAngle);
						
						// Before Honeycomb the next move is measured from this angle
						if (PRE_HONEYCOMB) dragStartAngle = angle;
						
						// Rotate the pie to show the correct viewing position based off user input
						rotateBy(delta_theta, 0);
						
						// In order to move the view pager, we need to look at which slice of the pie is the closest to the new rotation angle
						// Determine this value and set the view pager to the corresponding slice
                        double remaining = normalizeAngle(90 - rotation);
                        double currentAngle = 0;
                        // Finds the first slice whose cumulative sweep reaches the remaining
                        // angle: sweeps 120 and 240 with remaining 150 pick slice 1. With no
                        // segments it stays -1.
                        int currentSegment = -1;
                        for (PieChart.Segment segment : pieChart.getSegments()) {
                        	currentAngle += pieChart.getSweepAngle(segment);
                            currentSegment++;
                            
                            if (remaining <= currentAngle)
                            {
                                break;
                            }
                        }
                        
                        final InfiniteViewPager pager = viewPager;
                        final int nextPage = currentSegment;
                        if (nextPage != pager.getCurrentItem()) {	
                        	// Step one page at a time and repost while more than one page remains
                        	pager.post(new Runnable()
	                        {
	                            @Override
	                            public void run()
	                            {
	                                int current = pager.getCurrentItem();
	                                // Moves one page per post so the pager scrolls instead of
	                                // jumping. From page 0 to 3 it steps to 1, 2 and 3, reposting
	                                // while the gap before the step is more than one.
	                                if (nextPage > current) pager.scrollToNextPage();
	                                else if (nextPage < current) pager.scrollToPreviousPage();
	                                
	                                if (Math.abs(nextPage - current) > 1)
	                                {
	                                    // set new delay
	                                    pager.post(this);
	                                }
	                            }
	                        });
                        }
					}
					break;
				default:
					break;
				}
				// Consuming every event, including a DOWN off the ring, keeps MOVE and UP events
				// coming to this listener.
				return true;
			}
        });
        
        // Allow all touch events within the view pager to get pass through
        viewPagerContainer.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hands touches on the container around the pager to the pager, so swipes beside
				// the visible page still change pages.
				return viewPager.dispatchTouchEvent(event);
			}
		});
        
        // Stays hidden until showUsage has filled in data.
        rootView.setVisibility(View.INVISIBLE);
        
		return rootView;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// The infinite view pager maps getCurrentItem to the real index;
		// while the user is dragging the pie, page changes do not rotate it
		int current = viewPager.getCurrentItem();
        // segmentRecords is set by showUsage; pages without a record, such as an index past the
        // buckets, leave the rotation alone.
        UsageRecord item = segmentRecords.get(current);
        if (item != null) {
	        // Asks the chart for the rotation that centers this bucket's segment, and applies it
	        // only when the finger is not turning the pie.
	        double newRotation = pieChart.rotateToSegment(item.index);
	        if (!dragging) {
	        	rotateTo(newRotation);
	        }
        }
	}

	public void showUsage(List<IUsageStat> usageToShow, long safeTotalUsage)
	{
        List<Double> usageChartInput = new ArrayList<Double>();
        
        rootFrame.setVisibility(View.VISIBLE);

        // Wire up view pager
        getActivity();
        // A new adapter is built on each call so the legend is rebuilt from this data set;
        // populateSegments then fills its records.
        pagerAdapter = new PieLegendPagerAdapter(inflater);
        viewPager.setAdapter(pagerAdapter);
        
        // Populate segment data
        populateSegments(usageToShow, (double)safeTotalUsage);

        if (callbacks.getUsageCategory() == UsageCategoryEnum.Data) {
            BinaryUnitType safeTotalUsageType = 
                    BinaryUnitType.unitFor(safeTotalUsage);
            String safeTotalUsageString = 
                    BinaryUnitType.formatWithUnit(getActivity(), safeTotalUsage, safeTotalUsageType, false);
            usageText.setText(safeTotalUsageString);
            usageUnitText.setText(safeTotalUsageType.getLocalizedLabel(getActivity()));

            usageTimeContainer.setVisibility(View.GONE);
            usageDataContainer.setVisibility(View.VISIBLE);
            dataLabel.setVisibility(View.VISIBLE);
            timeLabel.setVisibility(View.INVISIBLE);
        }
        else
        {
            // The total is read as seconds here: 3725 gives 1 h 2 min with the seconds hidden, 45
            // gives only 45 s, and 3600 gives 1 h 0 min.
            long hours = safeTotalUsage / 3600;
            long minutes = (safeTotalUsage % 3600) / 60;
            long seconds = safeTotalUsage % 60;
            if (hours > 0) {
                hoursText.setText(Long.toString(hours));
                hoursText.setVisibility(View.VISIBLE);
                hoursUnitText.setVisibility(View.VISIBLE);
            } else {
                hoursText.setVisibility(View.GONE);
                hoursUnitText.setVisibility(View.GONE);
            }
            // Minutes show when non-zero or when hours are shown, so "1 h 0 min" is never
            // shortened to "1 h".
            if (minutes > 0 || hoursText.getVisibility() != View.GONE) {
                minutesText.setText(Long.toString(minutes));
                minutesText.setVisibility(View.VISIBLE);
                minutesUnitText.setVisibility(View.VISIBLE);
            } else {
                minutesText.setVisibility(View.GONE);
                minutesUnitText.setVisibility(View.GONE);
            }
            if (hours == 0) {
                secondsText.setText(Long.toString(seconds));
                secondsText.setVisibility(View.VISIBLE);
                secondsUnitText.setVisibility(View.VISIBLE);
            } else {
                secondsText.setVisibility(View.GONE);
                secondsUnitText.setVisibility(View.GONE);
            }
            
            usageTimeContainer.setVisibility(View.VISIBLE);
            usageDataContainer.setVisibility(View.GONE);
            dataLabel.setVisibility(View.INVISIBLE);
            timeLabel.setVisibility(View.VISIBLE);
        }
            
        // Walks the list from its end, the same way populateSegments does, so chart value 0 and
        // legend bucket 0 come from the last row.
        for (int i = usageToShow.size() - 1; i >= 0; --i) {
        	usageChartInput.add((double)usageToShow.get(i).getTotalUsage());
        }
        // With no rows, one value of 1.0 draws a full ring in the disabled color.
        if (usageChartInput.isEmpty()) {
            pieChart.segmentColors = disabledColors;
            pieChart.setHighlightColor(Color.WHITE);
            usageChartInput.add(1.0);
        }
        else {
            pieChart.segmentColors = segmentColors;
            pieChart.setHighlightColor(getThemeAttributeValue(R.attr.color_correct));
        }
        pieChart.setValues(usageChartInput);

        // Resets the accumulated angle before the chart is rotated to its first segment.
        rotation = 0;
        rotateTo(pieChart.rotateToSegment(0));
        // Initializing the index of the viewpager makes sure the legend text has a valid list of data
        viewPager.setCurrentItem(0);

        // Only now is the view shown, after the chart and legend both hold the new data.
        rootView.setVisibility(View.VISIBLE);
	}

    private void populateSegments(List<IUsageStat> usageToRepresent,
                                  double totalDataUsage)
    {
        // Map from usage rows to graph segment rows
        final ListIterator<IUsageStat> iter = usageToRepresent.listIterator(usageToRepresent.size());
        // Aggregate segment data
        final int lastGraphIndex = segmentColors.size() - 1;
        segmentRecords = new LinkedHashMap<Integer, UsageRecord>();

        int graphIndex = 0;
        while (iter.hasPrevious()) {
            IUsageStat row = iter.previous();
            // Every row past index 5 falls into bucket 5: with eight rows, buckets 0..4 get one
            // row each and bucket 5 adds up the three rows visited last.
            int segmentBucket = Math.min(graphIndex, lastGraphIndex);
            UsageRecord segment = segmentRecords.get(segmentBucket);
            if (segment == null) {
            	segment = new UsageRecord();
            	segment.index = segmentBucket;
            	segment.count = getThemeAttributeValue(R.attr.color_text_default);
                // The last bucket is always labelled Other, even when it holds a single row.
                segment.label = (segmentBucket == segmentColors.size() - 1) ? 
                        getResources().getString(R.string.AppDisplayNames_Other) :
                        row.getApp().getDisplayName();
                // A share of the total given in percent; later rows in the same bucket add to it
                // and to the byte count.
                segment.percent = ((double)row.getTotalUsage())/totalDataUsage * 100.0;
                segment.category = callbacks.getUsageCategory();
                segment.bytes = row.getTotalUsage();
                segmentRecords.put(segmentBucket, segment);
            }
            else {
                segment.percent += ((double)row.getTotalUsage())/totalDataUsage * 100.0;
                segment.bytes += row.getTotalUsage();
            }
            ++graphIndex;
        }
        
        View pLeft = rootView.findViewById(R.id.pager_pad_left);
        View pRight = rootView.findViewById(R.id.pager_pad_right);
        // With no rows, one NoUsage record keeps the pager at a single page, and the side pads are
        // hidden.
        if (segmentRecords.isEmpty()) {
        	// Add a no usage instruction
        	Map<Integer, UsageRecord> map = segmentRecords;
        	Integer key = 0;
        	Resources r = getResources();
        	
        	UsageRecord item = new UsageRecord();
        	item.index = 0;
        	item.count = getThemeAttributeValue(R.attr.color_text_default);
        	item.label = r.getString(R.string.NoUsage);
            item.category = callbacks.getUsageCategory();
            item.percent = 0;
        	
        	map.put(key, item);
        	pLeft.setVisibility(View.GONE);
            pRight.setVisibility(View.GONE);
        }
        else {
    		pLeft.setVisibility(View.VISIBLE);
        	pRight.setVisibility(View.VISIBLE);
        }
        
        PieLegendPagerAdapter adapter = pagerAdapter;
        // A copy of the values in bucket order, so page n shows bucket n.
        adapter.usageData = new ArrayList<UsageRecord>(segmentRecords.values());
        adapter.notifyDataSetChanged();
    }

	private void rotateBy(double angle, long duration)
	{
		// Make sure the pie is in the right segment state in case the user was just rotating it
		if (pieChart.animated != dragging || !dragging) {
			pieChart.highlightIndex = pieChart.selectedIndex;
			pieChart.animated = dragging;
		}
		
		// If there is something to do
		if (angle != 0) {
			// The final rotation angle of the operation
			rotation += angle;
			
			// Before Honeycomb the drawable is rotated directly instead of animating the view
			if (PRE_HONEYCOMB) {
				rotation = normalizeAngle(rotation);
				pieChart.startAngle = (float) rotation;
				pieImage.invalidateDrawable(pieChart);
			}
			else {
	            // Stops any running turn first; with a single end value the animator starts from
	            // the view's current rotation.
	            cancelAnimation();
		        rotationAnimator = ObjectAnimator.ofFloat(pieImage, "rotation", new float[] { (float) rotation });
		        rotationAnimator.setDuration(duration);
	            rotationAnimator.addListener(this);
		        rotationAnimator.start();
			}
		}
	}
	
    final void cancelAnimation()
    {
        if (rotationAnimator != null && rotationAnimator.isStarted()) {
            rotationAnimator.cancel();
        }
    }

	/**
	 * Page and snap rotations always take one second, after which the chart updates its segment
	 * alphas.
	 */
	private void rotateTo(double angle)
	{
	    // Rotate the pie
		rotateBy(angle, 1000);
		
		// Animate the alpha in the pie chart
		pieChart.invalidateAlphas();
	}

	@Override
	public void onAnimationStart(Animator animation)
	{
	}

	@Override
	public void onAnimationEnd(Animator animator)
	{
	    // Ignores end events from animators that are no longer current.
	    animator.removeAllListeners();
        if (animator == rotationAnimator) {
            // Folds the angle back into 0..360 without a visible change: 390 becomes 30, which is
            // the same position on screen.
            rotation = normalizeAngle(rotation);
            pieImage.setRotation((float) rotation);
            rotationAnimator = null;
        }
	}

	@Override
	public void onAnimationCancel(Animator animator)
	{
	    // A cancelled animator loses its listeners so that it no longer calls back into this
	    // fragment.
	    animator.removeAllListeners();
	}

	@Override
	public void onAnimationRepeat(Animator animation)
	{
	}
}

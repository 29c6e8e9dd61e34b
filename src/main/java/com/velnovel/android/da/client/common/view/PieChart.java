package com.velnovel.android.da.client.common.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a pie chart drawable.
 */
public final class PieChart extends Drawable
{

	public float                   startAngle      = 0;
	public int                     selectedIndex;

	/**
	 * The colors assigned to the segments, in order.
	 */
	public List<Integer>           segmentColors;

	public boolean                 animated;
    public float                   verticalPadding;
    public float                   horizontalPadding;
	
	
	/**
	 * The color of the outline rings.
	 */
	public int                     ringColor;
	public int                     highlightIndex;                                 //Index of pie segment to draw highlight
	int          currentColor; 
	public float                   strokeWidth;                                    // Width of each stroke
	int                     color;
	int                     animationStep;
	private boolean                highlighted;                                    // Whether the highlight is drawn

	private Paint                  paint;
	/**
	 * The segments built by setValues(), created lazily by getSegments().
	 */
	private List<Segment>          segments;

	private double                 total;

	@Override
	public void draw(Canvas canvas)
	{
		// With no segments nothing is drawn, not even the outline rings.
		if (getSegments().size() > 0)
		{
			Rect rect = copyBounds();
			RectF arcBounds = getArcBounds(rect.width(), rect.height());
			Paint paint = getPaint();
			paint.setStrokeWidth(strokeWidth);
			float offsetAngle = startAngle;
			for (Segment segment : getSegments())
			{
				paint.setColor(segment.color);
				// Each arc sweeps from this segment's start to the end of the full circle, and
				// later segments paint over the tail, so drawing must follow list order. For
				// example, with startAngle 0 and sweeps 90 and 270, the first arc covers 360
				// degrees and the second repaints from 90 onward.
				canvas.drawArc(arcBounds, offsetAngle, startAngle + 360 - offsetAngle, false, paint);
				// The highlight redraws the same arc over the segment colour. A partly transparent
				// currentColor, as ViewSlave sets while fading, therefore blends with the segment
				// colour.
				if (segment.index == highlightIndex && highlighted)
				{
					paint.setColor(currentColor);
					canvas.drawArc(arcBounds, offsetAngle, startAngle + 360 - offsetAngle, false, paint);
				}
				// Segments with zero sweep (for example when total is 0) add nothing, so all their
				// arcs start at the same angle.
				offsetAngle += getSweepAngle(segment);
			}
		    RectF arcBounds2 = getArcBounds(copyBounds().width(), copyBounds().height());
			float centerX = arcBounds2.centerX();
	        float centerY = arcBounds2.centerY();
	        // arcBounds traces the centre line of the stroke, so the rings sit half a stroke
	        // outside and inside it. For example, width 200 and stroke 20 give an outer radius of
	        // 110 and an inner radius of 90.
	        float outerRadius = (arcBounds2.width() * 0.5f) + (strokeWidth * 0.5f);
	        float innerRadius = outerRadius - strokeWidth;
	        
	        Paint outlineP = getPaint();
	        // This is the same Paint as above, so the 4 px ring width stays on it until the next
	        // draw resets it from strokeWidth.
	        outlineP.setStrokeWidth(4);
	        outlineP.setColor(ringColor);
	        canvas.drawCircle(centerX, centerY, outerRadius, outlineP);
	        canvas.drawCircle(centerX, centerY, innerRadius, outlineP);
		}
	}

	private Paint getPaint()
	{
		if (paint == null)
		{
			paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
			paint.setStrokeWidth(strokeWidth);
			paint.setStyle(Paint.Style.STROKE);
		}
		return paint;
	}

	public List<Segment> getSegments()
	{
		if (segments == null)
			segments = new ArrayList<Segment>();

		return segments;
	}

	@Override
	public void setAlpha(int alpha)
	{
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
	}

	@Override
	public int getOpacity()
	{
		return 0;
	}

	public void setStrokeWidth(float width)
	{
		// Negative widths are clamped to 0.
		strokeWidth = Math.max(0, width);
	}

	public void setHighlightColor(int color) {
		// -1 turns the highlight off and leaves color and currentColor unchanged. Opaque white
		// (0xFFFFFFFF) is also -1, so it turns the highlight off too.
		if (color != -1) 
		{
			this.color = color;
			this.currentColor = color;
			highlighted = true;
		} 
		else 
		{
			highlighted = false;
		}
	}

	/**
	 * Fades the highlight of the highlighted segment in again, over about a second, on a
	 * ViewSlave thread. Without a highlight nothing happens.
	 */
	public void invalidateAlphas()
	{
		if (highlighted)
		{
			new ViewSlave(this, new Handler(Looper.getMainLooper())).start();
		}
	}

	/**
	 * Set the values used to generate the pie chart segments. Values beyond the number of colors are added to the
	 * last segment.
	 * 
	 * @param values
	 */
	public void setValues(List<Double> values)
	{
		// Resets the selection, so the next rotateToSegment(0) takes the first-selection branch.
		selectedIndex = -1;
		segments = null;
		total = 0;

		// With no colours, segments stay empty, total stays 0 and no redraw is requested.
		if (segmentColors != null && segmentColors.size() > 0)
		{
			int colorIndex = 0;
			int numColors = segmentColors.size();
			
			Segment lastSegment = null;
			for (Double value : values)
			{
				if (colorIndex < numColors)
				{
					lastSegment = new Segment();
					lastSegment.color = segmentColors.get(colorIndex);
					lastSegment.value = value;
					lastSegment.index = colorIndex;
					getSegments().add(lastSegment);
					colorIndex++;
				}
				else
				{
					// Values beyond the colour count fold into the last segment. For example, 3
					// colours and values 1, 2, 3, 4 give segments 1, 2 and 7.
					lastSegment.value += value;
				}
				// The total includes folded values, so the sweeps still add up to 360.
				total += value;
			}
			this.invalidateSelf();
		}
	}

	/**
	 * Selects the given segment and returns the rotation in degrees, within [-180, 180], from the previously
	 * selected segment to it.
	 */
	public double rotateToSegment(int newIndex)
	{
		double angle = 0;

		List<Segment> segments = getSegments();
		if (selectedIndex != newIndex && newIndex >= 0 && newIndex < segments.size())
		{
			int lastIndex = segments.size() - 1;
			if (selectedIndex == -1)
			{
				// The first selection turns the new segment's midpoint to 90 degrees. For example,
				// segment 0 with a sweep of 60 gives 60.
				angle = 90 - (getSweepAngle(segments.get(newIndex)) / 2);
				for (int i = 0; i < newIndex; i++)
				{
					angle -= getSweepAngle(segments.get(i));
				}
			}
			else if ((selectedIndex == 0 && newIndex == lastIndex) || (selectedIndex == lastIndex && newIndex == 0))
			{
				angle = getSweepAngle(segments.get(lastIndex)) / 2;
				angle += (getSweepAngle(segments.get(0)) / 2);

				if (newIndex == 0)
				{
					angle = -angle;
				}
			}
			else
			{
				int start = Math.min(selectedIndex, newIndex);
				int end = Math.max(selectedIndex, newIndex);
				angle = (getSweepAngle(segments.get(start)) / 2.0);
				for (int i = start + 1; i < end; i++)
				{
					angle += getSweepAngle(segments.get(i));
				}
				angle += (getSweepAngle(segments.get(end)) / 2.0);

				// Moving to a higher index gives a negative rotation.
				if (selectedIndex < newIndex)
				{
					angle = -angle;
				}
			}

			selectedIndex = newIndex;
		}

		// Normalises into [-180, 180]. For example, 270 becomes -90.
		while (angle < -180)
			angle += 360;

		while (angle > 180)
			angle -= 360;

		return angle;
	}

	/**
	 * Gets the drawing angle for a particular segment.
	 * 
	 * @return The arc angle drawn for a particular segment.
	 */
	public double getSweepAngle(Segment segment)
	{
		double angle = 0;
		// A total of 0 gives every segment a sweep of 0 instead of dividing by zero.
		if (total > 0)
		{
			angle = ((double) segment.value / (double) total) * 360;
		}

		return angle;
	}

	/**
	 * Computes the pie circle's bounding area based on the metrics provided.
	 * 
	 * @param width
	 *            The available width
	 * @param height
	 *            The available height
	 * @return The square RectF of the pie ring, centered in the available area.
	 */
	public RectF getArcBounds(float width, float height)
	{
		// Half the stroke lies outside the arc bounds on each side, so the whole stroke width is
		// reserved. For example, width 300, padding 10 and stroke 20 give 260, centred in the
		// available area.
		float sx = width - (2 * horizontalPadding) - strokeWidth;
		float sy = height - (2 * verticalPadding) - strokeWidth;

		float size = Math.min(sy, sx);
		float x = (width - size) / 2;
		float y = (height - size) / 2;
		return new RectF(x, y, x + size, y + size);
	}

	

	/***************************************************************************
	 ** Subclasses
	 **************************************************************************/

	public final class Segment
	{
		double value;
		int    color;
		int    index;
	}

}

/*
 * Draws a centred two-line legend for currentItem: a formatted usage amount above a label with its
 * percentage. The label size starts from a dimension resource and is reduced until the longer of
 * the two strings fits the padded width; then colour and both sizes are interpolated from the host
 * SelectionHolder's scroll position relative to this legend's own index. Nothing is drawn while
 * currentItem is null. All drawing shares one lazily created Paint, so each step sets the
 * properties it needs.
 */
package com.velnovel.android.da.client.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.UsageRecord;
import com.velnovel.android.da.client.common.interfaces.SelectionHolder;
import com.velnovel.android.da.client.common.utils.LayoutMetrics;
import com.velnovel.android.da.common.font.FontLoader;
import com.velnovel.android.da.common.font.FontWeight;
import com.velnovel.android.da.common.util.BinaryUnitType;

/**
 * This class implements a Drawable object that renders a pie legend element.
 *
 */
public final class PieLegend extends Drawable
{
    // ******************************************************************************************************************
    // * Open Types
    // ******************************************************************************************************************
    
    public UsageRecord previousItem;
    public UsageRecord currentItem;
    public UsageRecord nextItem;
    public int baseColor;
    
    /**
     * This legend's own position in the host's sequence; draw compares it with the host's
     * currentIndex to find how far the selection has scrolled away.
     */
    int selectedIndex;
    
    // ******************************************************************************************************************
    // * Private Members (Resources)
    // ******************************************************************************************************************
    
    private Context context;
    private Paint paint;
    /**
     * Vertical gap added between the usage line and the label line.
     */
    private float legendPadding;
    private float topPadding;
    private float bottomPadding;
    private float leftPadding;
    private float rightPadding;
    private float appNameTextSize;
    private float usageTextSize;
    private SelectionHolder host;

    
    // ******************************************************************************************************************
    // * Constructor
    // ******************************************************************************************************************
    
    public PieLegend(Context context, SelectionHolder host)
    {
        this.context = context;
        this.host = host;
        
        // Paddings and text sizes are read once here, in pixels.
        legendPadding = this.context.getResources().getDimensionPixelSize(R.dimen.pie_legend_padding);
        topPadding = this.context.getResources().getDimensionPixelSize(R.dimen.pie_legend_default_top_padding);
        bottomPadding = this.context.getResources().getDimensionPixelSize(R.dimen.pie_legend_default_bottom_padding);
        leftPadding = this.context.getResources().getDimensionPixelSize(R.dimen.pie_legend_default_left_padding);
        rightPadding = this.context.getResources().getDimensionPixelSize(R.dimen.pie_legend_default_right_padding);
        appNameTextSize = this.context.getResources().getDimensionPixelSize(R.dimen.pie_legend_app_name_text_size);
        usageTextSize = this.context.getResources().getDimensionPixelSize(R.dimen.pie_legend_usage_text_size);
        
        currentItem = null;
    }
    
    // ******************************************************************************************************************
    // * Enums
    // ******************************************************************************************************************

    private enum LegendPosition 
    { 
        Previous, Current, Next 
    }
    
    // ******************************************************************************************************************
    // * Methods
    // ******************************************************************************************************************
    
    @Override
    public void draw(Canvas canvas)
    {
    	int recordRed = 0;
    	int recordGreen =0;
    	int recordBlue =0;
    	int baseRed = 0;
    	int baseBlue = 0;
    	int baseGreen = 0;
        
        if (null != currentItem)
        {
            
            Rect bounds = copyBounds();
            
            float boundsWidth = bounds.width();
            float boundsHeight = bounds.height();
            
            // prepare common paint
            Paint paint = getPaint();
            paint.setTextAlign(Paint.Align.CENTER);
            
            // compute font sizes
            
            float primaryTextSize = appNameTextSize;
            float secondaryTextSize = usageTextSize;
            // This is the same Paint object as paint above, so the size and typeface set while
            // measuring carry over until the drawing steps set them again.
            Paint measuredPaint = getPaint();
            {
                measuredPaint.setTextAlign(Paint.Align.CENTER);
                measuredPaint.setTextSize(primaryTextSize);
                
                if (null != currentItem)
                {
                    // Establish which of the usage and label texts is longer, so text sizing works for both.
                    
                    final String currentUsageText = formatUsage(currentItem);
                    // The string with more characters is the one measured, with the typeface it
                    // will be drawn in: SemiBold for the usage text, Regular for the label.
                    String longestText = formatLabel(currentItem);
                    if (currentUsageText.length() > longestText.length())
                    {
                        longestText = currentUsageText;
                    }
                    
                    measuredPaint.setTypeface(longestText.equals(currentUsageText) ? FontLoader
                            .typefaceFor(context, FontWeight.SemiBold) : FontLoader.typefaceFor(context, FontWeight.Regular));
                    
                    // Content width and height are the drawable bounds minus the left and right,
                    // or top and bottom, paddings.
                    final float contentWidth = getContentWidth(boundsWidth);
                    final float contentHeight = getContentHeight(boundsHeight);
                    
                    RectF textBounds = computeLayoutRect(contentWidth, contentHeight);
                    
                    // Shrink down text to fit maximum width
                    float maxTextWidth = textBounds.width();
                    float textWidth;
                    
                    // Shrinks one pixel per pass until the text fits; for example a 20 px string
                    // measuring 330 px in a 300 px box ends near 18 px. Stopping at size 0 keeps a
                    // zero-width box from looping forever. Only the label size is shrunk here; the
                    // usage size keeps its resource value.
                    do
                    {
                        textWidth = measuredPaint.measureText(longestText);
                        if (textWidth > maxTextWidth)
                        {
                            primaryTextSize -= 1.0f;
                            measuredPaint.setTextSize(primaryTextSize);
                        }
                    }
                    while (textWidth > maxTextWidth && primaryTextSize > 0.0f);
                }
            }
            
            /* Blend the text color from the base color towards the item's color and shrink the text as the
             * selection scrolls away from this legend's index. */
            LayoutMetrics selection = host.getScrollPosition();
            // Worked example: with width 300, this legend at index 2, the host at currentIndex 3
            // and scrollOffset -150, indexOffset is 1 and sectionOffset is 150, half a width away.
            int indexOffset = selection.currentIndex - selectedIndex;
            float sectionOffset = selection.scrollOffset + indexOffset * boundsWidth;
            
             // The record's count is split into red, green and blue bytes as a packed colour; its
             // alpha byte is not used and the result is drawn fully opaque.
             recordRed = (currentItem.count >> 16) & 0xFF;
             recordGreen = (currentItem.count >> 8) & 0xFF;
             recordBlue = (currentItem.count >> 0) & 0xFF;
            
             baseRed = (baseColor >> 16) & 0xFF;
             baseGreen = (baseColor >> 8) & 0xFF;
             baseBlue = (baseColor >> 0) & 0xFF;
             
             // Each channel moves linearly from the base colour at sectionOffset 0 to the record's
             // colour at one full width away; with base red 200, record red 100 and the half-width
             // offset above, red is 150.
             int color = Color.argb(255, (int)(baseRed-((baseRed-recordRed)*Math.abs(sectionOffset/boundsWidth))), (int)(baseGreen-((baseGreen-recordGreen)*Math.abs(sectionOffset/boundsWidth))), (int)(baseBlue-((baseBlue-recordBlue)*Math.abs(sectionOffset/boundsWidth))));
            
            // Both sizes lose 30% per width of offset: a 20 px label is 17 px at half a width and
            // 14 px at a full width.
            primaryTextSize = (primaryTextSize - ((Math.abs(sectionOffset / boundsWidth) * 0.3f)) * primaryTextSize);
            secondaryTextSize = (secondaryTextSize - ((Math.abs(sectionOffset / boundsWidth) * 0.3f)) * secondaryTextSize);
                        
            /* compute layout rect based on overall dimensions */
            final float contentWidth = getContentWidth(boundsWidth);
            final float contentHeight = getContentHeight(boundsHeight);
            // Same inputs as the fitting pass, so this is the box the label was fitted to.
            RectF secondaryTextBounds = computeLayoutRect(contentWidth, contentHeight);
            
            UsageRecord anchor = currentItem;
            
            {
                paint.setColor(color);
                
                if (null != anchor)
                {
                    final String secondaryText = formatUsage(anchor);
                    final String primaryText = formatLabel(currentItem);
                    
                    float textCenterX = secondaryTextBounds.left + ((secondaryTextBounds.right - secondaryTextBounds.left) / 2);
                    
                    // Baselines use the unscaled appNameTextSize, so the two lines keep their
                    // vertical spacing while the text itself shrinks.
                    float textTopY = secondaryTextBounds.top + appNameTextSize;
                    
                    // draw secondary usage text 
                    paint.setTextSize(secondaryTextSize);
                    paint.setTypeface(FontLoader.typefaceFor(context, FontWeight.SemiBold));
                    // The usage amount goes on the first line and the label legendPadding plus one
                    // text height below it, both centred on the box's midpoint.
                    canvas.drawText(secondaryText, 0, secondaryText.length(), textCenterX, textTopY, paint);
                    
                    float primaryTextHeight = legendPadding + appNameTextSize;
                    textTopY += primaryTextHeight;
                    
                    // draw primary label text 
                    paint.setTextSize(primaryTextSize);
                    paint.setTypeface(FontLoader.typefaceFor(context, FontWeight.Regular));
                    canvas.drawText(primaryText, 0, primaryText.length(), textCenterX, textTopY, paint);
                }
            }
        }
    }
    
    // ******************************************************************************************************************
    // * Drawable Overrides
    // ******************************************************************************************************************
    
    @Override
    public void setAlpha(int alpha)
    {
        //not supported
    }
    
    @Override
    public void setColorFilter(ColorFilter cf)
    {
        //not supported
    }
    
    @Override
    public int getOpacity()
    {
        return 0;
    }
    
    // ******************************************************************************************************************
    // * Private Methods
    // ******************************************************************************************************************

    /**
     * Returns a singleton paint object for use by the renderer. To be efficient, do not assume contents of paint
     * remain stable between method calls. Always set properties you need into a known state on an instance-by-instance
     * basis.
     */
    private Paint getPaint()
    {
        // Created on first use and reused for every later draw.
        if (null == paint)
        {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        }

        return paint;
    }
    
    private float getContentWidth(float width)
    {
        float returnValue = width - leftPadding - rightPadding;
        return returnValue;
    }
    
    /**
     * Computes the height of the legend's content based on the view metrics.
     * 
     * @param height The available height
     * @return The height left after the top and bottom padding.
     */
    private float getContentHeight(float height)
    {
        return height - topPadding - bottomPadding;
    }
    
    /**
     * Computes the legend's bounding area based on the content metrics provided.
     * 
     * @param pieSectionWidth The content width
     * @param pieWidth The content height
     * @return The RectF of the displayed legend.
     */
    private RectF computeLayoutRect(float pieSectionWidth, float pieWidth)
    {
        // The box starts at x 0 and at the top padding, so it is contentWidth wide and
        // contentHeight tall.
        RectF returnValue = new RectF();
        returnValue.right = returnValue.left + pieSectionWidth;
        returnValue.top = topPadding;
        returnValue.bottom = returnValue.top + pieWidth;
        
        // Clip off frame
        returnValue.left = Math.max(0, returnValue.left);
        returnValue.right = Math.min(pieSectionWidth, returnValue.right);
        
        return returnValue;
    }
    
    /**
     * Returns an empty string when bytes is zero or negative, or when the category is neither Data
     * nor FaceTime.
     */
    private String formatUsage(UsageRecord item)
    {
        String returnValue = "";
        
        if (item.bytes > 0)
        {
            switch (item.category)
            {
                case Data:
                    returnValue = BinaryUnitType.formatBytes(context, item.bytes);
                    break;
                // For FaceTime, bytes is treated as seconds. 3725 gives 1 hour and 2 minutes with
                // the seconds dropped; 45 gives only 45 seconds; 3600 gives 1 hour and 0 minutes,
                // since minutes are printed whenever hours were.
                case FaceTime:
                {
                    long hours = item.bytes / 3600L;
                    long minutes = (item.bytes % 3600L) / 60L;
                    long seconds = (item.bytes % 60L);
                    
                    returnValue = "";
                    if (hours > 0)
                    {
                        returnValue += String.format("%d", hours) + context.getResources().getString(R.string.TimeUnitAbbreviation_Hours) + " ";
                    }
                    
                    if (minutes > 0 || 0 != returnValue.length())
                    {
                        returnValue += String.format("%d", minutes) + context.getResources().getString(R.string.TimeUnitAbbreviation_Minutes) + " ";
                    }
                    
                    if (0 == hours)
                    {
                        returnValue += String.format("%d", seconds) + context.getResources().getString(R.string.TimeUnitAbbreviation_Seconds);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        
        return returnValue;
    }
    
    /**
     * Appends the percentage truncated to an integer: 12.7 shows as 12, and a non-zero share whose
     * integer part is 0 shows as < 1. A percent of exactly 0 leaves the bare label.
     */
    private static String formatLabel(UsageRecord item)
    {
        String returnValue = item.label;
        
        if (0 != item.percent)
        {
            returnValue = String.format( "%1$s (%2$s%%)", 
                    item.label, 
                    (int) item.percent > 0 ? Integer.toString((int) item.percent) : "< 1" );
        }
        
        return returnValue;
    }

}

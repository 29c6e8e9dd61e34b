package com.velnovel.android.da.client.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.velnovel.android.da.R;

/**
 * Specific use for ViewPager indicator that displays circles for showing the position.
 * This handles a secondary "endless" viewpager that displays the same pages again.
 */
public class MdmCircleViewPagerIndicator extends View implements PageIndicator
{
    /**
     * Distance between each circle's edge
     */
    private final float spacing;
    
    /**
     * Radius of each of the cricle
     */
    private final float radius;
    
    /**
     * The height of where we want to start drawing (Y)
     */
    private final float centerY;
    
    /**
     * The colour of the selected circle
     */
    private final int selectedColor;
    
    /**
     * The colour of all unselected circles
     */
    private final int unselectedColor;
    
    /**
     * Used to draw all unselected circles
     */
    private final Paint unselectedPaint = new Paint();
    
    /**
     * Used to draw the selected circle
     */
    private final Paint selectedPaint = new Paint();
    
    /**
     * The ViewPager this indicator is bound to
     */
    private ViewPager viewPager;
    
    /**
     * The number of indicators in this flipper
     */
    private int uniquePages;
    
    /**
     * ViewPager.OnPageChangeListener
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    
    /**
     * The current page we are on (ie which circle is selected)
     */
    private int currentPage;
    
    /**
     * Current ViewPager scroll state (from SCROLL_STATE_IDLE to SCROLL_STATE_SETTLING) 
     */
    private int scrollState;
    
    /**
     * The last scroll offset reported by the ViewPager
     */
    private float positionOffset;
    
    //===============================================================================================
    // Constructor(s)
    //===============================================================================================
    /**
     * Default constructor
     */
    public MdmCircleViewPagerIndicator(final Context context, final AttributeSet attrs) 
    {
        super(context, attrs);
        
        final Resources.Theme theme = context.getTheme();
        // Styleable indices used: 0 selected colour, 1 unselected colour, 2 radius, 3 spacing, 4
        // centre Y. Radius and spacing default to 4 px.
        final TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.IndicatorViewFlipper, 0, 0);
        try
        {
         // Minimum spacing between circles, radius of the circles, the Y start point we want to draw them
            spacing = typedArray.getDimension(3, 4F);
            radius = typedArray.getDimension(2, 4F);
            centerY = typedArray.getDimension(4, 0F);
            
            selectedColor = typedArray.getColor(0, Color.BLACK);
            unselectedColor = typedArray.getColor(1, Color.BLACK);
        } 
        finally 
        {
            // Recycling in finally returns the TypedArray even if a read throws.
            typedArray.recycle();
        }
        
        selectedPaint.setColor(selectedColor);
        selectedPaint.setStyle(Paint.Style.FILL);
        
        unselectedPaint.setColor(unselectedColor);
        // Unselected circles are outlines only and the selected one is filled, so the two stay
        // distinct even when both colours default to black.
        unselectedPaint.setStyle(Paint.Style.STROKE);
    }
    
    /**
     * Constructor
     */
    public MdmCircleViewPagerIndicator(final Context context)
    {
        this(context, null);
    }
    
    //===============================================================================================
    // Overriding methods
    //===============================================================================================
    @Override
    protected void onDraw(final Canvas canvas) 
    {
        super.onDraw(canvas);
        
        // Work out the end position
        final float width = ((spacing + radius * 2) * uniquePages - spacing) / 2;
        
        // posX is the centre of the first circle. getWidth() / 2 is integer division before it
        // becomes a float.
        float posX = (getWidth() / 2) - width;
        final float posY = centerY;
        
        canvas.save();

        // With uniquePages at zero, nothing is drawn.
        for(int i = 0; i < uniquePages; i++)
        {
            // Draw every single circle in its place!
            // Unselected Paint is used for unselected circles
            canvas.drawCircle(posX, posY, radius, i == getCurrentItem() ? selectedPaint : unselectedPaint);
                        
            // Adjust the offset for the X position where that the next circle will draw
            posX += spacing + (radius * 2);
        }
        
        canvas.restore();
    }
    
    //===============================================================================================
    // Other public methods
    //===============================================================================================
   
    /**
     * Assigns the ViewPager to this indicator
     */
    public void setViewPager(final ViewPager view) 
    {
        // Binding the same pager again does nothing. The view must be non-null, because
        // getAdapter() is called on it.
        if (this.viewPager != view) 
        {
            if (this.viewPager != null) 
            {
                // The old pager is detached first so it stops calling this indicator.
                this.viewPager.setOnPageChangeListener(null);
            }
            if (view.getAdapter() == null) 
            {
                // This throws after the old pager has already lost its listener, leaving this
                // indicator unbound from it.
                throw new IllegalStateException("ViewPager does not have adapter instance.");
            }

            this.viewPager = view;
            // This replaces any listener already on the pager. Other listeners must register
            // through this indicator's setOnPageChangeListener so they get the forwarded
            // callbacks.
            this.viewPager.setOnPageChangeListener(this);
            invalidate();
        }
    }
    
    /**
     * Number of unique pages that we will be displaying
     */
    public void setUniquePages(final int uniquePages)
    {
        // No redraw happens here; the new count shows on the next draw. It must be above zero
        // before scroll callbacks arrive.
        this.uniquePages = uniquePages;
    }
    
    /**
     * Sets the current item from the viewpager and redraws this indicator
     */
    public void setCurrentItem(final int itemCurrent)
    {
        if (viewPager == null)
        {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        viewPager.setCurrentItem(itemCurrent);
        // The item is stored as given, not reduced modulo uniquePages as scroll callbacks do.
        currentPage = itemCurrent;
        invalidate();
     
    }
    
    /**
     * Set the ViewPager.OnPageChangeListener
     */
    public void setOnPageChangeListener(final ViewPager.OnPageChangeListener listener) 
    {
        this.pageChangeListener = listener;
    }
    
    /**
     * ViewPager OnPageScrolled listener
     * Will handle the current position of the viewpager and set the positionOffset (the percentage between two circles)
     * It then redraws the circles
     * Peform a redraw and inform the pageChangeListener that the callback was made
     * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrolled(int, float, int)
     */
    @Override
    public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) 
    {
        // Map the position onto the unique pages
        currentPage = position % uniquePages;
        // The modulo above throws ArithmeticException when uniquePages is zero. For example,
        // position 7 with 3 unique pages selects circle 1.
        this.positionOffset = positionOffset;
        invalidate();
        if (pageChangeListener != null) 
        {
            // The raw pager position is forwarded, not the reduced circle index.
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    /**
     * Informs that the page has been selected; nothing to do here
     * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageSelected(int)
     */
    @Override
    public final void onPageSelected(final int position) 
    {
        
    }

    /**
     * Informs the scroll state of the viewpager has changed and notifies the pageChangeListener
     * 
     * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrollStateChanged(int)
     */
    @Override
    public final void onPageScrollStateChanged(final int state) 
    {
        this.scrollState = state;
        if (pageChangeListener != null) 
        {
            // Scroll state changes are forwarded unchanged.
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }
    
    /**
     * Returns the current item
     * @return the currentPage number
     */
    public int getCurrentItem()
    {
        return currentPage;
    }

}

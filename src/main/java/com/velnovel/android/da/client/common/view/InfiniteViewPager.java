package com.velnovel.android.da.client.common.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velnovel.android.da.client.common.interfaces.EntryCountProvider;
import com.velnovel.android.da.client.common.interfaces.SelectionHolder;
import com.velnovel.android.da.client.common.utils.LayoutMetrics;
import com.velnovel.android.da.common.util.Logger;

/**
 * Raw pager positions are shifted by count * 10000 whenever the adapter implements
 * EntryCountProvider, leaving that many pages below the starting page; public item numbers are
 * translated to and from these raw positions.
 */
public class InfiniteViewPager extends ViewPager {

    /*
     * Private Members
     */

    private ViewGroup           parent             = null;
    private EntryCountProvider   infiniteAdapter;
    private SelectionHolder     pageScrollListener;
    private boolean             pagingEnabled      = true;

    /*
     * Constructors
     */

    public InfiniteViewPager(Context context) {
        super(context);
    }
    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParent(ViewGroup parent) {
        this.parent = parent;
    }

    /* (non-Javadoc)
     * @see android.support.v4.view.ViewPager#setAdapter(android.support.v4.view.PagerAdapter)
     */
    @Override
    public final void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        infiniteAdapter = null;
        pageScrollListener = null;
        try {
            // A null adapter casts without error, clearing both fields so the pager behaves as a
            // plain ViewPager. If the first cast fails, the second is skipped, both fields stay
            // cleared and the warning is logged.
            infiniteAdapter = (EntryCountProvider) adapter;
            pageScrollListener = (SelectionHolder) adapter;
        } catch (ClassCastException e) {
            Logger.warn("InfiniteViewPager", "Adapter does not support IInfinitePageAdapter");
        }
        // Goes through the override, so with a counting adapter this lands on the offset position
        // rather than raw zero.
        setCurrentItem(0);
    }

    /* (non-Javadoc)
     * @see android.support.v4.view.ViewPager#setCurrentItem(int, boolean)
     */
    @Override
    public final void setCurrentItem(int item, boolean smoothScroll) {
        // The offset is a whole multiple of the count, so getCurrentItem's modulo gives back the
        // same item.
        super.setCurrentItem(
                infiniteAdapter != null
                ? item + getOffsetAmount()
                : item,
                smoothScroll);
    }

    /* (non-Javadoc)
     * @see android.support.v4.view.ViewPager#setCurrentItem(int)
     */
    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(infiniteAdapter != null
                ? item + getOffsetAmount()
                : item);
    }

    /* (non-Javadoc)
     * @see android.support.v4.view.ViewPager#getCurrentItem()
     */
    @Override
    public int getCurrentItem() {
        if (infiniteAdapter != null) {
            int count = infiniteAdapter.getRealCount();
            // An empty adapter always reports the first page
            return count == 0 ? 0 : super.getCurrentItem() % count;
        }
        return super.getCurrentItem();
    }

    /* (non-Javadoc)
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent paramMotionEvent) {
        if (!getPagingEnabled()) {
            return false; // Do not use a paging gesture if it has been disabled.
        } else {
            try {
                // An exception from the pager's own touch handling is logged, and the event is
                // reported as not consumed instead of propagating.
                return super.onTouchEvent(paramMotionEvent);
            } catch (Exception e) {
                Logger.error("InfiniteViewPager", Logger.format("Caught a touch event handler exception: %s", new Object[]{e.getMessage()}));
                return false;
            }
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.view.ViewPager#onInterceptTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent paramMotionEvent) {
        if (!getPagingEnabled()) {
            return false; // Do not intercept the touch event if it has been disabled.
        } else {
            return super.onInterceptTouchEvent(paramMotionEvent);
        }
    }

    @Override
    protected final void onPageScrolled(int position,
            float positionOffset,
            int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        if (pageScrollListener != null) {
            // The position here is the raw pager position, offset included, and is not reduced by
            // the count.
            LayoutMetrics bounds = new LayoutMetrics(
                    position,
                    positionOffset,
                    positionOffsetPixels
                    );
            // The direct parent is then cast to LinearLayout and invalidated; any other parent
            // type throws ClassCastException.
            pageScrollListener.setScrollPosition(bounds);
            ((LinearLayout) this.getParent()).invalidate();
        }
    }

    /**
     * Set whether the ViewPager should process input for paging.
     * If set to false, only programmatic paging via {@link #setCurrentItem(int, boolean)}
     * will change the active paging view. Touch events used to navigate between pages will be ignored.
     * Defaults to true.
     * 
     * @param enabled true to enable paging, false for programmatic changes only.
     * 
     */
    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    /**
     * Returns the ViewPager's built-in touch swipe paging capability state.
     *
     * @return current page swipe capability
     * 
     */
    public boolean getPagingEnabled() {
        return pagingEnabled;
    }

    /**
     * Moves to the next page without smooth scrolling.
     */
    public final void scrollToNextPage() {
        // Uses raw positions on both sides, bypassing the offset and the modulo, so it steps
        // exactly one page from the current raw position.
        super.setCurrentItem(super.getCurrentItem() + 1, false);
    }

    /**
     * Moves to the previous page without smooth scrolling.
     */
    public final void scrollToPreviousPage() {
        super.setCurrentItem(super.getCurrentItem() - 1, false);
    }

    /*
     * Private Methods
     */

    private int getOffsetAmount() {
        // With 5 entries the offset is 50000; setCurrentItem(2) moves to raw 50002, and 50002 % 5
        // gives 2 back.
        return (
                infiniteAdapter != null
                ? infiniteAdapter.getRealCount() * 10000
                : 0);
    }
}

package com.velnovel.android.da.client.common.decoration;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Keeps the adapter's header row pinned to the top or bottom of the list
 * while its own position is scrolled out of view.
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration
{
    private static final String TAG = StickyHeaderDecoration.class.getSimpleName();

    /**
     * An adapter must implement this for a header to be drawn. Any other adapter is dropped from
     * the cache in onDraw().
     */
    public interface StickyHeaderAdapter
    {
        public int getHeaderPosition();
    }

    public interface HeaderTapListener
    {
        public void onHeaderTap();
    }

    /**
     * Feeds touches to a gesture detector so that a single tap on the floating header can be
     * reported.
     */
    public final class TouchListener implements RecyclerView.OnItemTouchListener
    {
        private final GestureDetector gestureDetector;

        HeaderTapListener tapListener = null;

        private final class GestureListener extends GestureDetector.SimpleOnGestureListener
        {
            private final RecyclerView recyclerView;

            public GestureListener(RecyclerView recyclerView)
            {
                this.recyclerView = recyclerView;
            }

            @Override
            public final boolean onSingleTapUp(MotionEvent e)
            {
                // The header rect decides whether the tap-up is consumed. That result is what
                // onInterceptTouchEvent returns.
                return isHeaderHit(e);
            }

            /**
             * Notifies the tap listener when a tap lands on the header view
             * @param e A motion event
             * @return true if header was tapped, else false
             */
            @Override
            public final boolean onSingleTapConfirmed(MotionEvent e)
            {
                final boolean ret;

                // Without a listener, even a hit on the header is not consumed.
                if (tapListener == null)
                {
                    ret = false;
                }
                else if (isHeaderHit(e))
                {
                    tapListener.onHeaderTap();
                    ret = true;
                }
                else
                {
                    ret = false;
                }

                return ret;
            }

            /**
             * Checks if the motion event is within the header view
             * @param e A motion event
             * @return true if event is inside header view, else false
             */
            private boolean isHeaderHit(MotionEvent e)
            {
                final boolean ret;

                if (headerView == null)
                {
                    // Not currently showing a floating header
                    ret = false;
                }
                else
                {
                    // The rect comes from the bounds set by headerView.layout() in updateHeader.
                    // It is compared with the event's coordinates in the recycler view.
                    Rect headerRect = new Rect();
                    headerView.getHitRect(headerRect);
                    ret = headerRect.contains((int) e.getX(), (int) e.getY());
                }

                return ret;
            }
        }

        public TouchListener(RecyclerView recyclerView, HeaderTapListener tapListener)
        {
            this.tapListener = tapListener;
            gestureDetector = new GestureDetector(recyclerView.getContext(), new GestureListener(recyclerView));
        }

        @Override
        public final boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e)
        {
            return gestureDetector.onTouchEvent(e);
        }

        @Override
        public final void onTouchEvent(RecyclerView recyclerView, MotionEvent e)
        {
        }

        @Override
        public final void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
        {
        }

    }


    /**
     * Non-null only while a floating header is shown. Hit testing and drawing both check it.
     */
    public View                      headerView  = null;

    private int                      headerOffset;
    private RecyclerView.Adapter     adapter     = null;
    /**
     * Shared between onDraw() and onDrawOver(): onDraw() narrows it and onDrawOver() widens it back.
     */
    private Rect                     clipRect;
    private boolean                  headerAtBottom = false;
    private LinearLayoutManager      layoutManager = null;

    @Override
    public final void onDraw(Canvas c, RecyclerView parent)
    {
        RecyclerView.Adapter newAdapter = parent.getAdapter();

        // A new adapter invalidates the cached header view.
        if (adapter != newAdapter)
        {
            headerView = null;
            if (newAdapter instanceof StickyHeaderAdapter)
            {
                adapter = newAdapter;
            }
            else
            {
                adapter = null;
            }
        }

        LinearLayoutManager linearLayoutManager = getLinearLayoutManager(parent);
        int topView = linearLayoutManager.findFirstVisibleItemPosition();

        linearLayoutManager = getLinearLayoutManager(parent);
        int bottomView = linearLayoutManager.findLastVisibleItemPosition();

        linearLayoutManager = getLinearLayoutManager(parent);
        // The last child seen completely, searched from the bottom; -1 when there is none.
        int viewAtBottomPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();
        if (adapter == null)
        {
            return;
        }
        int headerPosition = ((StickyHeaderAdapter) adapter).getHeaderPosition();
        int adapterItemCount = parent.getAdapter().getItemCount();

        // Example: with topView 3 and bottomView 10, header position 5 hides the header, 3 pins it
        // to the top and 10 pins it to the bottom.
        if (
                (headerPosition > topView && headerPosition < bottomView) || (headerPosition == adapterItemCount - 1 && headerPosition == viewAtBottomPosition) // Hide the visible header
        )
        {
            headerView = null;
        }
        else if (headerPosition <= topView) // Show the header at the top of the screen
        {
            // Must be set before updateHeader, which reads it to lay the view out.
            headerAtBottom = false;
            // updateHeader only builds a view when none is cached, so an existing header is
            // reused.
            updateHeader(parent, headerPosition);
        }
        else if (headerPosition >= bottomView) // Show the header at the bottom of the screen
        {
            headerAtBottom = true;
            updateHeader(parent, headerPosition);
        }

        if (headerView != null)
        {
            // Example: parent height 1000, header height 80 and top margin 8 give a bottom offset
            // of 912, or a top offset of 8.
            if (headerAtBottom)
            {
                // Position the header's baseline at the bottom of the recycler view
                headerOffset = parent.getHeight() - headerView.getHeight() - getHeaderMargins().topMargin;
            }
            else
            {
                headerOffset = getHeaderMargins().topMargin;
            }

            // Example: a top header with offset 8 and height 80 clips from 88 down. A bottom
            // header 80 high in a 1000-high parent clips at 920.
            clipRect = c.getClipBounds();

            // Clip off the area between the header and the header's matching position
            clipRect.top = headerAtBottom ? 0 : headerOffset + headerView.getHeight();
            clipRect.bottom = headerAtBottom ? parent.getHeight() - headerView.getHeight() : clipRect.bottom;
            c.clipRect(clipRect);
        }
    }

    @Override
    public final void onDrawOver(Canvas c, RecyclerView parent)
    {
        if (headerView != null)
        {
            // save/restore keeps the union clip and the translation confined to the header
            // drawing.
            c.save();

            if (headerAtBottom)
            {
                // Unclip only starting at the baseline of the header view
                clipRect.bottom = parent.getHeight();
            }

            // Unclip the area between the header and the view that feeds its view holder
            clipRect.top = 0;
            // The union adds the header band back to the clip narrowed in onDraw().
            c.clipRect(clipRect, Region.Op.UNION);

            // Translate to the correct position and draw
            c.translate(getHeaderMargins().leftMargin, headerOffset);

            headerView.draw(c);
            c.restore();
        }

    }

    /** Updates the header with the appropriate header views */
    private void updateHeader(RecyclerView parent, int adapterPosition)
    {
        // Nothing is built while a header is cached or when the position is negative.
        if (adapter != null && headerView == null && adapterPosition >= 0)
        {
            final int viewType = adapter.getItemViewType(adapterPosition);
            final RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, viewType);

            adapter.bindViewHolder(holder, adapterPosition);
            headerView = holder.itemView;

            // Inspect the header view's layout parameters
            ViewGroup.MarginLayoutParams layoutParams = getHeaderMargins();
            // Example: height 1000 with 16 top and 16 bottom padding leaves 968.
            final int rvHeight = parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom();
            int specMode = layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY;
            int specSize = layoutParams.height >= 0 ? layoutParams.height : rvHeight;

            // Now, we need to force the MeasureSpec to not be UNSPECIFIED, so we need to actually size this
            // (and also usually we want to size it if it is specified in the layout params)
            if (specMode == View.MeasureSpec.UNSPECIFIED)
            {
                specMode = View.MeasureSpec.EXACTLY;
            }

            // Example: a spec size of 1200 with an rvHeight of 968 becomes 968.
            if (specSize > rvHeight)
            {
                // The header view is too big for the recycler view, so clip
                specSize = rvHeight;
            }

            // Same for width
            int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth() - parent.getPaddingLeft()
                    - parent.getPaddingRight() - layoutParams.rightMargin - layoutParams.leftMargin, View.MeasureSpec.EXACTLY);

            // The width is exact. Example: width 720, no padding and margins of 16 on each side
            // give 688.
            int heightSpec = View.MeasureSpec.makeMeasureSpec(specSize, specMode);

            // Measure and layout the header!
            headerView.measure(widthSpec, heightSpec);

            // A bottom header sits flush with the parent's bottom edge, a top header at y 0. The
            // left margin shifts both.
            if (headerAtBottom)
            {
                headerView.layout(layoutParams.leftMargin, parent.getHeight() - headerView.getMeasuredHeight(), headerView.getMeasuredWidth() + layoutParams.leftMargin, parent.getHeight());
            }
            else
            {
                headerView.layout(layoutParams.leftMargin, 0, headerView.getMeasuredWidth() + layoutParams.leftMargin, headerView.getMeasuredHeight());
            }
        }
    }

    /**
     * Returns the recycler view's layout manager if it is a {@link LinearLayoutManager}, caching it
     * @param recyclerView The decorated recycler view
     * @return The cached linear layout manager, or null
     */
    private LinearLayoutManager getLinearLayoutManager(RecyclerView recyclerView)
    {
        // Cached only on success. Any other layout manager leaves the cache null, so it is queried
        // again on the next call.
        if (layoutManager == null)
        {
            RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
            if (manager instanceof LinearLayoutManager)
            {
                layoutManager = (LinearLayoutManager) manager;
            }
        }

        return layoutManager;
    }

    /**
     * Returns the header view's margin layout parameters, creating default ones if missing
     * @return The header view's layout parameters
     */
    private ViewGroup.MarginLayoutParams getHeaderMargins()
    {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) headerView.getLayoutParams();

        if (layoutParams == null)
        {
            // -1 is MATCH_PARENT width and -2 is WRAP_CONTENT height, with zero margins. These
            // params are stored on the view, so later calls reuse them.
            layoutParams = new ViewGroup.MarginLayoutParams(-1, -2);
            headerView.setLayoutParams(layoutParams);
        }

        return layoutParams;
    }
}

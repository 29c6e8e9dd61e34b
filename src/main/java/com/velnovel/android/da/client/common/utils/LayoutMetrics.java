package com.velnovel.android.da.client.common.utils;

/**
 * Where a pager stands while it scrolls: the page at the left edge and how far it has moved on
 * towards the next page, as a fraction and in pixels.
 */
public final class LayoutMetrics
{
    /**
     * Instantiates new layout metrics.
     *
     * @param currentIndex the page at the left edge
     * @param scrollFraction the scrolled part of a page, 0 to 1
     * @param scrollOffset the scrolled part of a page in pixels
     */
    public LayoutMetrics(int currentIndex, float scrollFraction, int scrollOffset)
    {
        this.currentIndex = currentIndex;
        this.scrollFraction = scrollFraction;
        this.scrollOffset = scrollOffset;
    }

    /** The page at the left edge. */
    public final int currentIndex;

    /** The scrolled part of a page, 0 to 1. */
    public final float scrollFraction;

    /** The scrolled part of a page in pixels. */
    public final float scrollOffset;
}

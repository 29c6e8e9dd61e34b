package com.velnovel.android.da.client.common.adapter;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.UsageRecord;
import com.velnovel.android.da.client.common.interfaces.EntryCountProvider;
import com.velnovel.android.da.client.common.interfaces.SelectionHolder;
import com.velnovel.android.da.client.common.utils.LayoutMetrics;
import com.velnovel.android.da.client.common.utils.RowViewFactory;
import com.velnovel.android.da.client.common.view.PieLegend;
import com.velnovel.android.da.client.common.view.PieLegendView;
import com.velnovel.android.da.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter that cycles endlessly over the pie legend entries, drawing
 * each page with a {@link PieLegend} drawable.
 */
public final class PieLegendPagerAdapter extends PagerAdapter implements EntryCountProvider, SelectionHolder {

  public List<UsageRecord> usageData;

  private List<PieLegendView> recycledViews;

  private LayoutInflater inflater;

  private LayoutMetrics layoutMetrics;

  public PieLegendPagerAdapter(LayoutInflater inflater) {
    this.inflater = inflater;
    this.recycledViews = new ArrayList<PieLegendView>();
  }

  /**
   * Number of real entries, without the endless paging.
   */
  @Override
  public int getRealCount() {
    int realCount = this.usageData != null ? this.usageData.size() : 0;
    Logger.format("getRealCount [%d]", realCount);
    return realCount;
  }

  /**
   * Page count: 0 or 1 for small data sets, otherwise unbounded so the pages
   * can cycle.
   */
  @Override
  public int getCount() {
    // With no data there are no pages, and a single entry gives one page that does not cycle.
    if (this.usageData == null || this.usageData.size() == 0) {
      return 0;
    } else if (this.usageData.size() == 1) {
      return 1;
    } else {
      // An effectively unbounded count lets the pager scroll forever; positions map back to
      // entries by modulo.
      return Integer.MAX_VALUE;
    }
  }

  // Removes the page and keeps its view for recycling
  @Override
  public void destroyItem(View container, int position, Object object) {
    Logger.format("destroyItem [%d]", position);
    ((ViewPager) container).removeView((View) object);
    // object is null when the page was created with no data.
    if (object != null) {
      recycledViews.add((PieLegendView) object);
    }
  }

  // POSITION_NONE
  @Override
  public int getItemPosition(Object object) {
    return -2;
  }

  // Creates or recycles the page view for the given position
  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    PieLegendView pageHolderView = null;
    if (this.usageData != null && this.usageData.size() != 0) {
      // For example, with 3 entries, position 7 shows entry 1.
      int usageIndex = position % this.usageData.size();
      // Pull view from recycled pool OR create new view
      if (this.recycledViews.size() == 0) {
        // Inflate new views
        PieLegendView newView = (PieLegendView) inflater.inflate(R.layout.apps_pie_title, container, false);
        // The raw layout
        newView.legendIcon = (ImageView) newView.findViewById(R.id.legend);
        newView.pageHolder = new PieLegend(newView.getContext(), this);
        newView.legendIcon.setImageDrawable(newView.pageHolder);
        // Set the color
        newView.pageHolder.baseColor = RowViewFactory.resolveThemeAttribute(newView.getContext(),
            R.attr.color_text_highlight);
        // Track for recycling
        this.recycledViews.add(newView);
      }
      // The pool is never empty here, because a fresh view was just added when it was, so this
      // always yields a view.
      pageHolderView = this.recycledViews.remove(0);
      // Track views position
      pageHolderView.setPagerIndex(position);
      UsageRecord currentRecord = this.getItemAt(usageIndex);
      // With one entry, the previous and next items are that same entry.
      UsageRecord previousRecord = this.getItemAt(usageIndex - 1);
      UsageRecord nextRecord = this.getItemAt(usageIndex + 1);
      // Pass along the information to the holder
      pageHolderView.pageHolder.currentItem = currentRecord;
      pageHolderView.pageHolder.previousItem = previousRecord;
      pageHolderView.pageHolder.nextItem = nextRecord;
      // Redraw the legend
      pageHolderView.pageHolder.invalidateSelf();
      // Add to the view
      container.addView(pageHolderView, 0);
    }
    // null when there is no data to show.
    return pageHolderView;
  }

  // Wraps around at both ends of the data
  private UsageRecord getItemAt(int i) {
    // Only handles one step past either end, which is all the ±1 neighbour lookups need. Index -1
    // maps to the last entry and size maps to the first.
    if (i < 0) {
      return this.usageData.get(this.usageData.size() - 1);
    } else if (i >= this.usageData.size()) {
      return this.usageData.get(0);
    } else {
      return this.usageData.get(i);
    }
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    // A page matches only its own view object.
    return view.equals(object);
  }

  @Override
  public void restoreState(Parcelable state, ClassLoader loader) {
  }

  @Override
  public Parcelable saveState() {
    // No paging state is saved, so nothing is restored either.
    return null;
  }

  @Override
  public void setScrollPosition(LayoutMetrics metrics) {
    this.layoutMetrics = metrics;
  }

  @Override
  public LayoutMetrics getScrollPosition() {
    return this.layoutMetrics;
  }
}

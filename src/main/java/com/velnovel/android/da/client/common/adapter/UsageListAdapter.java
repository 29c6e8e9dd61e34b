/*
 * Binds a list of per-app usage stats into rows, each showing the app icon, its name, its usage
 * with that usage's share of totalUsage, and three weighted bars for mobile, wifi and roaming
 * usage. getView reuses a row's UsageRowHolder through the view tag, then calls loadAppIcon, which
 * memoises icons by package name, and applyUsageBar once per plan mode. When zeroRatedCount is
 * positive, the first zeroRatedCount items are treated as zero-rated: a header appears above
 * position 0 and another above position zeroRatedCount, and their bars share one cached theme
 * color. Every row is disabled, so the only interaction is the edit icon, which forwards to
 * EditClickListener.
 */
package com.velnovel.android.da.client.common.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.interfaces.IUsageStat;
import com.velnovel.android.da.client.common.utils.RowViewFactory;
import com.velnovel.android.da.common.util.BinaryUnitType;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;

import java.util.List;

public final class UsageListAdapter extends ArrayAdapter<IUsageStat> {

  /**
   * Callback fired when the edit icon in the free-usage header is tapped.
   */
  public interface EditClickListener {

    public void onEditClick();
  }

  /**
   * Holds a row's child views so that a recycled row skips the findViewById lookups; getView
   * stores it as the row's tag.
   */
  private final class UsageRowHolder {

    View editIcon;

    TextView headerText;

    ViewGroup headerContainer;

    ImageView icon;

    TextView appName;

    TextView amountUsed;

    View mobileBar;

    View wifiBar;

    View roamingBar;

    public UsageRowHolder(View view) {
      editIcon = view.findViewById(R.id.edit_icon);
      headerText = (TextView) view.findViewById(R.id.header_text_view);
      headerContainer = (ViewGroup) view.findViewById(R.id.header_text_view_container);
      icon = (ImageView) view.findViewById(R.id.icon);
      appName = (TextView) view.findViewById(R.id.app_name);
      amountUsed = (TextView) view.findViewById(R.id.amount_used);
      mobileBar = view.findViewById(R.id.progress_bar_mobile);
      wifiBar = view.findViewById(R.id.progress_bar_wifi);
      roamingBar = view.findViewById(R.id.progress_bar_roaming);
    }
  }

  /**
   * When true, the edit icon on the free-usage header stays hidden.
   */
  public boolean hideEditIcon;

  /**
   * Set only by the constructor, and only when zeroRatedCount is positive; otherwise both stay
   * false and 0.
   */
  public boolean zeroRated;

  public int     zeroRatedCount;

  private Context context;

  private Resources resources;

  private EditClickListener clickListener;

  private int rowLayoutId;

  // Cached zero-rated bar color, resolved on first use
  private Integer zeroRatedColor;

  /**
   * Filled by loadAppIcon and kept across getView calls.
   */
  private LruCache<String, Drawable> iconCache;

  /**
   * Divisor that scales each bar's weight; totalUsage below is the divisor for the percentage
   * text.
   */
  public long maxUsage;

  public long totalUsage;

  public UsageListAdapter(Context context, EditClickListener listener, List<IUsageStat> usageData, long totalUsage,
                          long maxUsage, int zeroRatedCount, boolean hideEditIcon) {
    super(context, R.layout.app_list_row, usageData);

    this.hideEditIcon = hideEditIcon;
    if (zeroRatedCount > 0) {
      zeroRated = true;
      this.zeroRatedCount = zeroRatedCount;
    }
    this.maxUsage = maxUsage;
    this.totalUsage = totalUsage;

    rowLayoutId = R.layout.app_list_row;

    // Hold on to the context for image loading and the clickListener for
    // delegating
    this.context = context;
    this.resources = context.getResources();
    this.clickListener = listener;

    // Icon cache keyed by package name
    iconCache = new LruCache<String, Drawable>(512 * 1024);
  }

  @Override
  public final boolean areAllItemsEnabled() {
    // Together with isEnabled returning false, this keeps every row from being clickable.
    return false;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {

    View row;
    UsageRowHolder holder;

    // A convertView whose tag is not a UsageRowHolder is not reused; a fresh row is inflated and
    // tagged instead.
    if (convertView == null || !(convertView.getTag() instanceof UsageRowHolder)) {
      row = LayoutInflater.from(getContext()).inflate(rowLayoutId, parent, false);
      holder = new UsageRowHolder(row);
      row.setTag(holder);
    } else {
      row = convertView;
      holder = (UsageRowHolder) convertView.getTag();
    }
    IUsageStat item = getItem(position);

    if (item != null) {
      // The header is hidden first because a recycled row may still show a header from an earlier
      // position.
      holder.headerContainer.setVisibility(View.GONE);

      // Example: with zeroRatedCount 3, one header sits above item 0, another above item 3, and
      // items 0 to 2 get the zero-rated bar color.
      if (zeroRated) {
        if (position == 0) {
          holder.headerText.setText(resources.getString(R.string.FreeUsage));
          holder.headerContainer.setVisibility(View.VISIBLE);
          if (hideEditIcon) {
            holder.editIcon.setVisibility(View.GONE);
          } else {
            holder.editIcon.setVisibility(View.VISIBLE);
            // A new listener is set on each bind, replacing whatever an earlier bind attached.
            holder.editIcon.setOnClickListener(new View.OnClickListener() {

              @Override
              public void onClick(View v) {
                if (clickListener != null) {
                  clickListener.onEditClick();
                }
              }

            });
          }
        } else if (position == zeroRatedCount) {
          holder.headerText.setText(resources.getString(R.string.RegularUseApps));
          holder.editIcon.setVisibility(View.GONE);
          holder.headerContainer.setVisibility(View.VISIBLE);
        }
      }
      holder.icon.setImageDrawable(loadAppIcon(item));

      applyUsageBar(holder.mobileBar, item, PlanModeTypeEnum.Mobile, position);
      applyUsageBar(holder.wifiBar, item, PlanModeTypeEnum.Wifi, position);
      applyUsageBar(holder.roamingBar, item, PlanModeTypeEnum.Roaming, position);

      holder.appName.setText(item.getApp().getDisplayName());

      // Example: 512 of 10000 bytes gives 5.12, formatted as "5"; 40 bytes gives 0.4, formatted as
      // "0", which is then shown as "< 1".
      String formattedPercentage = String.format("%.0f", (item.getTotalUsage() * 100.0) / totalUsage);
      if (Integer.parseInt(formattedPercentage) <= 0) {
        formattedPercentage = "< 1";
      }

      holder.amountUsed.setText(BinaryUnitType.formatBytes(context, item.getTotalUsage()) + " - " + formattedPercentage + "%");
    }
    row.setEnabled(false);

    return row;
  }

  @Override
  public final boolean isEnabled(int position) {
    return false;
  }

  private void applyUsageBar(View bar, IUsageStat item, PlanModeTypeEnum planMode, int positionInList) {
    // Enforce a minimum bar size for any non-zero usage
    long subUsage = item.getUsage(planMode);
    long minSize = 1 + subUsage == 1 ? 0 : 1;
    // Example: subUsage 250 with maxUsage 1000 gives 100*250/1000 = 25, using integer division
    // before conversion to float; the weight never drops below minSize.
    float weight = Math.max(minSize, 100 * subUsage / maxUsage);

    // Apply weight to the specific bar
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight);
    // A width of 0 plus a weight lets the parent LinearLayout split its width among the three bars
    // in proportion to their weights.
    bar.setLayoutParams(params);

    // Get right color, zero-rated has special treatment when in list
    int barColor;
    // Zero-rated rows resolve their color once and cache it in zeroRatedColor. The other rows
    // resolve the color for their plan mode on every call.
    if (zeroRated && positionInList < zeroRatedCount) {
      // Use the resolved color or apply for first when null
      // noinspection ConstantConditions
      barColor = zeroRatedColor == null ? zeroRatedColor = RowViewFactory.resolveThemeAttribute(getContext(),
          R.attr.zero_rated) : zeroRatedColor;
    } else {
      // Any plan mode other than Wifi or Roaming uses the mobile color.
      switch (planMode) {
      case Mobile:
        barColor = RowViewFactory.resolveThemeAttribute(getContext(), R.attr.mobile);
        break;
      case Wifi:
        barColor = RowViewFactory.resolveThemeAttribute(getContext(), R.attr.wifi);
        break;
      case Roaming:
        barColor = RowViewFactory.resolveThemeAttribute(getContext(), R.attr.roaming);
        break;
      default:
        barColor = RowViewFactory.resolveThemeAttribute(getContext(), R.attr.mobile);
        break;
      }
    }

    // Apply color to bar
    bar.setBackgroundColor(barColor);
  }

  /**
   * Looks in the cache first and builds the icon only on a miss, so each package is resolved once
   * while its entry stays cached.
   */
  private Drawable loadAppIcon(IUsageStat item) {

    String packageName = item.getApp().getPackageName();

    Drawable icon = this.iconCache.get(packageName);

    if (icon == null) {
      try {
        // These names are not installed packages, so they map straight to bundled drawables; the
        // OS services icon also covers both kinds of tethering.
        if (packageName.equals("OS Services")) {
          icon = this.resources.getDrawable(R.drawable.ic_os_services);
        } else if (packageName.equals("system.media")) {
          icon = this.resources.getDrawable(R.drawable.ic_streaming_media);
        } else if (packageName.equals("Wifi Tethering")) {
          icon = this.resources.getDrawable(R.drawable.ic_os_services);
        } else if (packageName.equals("Usb Tethering")) {
          icon = this.resources.getDrawable(R.drawable.ic_os_services);
        } else {
          icon = getContext().getPackageManager().getApplicationIcon(packageName);
        }
      } catch (PackageManager.NameNotFoundException e) {
        // For a package the system cannot find, a name starting with "system." gets the OS
        // services icon and any other name gets the default app icon.
        Logger.format("Lookup default icon for [%s]", packageName);
        if (packageName.startsWith("system.")) {
          icon = this.resources.getDrawable(R.drawable.ic_os_services);
        } else {
          icon = this.resources.getDrawable(R.drawable.ic_default_app);
        }

      }
      // The fallback icon is cached as well, so a failed lookup is not repeated for the same
      // package.
      this.iconCache.put(packageName, icon);
    }
    return icon;
  }
}

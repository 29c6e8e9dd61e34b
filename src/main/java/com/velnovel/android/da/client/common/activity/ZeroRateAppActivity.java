/*
 * Lets the user mark apps as zero-rated for one plan. loadContent builds a list of all app
 * versions from the engine, skipping super apps, and attaches to each app the rule the engine
 * holds for it in the plan, if any. The hosted ZeroRateAppFragment reads this list through
 * getItems and reports taps through onItemClicked. Tapping an app without a rule creates an
 * enabled rule at once. Tapping one that has a rule opens a reset dialog, and the rule and
 * checkbox wait in pending fields for the answer. After every successful save, the rules are
 * refetched and reattached.
 */
package com.velnovel.android.da.client.common.activity;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.adapter.AppListAdapter;
import com.velnovel.android.da.client.common.data.AppItem;
import com.velnovel.android.da.client.common.data.Screen;
import com.velnovel.android.da.client.common.dialog.BaseDialogFragment;
import com.velnovel.android.da.client.common.dialog.DialogType;
import com.velnovel.android.da.client.common.fragments.ZeroRateAppFragment;
import com.velnovel.android.da.client.common.fragments.ZeroRateAppItemClickListener;
import com.velnovel.android.da.client.common.interfaces.CheckBoxListCallbacks;
import com.velnovel.android.da.client.common.utils.PageTracker;
import com.velnovel.android.da.common.sdk.SuperApps;
import com.velnovel.android.da.common.sdk.entities.AppVersion;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.ZeroRatedAppRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ZeroRateAppActivity extends DrawerActivity implements CheckBoxListCallbacks {

  private ZeroRateAppFragment appAdapterController;
  /**
   * Filled only by loadContent while connected; null before that, which getItems and onItemClicked
   * rely on not being the case.
   */
  private List<AppItem> appItems;
  /**
   * Cached by getPlanNames after the first fetch.
   */
  private PlanConfig planConfig;
  /**
   * Held between showing the reset dialog and its answer; cleared when the dialog is closed.
   */
  private ZeroRatedAppRule pendingRule;
  private CheckBox pendingCheckBox;

  public ZeroRateAppActivity() {
    super(R.string.SetZeroRatedApps, true, false, R.layout.phone_layout_standard, true);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    appAdapterController = new ZeroRateAppFragment();
    addFragment(appAdapterController);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(R.anim.none, R.anim.slide_out_bottom);
  }

  @Override
  protected void onResume() {
    super.onResume();
    PageTracker.trackPageStart(this, Screen.AdditionalOptionSetZeroRatedApp);
  }

  @Override
  protected void onPause() {
    super.onPause();
    PageTracker.trackPageEnd(this, Screen.AdditionalOptionSetZeroRatedApp);
  }

  @Override
  protected final boolean hasFilter() {
      return false;
  }

  @Override
  protected final void loadContent() {
    if (isConnectedToEngine()) {
      final List<AppVersion> appVersions = syncFetchAllAppVersions();
      final List<AppItem> allApps = new ArrayList<>();

      // Sorted by AppVersion's natural order before filtering, so the list shows apps in that
      // order.
      Collections.sort(appVersions);
      for (AppVersion appVersion : appVersions) {
        // super apps are not listed
        if (SuperApps.isSuperApp(appVersion.getApp().getUid())) {
          continue;
        }
        final AppItem appItem = new AppItem();
        appItem.appVersion = appVersion;
        appItem.rule = null;
        allApps.add(appItem);
      }
      appItems = allApps;
      final PlanConfig planConfig = getPlanNames();
      final List<ZeroRatedAppRule> rules = syncFetchZeroRatedAppRulesForPlanConfig(planConfig);

      applyRules(rules);
    }

    // Runs even without an engine connection, in which case the screen shows whatever appItems
    // already holds.
    setLoading(false);
    showContent();
  }

  /**
   * Rebuilds the fragment's adapter from getItems on every call and rewires its click listener. It
   * writes the fragment's fields directly, so its list view must already exist.
   */
  @Override
  protected final void refreshDrawer() {
    final ZeroRateAppFragment fragment = appAdapterController;
    final List<AppItem> items = fragment.listener.getItems();
    fragment.adapter = new AppListAdapter(fragment.getActivity(), items);
    fragment.listView.setAdapter(fragment.adapter);
    fragment.adapter.notifyDataSetChanged();
    fragment.listView.setOnItemClickListener(new ZeroRateAppItemClickListener(fragment));
    fragment.listView.setVisibility(View.VISIBLE);
  }

  @Override
  public final void onDialogClosed(BaseDialogFragment dialog) {
    super.onDialogClosed(dialog);

    if (dialog.getDialogType() == DialogType.ResetZeroRatedAppsDialog) {
      pendingRule = null;
      pendingCheckBox = null;
    }
  }

  @Override
  public final void notifyDialogDismissed(BaseDialogFragment dialog) {
    super.notifyDialogDismissed(dialog);

    if (dialog.getDialogType() == DialogType.ResetZeroRatedAppsDialog) {
      // Dismissing the reset dialog saves the pending rule as disabled and unchecks its box.
      saveRule(pendingRule, false, pendingCheckBox);
    }
  }

  @Override
  public final List<AppItem> getItems() {
    return appItems;
  }

  @Override
  public final void onItemClicked(int position, CheckBox currentCheckBox) {
    final AppItem underlyingItem = appItems.get(position);
    final ZeroRatedAppRule existingRule = underlyingItem.rule;

    // no rule yet - create an enabled one for this app
    if (existingRule == null) {
      final ZeroRatedAppRule newZeroRatedAppRule = new ZeroRatedAppRule();
      newZeroRatedAppRule.setApp(underlyingItem.appVersion.getApp());
      newZeroRatedAppRule.setPlanConfig(getPlanNames());
      saveRule(newZeroRatedAppRule, true, currentCheckBox);
    } else if (existingRule != null) {
      // existing rule - ask the user before resetting it
      pendingRule = existingRule;
      pendingCheckBox = currentCheckBox;
      showDialogByType(DialogType.ResetZeroRatedAppsDialog);
    }
  }

  /**
   * On first call, reads ARG_PLAN_MODE_TYPE from the launch extras, fetches the plans of that type
   * and keeps the first; later calls reuse it. The intent must carry that extra, and the fetch
   * must return at least one plan.
   */
  private PlanConfig getPlanNames() {
    if (planConfig == null) {
      planConfig = (PlanConfig) syncFetchPlanByType((PlanModeTypeEnum) getIntent().getExtras()
          .getParcelable("ARG_PLAN_MODE_TYPE")).get(0);
    }
    return planConfig;
  }

  /**
   * Indexes rules by app id, then gives each item the rule for its app or null. Example: rules for
   * app ids 7 and 12 give the item for app 12 its rule and the item for app 9 null. If two rules
   * share an app id, the later one wins.
   */
  private void applyRules(List<ZeroRatedAppRule> justRules) {
    final SparseArray<ZeroRatedAppRule> rulesById = new SparseArray<>();
    for (ZeroRatedAppRule rule : justRules) {
      rulesById.put(rule.getApp().getId(), rule);
    }
    for (AppItem appItem : appItems) {
      appItem.rule = rulesById.get(appItem.appVersion.getApp().getId());
    }
  }

  private void saveRule(ZeroRatedAppRule zeroRatedAppRule, boolean b, CheckBox checkbox) {
    // The checkbox shows b before the engine call; rules are refetched only when the save reports
    // success.
    checkbox.setChecked(b);
    if (syncCreateOrUpdateZeroRatedAppRule(zeroRatedAppRule, b)) {
      final PlanConfig planConfig = getPlanNames();
      final List<ZeroRatedAppRule> rules = syncFetchZeroRatedAppRulesForPlanConfig(planConfig);
      applyRules(rules);
    }
  }
}

package com.velnovel.android.da.client.common.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.activity.DataBufferInfoPageActivity;
import com.velnovel.android.da.client.common.adapter.StoreAdapter;
import com.velnovel.android.da.client.common.data.StoreItemEntry;
import com.velnovel.android.da.client.common.interfaces.DataRecordCallbacks;
import com.velnovel.android.da.client.common.interfaces.StoreItemCallbacks;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.StoreItem;
import com.velnovel.android.da.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Store grid of items grouped under category headers, with an optional wheel-of-fortune entry. A
 * progress view replaces it while the host is redeeming or syncing. Entry type 1 is a header, type
 * 3 is the wheel, and anything else is a store item.
 */
public final class DataBufferStoreFragment extends BaseFragment implements DataRecordCallbacks {
  
  /*
   * Members
   */
  // The list of store items (pre-populated with headers)
  List<StoreItemEntry> storeItems = new ArrayList<>();
  // Keep track of loading/final
  private boolean isLoading = false;
  // Child elements
  private View contentContainer;
  private View progressContainer;
  private TextView progressDescription;
  private RecyclerView itemRecycler;
  private StoreAdapter storeAdapter;
  // Callback to Host
  private StoreItemCallbacks storeHost;
  
  /*
   * Fragment Callbacks
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
   return inflater.inflate(R.layout.fragment_data_buffer_store, container, false);
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    
    // Find our container for information AND the loading container
    contentContainer = view.findViewById(R.id.container);
    progressContainer = view.findViewById(R.id.progress_circular);
    progressDescription = (TextView) progressContainer.findViewById(R.id.progress_description);
    
    itemRecycler = (RecyclerView) view.findViewById(R.id.store_item_container);
    
    // The adapter receives the storeItems instance itself. Later reloads clear and refill that
    // same list, so the field must not be reassigned after this.
    storeAdapter = new StoreAdapter(getActivity(), loadStoreItems(false), this);

    // Fills the list and notifies the adapter, unless a redeem or sync is running.
    refreshState();

    GridLayoutManager glm = new GridLayoutManager(getActivity(), 3);
    // getSpanSize indexes storeItems directly, so list positions must match adapter positions.
    // Headers and the wheel take 3 spans and items take 1.
    glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        // Headers (type 1) and the wheel of fortune entry (type 3) span the whole row
        return (storeItems.get(position).type == 1 || storeItems.get(position).type == 3) ? 3 : 1;
      }
    });
    itemRecycler.setItemAnimator(new DefaultItemAnimator());
    itemRecycler.setLayoutManager(glm);
    itemRecycler.setAdapter(storeAdapter);
  }
  
  @Override
  public void onAttach(Context context) {
    // refreshState, loadStoreItems, onEntryClicked and getPointsBalance use storeHost without a null
    // check, so the host must implement StoreItemCallbacks.
    super.onAttach(context);
    // Require IDataBufferStoreActivity to be implemented in the Activity attaching us
    if (context instanceof StoreItemCallbacks)
      this.storeHost = (StoreItemCallbacks) context;
    else
      Logger.error("DataBufferStoreFragment", "Activity attaching this fragment should implement IDataBufferStoreActivity");
  }
  
  @Override
  public void onDetach() {
    super.onDetach();
    this.storeHost = null;
  }
  
  /*
   * Public methods (outside user input or lifecycle)
   */
  /**
   * Refresh the contents list with the latest buffer state.
   */
  public void refreshState() {
    if (isAdded()) {
      boolean isRedeeming = storeHost.syncIsDataBufferRedeemRequestRunning();
      boolean isSyncing = storeHost.syncIsDataBufferSyncInProgress();
      // Set as loading if a) redeeming OR b) syncing the buffer
      if (isRedeeming || isSyncing) {
        // If both are running, the redeeming message wins.
        int loadingResId = isRedeeming ? R.string.DataBuffer_Store_Redeeming_Item : R.string.DataBuffer_Store_Updating_Balance;
        setLoading(true, getString(loadingResId));
      }
      // Otherwise, make sure to mask loading
      else {
        setLoading(false, null);
      }

      // Reload the store items once nothing is loading
      if (!isLoading) {
        // The list is rebuilt only when nothing is loading. The return value is ignored because it
        // is the same list the adapter already holds.
        loadStoreItems(true);

        storeAdapter.pointsBalance = storeAdapter.listener.getPointsBalance();
        // Notifies a full data change, so every entry and the balance redraw.
        storeAdapter.notifyDataSetChanged();
      }
    }
  }
  
  public void setLoading(boolean loading, String loadingText) {
    // Container visibility flips only on a state change. The description is always set, and a null
    // text becomes "".
    if (isLoading != loading) {
      contentContainer.setVisibility(loading ? View.GONE : View.VISIBLE);
      progressContainer.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
    // We always commit the loading description separate from the bool state
    progressDescription.setText(loadingText != null ? loadingText : "");
    isLoading = loading;
  }
  
  /*
   * Util
   */
  /**
   * Loads the store items list based on the current Collection. If the collection is not initialized, create it.
   * @param force If true, force the updates regardless if the list has been loaded previously or not.
   */
  private List<StoreItemEntry> loadStoreItems(boolean force) {
    // Load the store items now
    if (force || this.storeItems == null) {
      // Clear the existing items and re-load UNLESS the items have never been initialized
      if (this.storeItems != null) {
        this.storeItems.clear();
      } else {
        this.storeItems = new ArrayList<>();
      }
      // Cache categories in order to display category headers to the user per each new item
      String lastCategory = "";
      // A header is added whenever the type differs from the previous item's, so items must arrive
      // grouped. For example, types data, data, credit, data give three headers. An unknown type
      // gets a header with empty text, and a null type throws.
      for (StoreItem item : storeHost.getStoreItems()) {
        if (!item.getType().equals(lastCategory)) {
          // Header types are hard coded categories configured here in the client
          String header;
          switch (item.getType()) {
            case "data": header = getString(R.string.DataBuffer_Store_Item_Data_Header); break;
            case "credit": header = getString(R.string.DataBuffer_Store_Item_Credit_Header); break;
            default: header = ""; break;
          }
          // Add the new header entry (type 1) to our list
          storeItems.add(new StoreItemEntry(1, header));
        }
        // Add a new entry for the item that is on sale
        storeItems.add(new StoreItemEntry(item));
        lastCategory = item.getType();
      }
    }
    // Wheel of fortune entry (type 3)
    if (!storeHost.isWheelOfFortuneClicked()){
      String label = getString(R.string.DataBuffer_Store_WheelOfFortuneItem);
      storeItems.add(new StoreItemEntry(3, label));
    }
    return storeItems;
  }
  
  /*
   * DataRecordCallbacks
   */
  /**
   * Handles a selected store entry.
   */
  @Override
  public void onEntryClicked(StoreItemEntry record) {
    // The wheel entry reports the tap, then opens its info page. Headers (type 1) ignore taps,
    // and every other entry goes to the host.
    if (record.type == 3) {
      storeHost.onWheelOfFortuneClicked();
      
      // Navigate to wof info page
      Intent intent = new Intent(getActivity(), DataBufferInfoPageActivity.class);
      intent.putExtra("info.page.type", DataBufferInfoPageActivity.InfoPageType.WheelOfFortune);
      startActivity(intent);
    }
    else if (record.type != 1) {
      // Pass the selected store item to the host
      storeHost.selectStoreItem(record.item);
    }
  }
  
  @Override
  public int getPointsBalance() {
    return storeHost.getPointsBalance();
  }
  
}

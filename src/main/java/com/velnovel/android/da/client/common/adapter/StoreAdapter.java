/*
 * Renders store entries in a RecyclerView, with each entry's own type field choosing the layout: a
 * header, a gamble row, or a grid item for any other value. Every holder registers itself on its
 * root view when created and forwards the entry bound at tap time to
 * DataRecordCallbacks.onEntryClicked, header rows included. Grid items are dimmed and disabled
 * when their price exceeds pointsBalance. That balance is read from the listener at construction
 * and again on each bind, so updating it shows only after rows rebind.
 */
package com.velnovel.android.da.client.common.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.StoreItemEntry;
import com.velnovel.android.da.client.common.interfaces.DataRecordCallbacks;

import java.util.List;

public final class StoreAdapter extends RecyclerView.Adapter {

    /**
     * Types
     */
    private static final int HEADER_TYPE = 1;
    /**
     * Compared with StoreItemEntry.type; any other value, such as 2, falls through to the grid
     * layout.
     */
    private static final int GAMBLE_TYPE = 3;

    private List<StoreItemEntry> items;
    private LayoutInflater inflater;
    public DataRecordCallbacks listener;
    public int pointsBalance;

    private Context context;

    public StoreAdapter(Context context, List<StoreItemEntry> items, DataRecordCallbacks listener) {

        this.listener = listener;
        this.context = context;
        this.items = items;
        // The listener must be non-null here, although onClick checks it for null later.
        this.pointsBalance = this.listener.getPointsBalance();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the entry's own type field, so the entries themselves decide the
        // layout.
        return items.get(position).type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        StoreItemViewHolder viewHolder;
        View v;

        LayoutInflater inflater = getInflater();

        switch (viewType) {
            case HEADER_TYPE:
                v = inflater.inflate(R.layout.data_buffer_store_type_header, parent, false);
                viewHolder = new HeaderViewHolder(v);
                break;
            case GAMBLE_TYPE:
                v = inflater.inflate(R.layout.data_buffer_store_list_item_gamble, parent, false);
                viewHolder = new GambleItemViewHolder(v);
                break;
            default:
                v = inflater.inflate(R.layout.data_buffer_store_grid_item, parent, false);
                viewHolder = new GridItemViewHolder(v);
        }

        return viewHolder;
    }

    /**
     * The cast holds because onCreateViewHolder only creates StoreItemViewHolder subclasses.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((StoreItemViewHolder)holder).bind(items.get(position));
    }

    private LayoutInflater getInflater() {

        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }

        return inflater;
    }

    /**
     * Base class for adapter views
     */
    abstract class StoreItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Item bound to view
         */
        StoreItemEntry item;

        /**
         * Root view
         */
        View rootView;

        StoreItemViewHolder(View v) {
            super(v);

            rootView = v.findViewById(R.id.root);
            // Registered once per holder; onClick reads item at tap time, so it always reports the
            // entry from the latest bind.
            rootView.setOnClickListener(this);
        }

        public void bind(StoreItemEntry item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onEntryClicked(item);
            }
        }
    }

    private final class HeaderViewHolder extends StoreItemViewHolder {

        private TextView headerText;

        HeaderViewHolder(View v) {
            super(v);
            headerText = (TextView) rootView.findViewById(R.id.header);
        }

        @Override
        public void bind(StoreItemEntry item) {
            super.bind(item);

            headerText.setText(item.name);
            this.item = item;
        }
    }

    private final class GridItemViewHolder extends StoreItemViewHolder {

        private TextView dataText;
        private TextView pointsText;

        GridItemViewHolder(View v) {
            super(v);

            dataText = (TextView) rootView.findViewById(R.id.data);
            pointsText = (TextView) rootView.findViewById(R.id.points);
        }

        @Override
        public void bind(StoreItemEntry item) {
            super.bind(item);

            dataText.setText(item.item.getTitle());
            pointsText.setText(Integer.toString(item.item.getPrice()));

            // Style based on points balance
            boolean isActive = item.item.getPrice() <= pointsBalance;

            // For example, a price of 500 with a balance of 400 disables the root and sets alpha
            // to 0.4, while a price equal to the balance stays active. A disabled root view does
            // not deliver clicks.
            rootView.setEnabled(isActive);
            rootView.setAlpha(isActive ? 1f : .4f);

            this.item = item;
        }
    }

    private final class GambleItemViewHolder extends StoreItemViewHolder {

        private TextView titleText;

        GambleItemViewHolder(View v) {
            super(v);

            titleText = (TextView) rootView.findViewById(R.id.title);
        }

        @Override
        public void bind(StoreItemEntry item) {
            super.bind(item);

            titleText.setText(item.name);
            this.item = item;
        }
    }
}

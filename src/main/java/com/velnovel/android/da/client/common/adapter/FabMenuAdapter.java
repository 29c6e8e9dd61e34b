/*
 * Adapts a list of LabelledLimit entries to rows of the FAB popup menu. Each row shows the entry's
 * label as its title and, in an IcomoonIcon view, a string resource looked up by the entry's limit
 * value. getView reuses a recycled row only when its tag holds a FabMenuItemViewHolder; otherwise
 * it inflates a new row and tags it with a holder, so findViewById runs once per row.
 */
package com.velnovel.android.da.client.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.LabelledLimit;
import com.velnovel.android.da.client.common.view.IcomoonIcon;

import java.util.List;

public final class FabMenuAdapter extends ArrayAdapter<LabelledLimit>
{
    private Context context;
    private List<LabelledLimit> items;
    private int layoutResId;

    public FabMenuAdapter(Context context, List<LabelledLimit> listChoices)
    {
        super(context, R.layout.fab_popup_menu_item, listChoices);
        this.context = context;
        this.items = listChoices;
        this.layoutResId = R.layout.fab_popup_menu_item;
    }

    @Override
    public final View getView(int position, View view, ViewGroup viewGroup)
    {
        FabMenuItemViewHolder viewHolder;
        // The instanceof check also rejects a recycled view that has no tag or carries some other
        // tag, and inflates a new row for it instead.
        if (view != null && view.getTag() instanceof FabMenuItemViewHolder) {
            viewHolder = (FabMenuItemViewHolder) view.getTag();
        } else {
            view = LayoutInflater.from(context).inflate(layoutResId, viewGroup, false);
            viewHolder = new FabMenuItemViewHolder(view);
            view.setTag(viewHolder);
        }

        LabelledLimit labelledLimit = items.get(position);

        viewHolder.title.setText(labelledLimit.label);
        // limit is used as a string resource id, so it must name an existing string, or getString
        // throws Resources.NotFoundException.
        viewHolder.icon.setText(context.getString(labelledLimit.limit));

        return view;
    }

    @Override
    public final int getCount()
    {
        // Counts the same list that was handed to the superclass constructor.
        return items.size();
    }

    private final class FabMenuItemViewHolder
    {
        TextView title;
        IcomoonIcon icon;

        FabMenuItemViewHolder(View view)
        {
            title = (TextView) view.findViewById(R.id.title);
            icon = (IcomoonIcon) view.findViewById(R.id.icon);
        }
    }
}

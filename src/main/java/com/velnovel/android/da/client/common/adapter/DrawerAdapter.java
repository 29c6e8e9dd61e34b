/*
 * Feeds a RecyclerView drawer from a list of ConditionRule items. Each item's type field picks one
 * of two row layouts, and a view holder binds the item to that row. The constructor resolves the
 * theme drawables and colors once, and every ItemViewHolder shares them. setSelectedKey marks the
 * current item by writing each item's dismissed flag, and bind later reads that flag to pick
 * selected or normal colors. Row clicks go to the ApplicationCallbacks listener: an ordinary row
 * opens the item's state, and the share row reports a share click.
 */
package com.velnovel.android.da.client.common.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.ConditionRule;
import com.velnovel.android.da.client.common.interfaces.ApplicationCallbacks;
import com.velnovel.android.da.client.common.utils.RowViewFactory;

import java.util.List;

public final class DrawerAdapter extends RecyclerView.Adapter
{
    ApplicationCallbacks listener;
    Context context;
    Drawable warningBadge;
    Drawable badge;

    int normalTitleColor;
    int normalIconColor;
    int selectedTitleColor;
    int selectedIconColor;

    private List<ConditionRule> items;
    private LayoutInflater inflater;
    private String selectedKey;

    public DrawerAdapter(Context context, List<ConditionRule> items, ApplicationCallbacks listener, String currentState)
    {
        this.listener = listener;
        this.context = context;
        this.items = items;
        // This must run after items is assigned, because setSelectedKey walks that list; a null
        // list here would throw.
        setSelectedKey(currentState);
        // Drawables and colors are looked up from theme attributes once here and reused by every
        // bound row, rather than resolved on each bind.
        warningBadge = RowViewFactory.getThemeDrawable(context, R.attr.warning_badge_circle_outlined);
        badge = RowViewFactory.getThemeDrawable(context, R.attr.badge_circle_outlined);
        normalTitleColor = RowViewFactory.resolveThemeAttribute(context, R.attr.color_primary_2);
        normalIconColor = RowViewFactory.resolveThemeAttribute(context, R.attr.drawer_default_icon_color);
        selectedTitleColor = RowViewFactory.resolveThemeAttribute(context, R.attr.color_primary_1);
        selectedIconColor = RowViewFactory.resolveThemeAttribute(context, R.attr.drawer_primary_icon_color);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        BaseViewHolder viewHolder;
        // The viewType comes from getItemViewType, which returns the item's type field. A value of
        // 1 inflates the share row; any other value falls back to the regular item row.
        switch (viewType) {
            // Share row
            case 1: {
                View view = getInflater().inflate(R.layout.drawer_list_item_share, parent, false);
                viewHolder = new ShareViewHolder(view);
                break;
            }
            default: {
                View view = getInflater().inflate(R.layout.drawer_list_item, parent, false);
                viewHolder = new ItemViewHolder(view);
            }
        }

        return viewHolder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
    {
        // The cast holds because onCreateViewHolder only creates BaseViewHolder subclasses, and
        // the bind call then dispatches to the subclass override.
        BaseViewHolder viewHolder = (BaseViewHolder) holder;
        viewHolder.bind(items.get(position));
    }

    @Override
    public final int getItemViewType(int position)
    {
        return items.get(position).type;
    }

    @Override
    public final int getItemCount()
    {
        return items.size();
    }

    /**
     * Created on first use and kept for every later inflation.
     */
    private LayoutInflater getInflater()
    {
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }
        return inflater;
    }

    /**
     * Every item whose state.label equals the key gets dismissed set to true, and all other items
     * are cleared. A null key marks none. Nothing here notifies the adapter, so rows already on
     * screen keep their old colors until they are rebound.
     */
    public final void setSelectedKey(String selectedKey)
    {
        this.selectedKey = selectedKey;

        for (ConditionRule conditionRule : items) {
            conditionRule.dismissed = conditionRule.state.label.equals(this.selectedKey);
        }
    }

    /**
     * VIEW HOLDERS
     */

    public class BaseViewHolder extends RecyclerView.ViewHolder
    {

        protected final View rootView;
        protected final View divider;
        private ConditionRule item;

        public BaseViewHolder(View view)
        {
            super(view);
            this.rootView = view;
            divider = view.findViewById(R.id.divider);
        }

        public void bind(ConditionRule item)
        {
            this.item = item;
            // The divider shows only for enabled items. It is set on every bind so that a recycled
            // row never keeps the previous item's visibility.
            divider.setVisibility(item.enabled ? View.VISIBLE : View.GONE);
        }
    }

    public final class ItemViewHolder extends BaseViewHolder
    {

        private final TextView titleView;
        private final TextView iconView;
        private final View badgeView;
        private final TextView newFeatureBadge;

        public ItemViewHolder(View view)
        {
            super(view);
            titleView = (TextView) view.findViewById(R.id.nav_item_title);
            iconView = (TextView) view.findViewById(R.id.nav_item_icon);
            badgeView = view.findViewById(R.id.nav_item_badge);
            newFeatureBadge = (TextView) view.findViewById(R.id.new_feature_badge);
        }

        @Override
        public final void bind(final ConditionRule item)
        {
            super.bind(item);

            // Text
            titleView.setText(item.title);
            iconView.setText(item.description);

            // State
            if (item.dismissed) {
                titleView.setTextColor(selectedTitleColor);
                iconView.setTextColor(selectedIconColor);
            } else {
                titleView.setTextColor(normalTitleColor);
                iconView.setTextColor(normalIconColor);
            }

            // Priority 1 uses the warning badge drawable and priority 2 the plain one. The check
            // after this switch then decides the final visibility: the badge shows for any nonzero
            // priority and is hidden for 0.
            switch (item.priority) {
                case 1:
                    setBadge(warningBadge);
                    break;
                case 2:
                    setBadge(badge);
                    break;
                default:
                    badgeView.setVisibility(View.GONE);
            }

            if (item.priority == 0) {
                badgeView.setVisibility(View.GONE);
            } else {
                badgeView.setVisibility(View.VISIBLE);
            }

            // The new-feature badge shows only for repeating items; its text is reset to the New
            // string on each bind.
            newFeatureBadge.setVisibility(item.repeating ? View.VISIBLE : View.GONE);
            newFeatureBadge.setText(context.getResources().getString(R.string.New));

            // A new listener is attached on each bind and captures this item, so a recycled row
            // opens the state of the item it currently shows.
            rootView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listener.openScreen(item.state);
                }
            });
        }

        private void setBadge(Drawable drawable)
        {
            // setBackground exists from API 16 (Jelly Bean); older platforms need the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                badgeView.setBackground(drawable);
            } else {
                badgeView.setBackgroundDrawable(drawable);
            }

            badgeView.setVisibility(View.VISIBLE);
        }
    }

    public final class ShareViewHolder extends BaseViewHolder
    {
        private final View shareButton;

        public ShareViewHolder(View view)
        {
            super(view);

            shareButton = view.findViewById(R.id.BtnShareApp);
        }

        @Override
        public final void bind(final ConditionRule item)
        {
            super.bind(item);

            // The share button gets a fresh listener on each bind; it ignores the item and only
            // reports the share click.
            shareButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    listener.onShareClicked();
                }
            });
        }
    }
}

/*
 * Binds AppItem entries to rows of a checkbox, title and icon layout, and checks a row when its
 * item carries a rule. getView reuses a recycled row when it is given one, inflating the layout
 * otherwise, and fills the row from the item's app version. loadIcon maps a few fixed package
 * names to bundled drawables and asks the PackageManager for all others, falling back to bundled
 * icons when the package is not installed. Every row reports itself enabled.
 */
package com.velnovel.android.da.client.common.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.AppItem;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;

import java.util.List;

/**
 * An ArrayAdapter to display a checkable list of {@link AppItem}'s with their icons.
 */
public final class AppListAdapter extends ArrayAdapter<AppItem>
{
    private Context            context;
    private Resources          resources;
    /**
     * Obtained lazily by loadIcon on the first lookup that needs it.
     */
    private PackageManager     packageManager;
    private int                layoutResId = R.layout.row_checkbox_icon;
    /**
     * Obtained lazily for the first row that has to be inflated.
     */
    private LayoutInflater     inflater;

    public AppListAdapter(Context context, List<AppItem> appItems)
    {
        super(context, R.layout.row_checkbox_icon, appItems);

        this.context = context;
        this.resources = context.getResources();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;

        AppItem appItem;
        // A recycled row is rebound in place; only a new row is inflated, with attachToRoot false
        // so that the list attaches it.
        if (view == null)
        {
            if (inflater == null)
            {
                inflater = LayoutInflater.from(context);
            }

            view = inflater.inflate(layoutResId, parent, false);
        }

        appItem = getItem(position);
        // A null item leaves a recycled row showing its previous contents.
        if (appItem != null)
        {
            TextView title = (TextView) view.findViewById(R.id.title);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);

            // The checkbox reflects only whether the item has a rule, and it is made non-focusable
            // so taps reach the list row rather than the checkbox.
            boolean isChecked = appItem.rule != null;
            checkBox.setChecked(isChecked);
            checkBox.setFocusable(false);
            checkBox.setFocusableInTouchMode(false);
            title.setText(appItem.appVersion.getLocalizedDisplayName());
            icon.setImageDrawable(loadIcon(appItem));
        }

        view.setEnabled(true);

        return view;
    }

    @Override
    public final boolean areAllItemsEnabled()
    {
        return true;
    }

    @Override
    public final boolean isEnabled(int position)
    {
        return true;
    }

    /** Returns the icon for a specific app. */
    private Drawable loadIcon(AppItem appItem)
    {
        Drawable icon;
        String packageName = appItem.appVersion.getApp().getPackageName();
        try
        {
            // Four pseudo package names use bundled icons: the media name gets the streaming icon
            // and the other three get the OS services icon.
            if (StringUtils.equals(packageName, "OS Services"))
            {
                icon = resources.getDrawable(R.drawable.ic_os_services);
            }
            else if (StringUtils.equals(packageName, "system.media"))
            {
                icon = resources.getDrawable(R.drawable.ic_streaming_media);
            }
            else if (StringUtils.equals(packageName, "Wifi Tethering"))
            {
                icon = resources.getDrawable(R.drawable.ic_os_services);
            }
            else if (StringUtils.equals(packageName, "Usb Tethering"))
            {
                icon = resources.getDrawable(R.drawable.ic_os_services);
            }
            else
            {
                if (packageManager == null)
                {
                    packageManager = context.getPackageManager();
                }

                // getApplicationIcon throws NameNotFoundException when no such package is
                // installed, and the catch below handles that case.
                icon = packageManager.getApplicationIcon(packageName);
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Logger.format("Lookup default icon for [%s]", packageName);

            // Unmatched names starting with "system.", such as "system.foo", get the OS services
            // icon, and anything else gets the default app icon; "system.media" itself never
            // reaches here because it is matched above.
            if (packageName.startsWith("system."))
            {
                icon = resources.getDrawable(R.drawable.ic_os_services);
            }
            else
            {
                icon = resources.getDrawable(R.drawable.ic_default_app);
            }
        }

        return icon;
    }

}

package com.velnovel.android.da.client.common.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

public class BaseFragment extends Fragment
{
    protected Resources resources;
    protected View rootView;
    protected Resources.Theme theme;
    protected TypedValue typedValue;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        resources = getResources();
    }

    /**
     * Detaches background drawables and empties view groups before the view is destroyed.
     */
    @Override
    public void onDestroyView()
    {
        View layoutView = getView();
        if (layoutView != null)
        {
            recycleViews(layoutView);
        }

        super.onDestroyView();
        System.gc();
    }

    /**
     * Perform recycling on the supplied view
     * @param view
     * 		The {@link View} to recycle
     */
    private void recycleViews(View view)
    {
        // A drawable's callback refers to its view, so clearing it drops that reference.
        Drawable backgroundDrawable = view.getBackground();
        if (backgroundDrawable != null)
        {
            backgroundDrawable.setCallback(null);
        }

        // AdapterView throws on removeAllViews, so adapter views are left as they are. Children
        // are recursed into before their group is emptied.
        if (view instanceof ViewGroup && !(view instanceof AdapterView))
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                recycleViews(group.getChildAt(i));
            }
            group.removeAllViews();
        }
    }

    /**
     * Quick store a string in SharedPreferences
     * @param key
     *  The key for the value
     * @param value
     *  Value to store
     */
    @SuppressLint("CommitPrefEdits")
    protected final void putPreference(String key, String value) {
        // Uses the activity's private preferences, so every fragment in that activity shares these
        // keys. commit writes synchronously.
        SharedPreferences.Editor ed = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
        ed.putString(key, value);
        ed.commit();
    }

    /**
     * Get a stored String value from SharedPreferences or return null if it isn't there
     * @param key
     *  The key to get
     * @return
     *  The value stored there, or null
     */
    protected final String getPreference(String key) {
        return getPreferenceOrDefault(key, null);
    }

    /**
     * Get a stored String value from SharedPreferences or return the default value if it isn't there
     * @param key
     *  The key to get
     * @param defaultValue
     *  The value to return if nothing is stored
     * @return
     *  The value stored there, or defaultValue
     */
    protected final String getPreferenceOrDefault(String key, String defaultValue) {
        return getActivity().getPreferences(Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    /**
     * Resolve an attribute in the activity's theme.
     *
     * @param attrId
     *    an attribute id in the theme.
     * @return
     *    The data of the resolved attribute.
     */
    public final int getThemeAttributeValue(int attrId) {
        // theme and typedValue are created once and reused for every call. The returned int is
        // read out of the shared TypedValue.
        if (theme == null) {
            theme = getActivity().getTheme();
            typedValue = new TypedValue();
        }
        theme.resolveAttribute(attrId, typedValue, true);
        return typedValue.data;
    }
}

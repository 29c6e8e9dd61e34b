package com.velnovel.android.da.client.common.interfaces;

import android.widget.CheckBox;

import com.velnovel.android.da.client.common.data.AppItem;

import java.util.List;

/**
 * Supplies AppItem rows and binds a CheckBox for each list position.
 */
public interface CheckBoxListCallbacks
{
    void bindCheckBox(int position, CheckBox checkBox);

    List<AppItem> getItems();
}

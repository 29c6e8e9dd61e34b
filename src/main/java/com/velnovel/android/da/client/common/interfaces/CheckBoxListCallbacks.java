package com.velnovel.android.da.client.common.interfaces;

import android.widget.CheckBox;

import com.velnovel.android.da.client.common.data.AppItem;

import java.util.List;

/**
 * Supplies AppItem rows and handles a tap on the row at a list position, with its CheckBox.
 */
public interface CheckBoxListCallbacks
{
    void onItemClicked(int position, CheckBox checkBox);

    List<AppItem> getItems();
}

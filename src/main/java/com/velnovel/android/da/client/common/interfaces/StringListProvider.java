package com.velnovel.android.da.client.common.interfaces;

import java.util.List;

/**
 * Supplies a list of name strings.
 */
public interface StringListProvider
{
    List<String> getNames();
}

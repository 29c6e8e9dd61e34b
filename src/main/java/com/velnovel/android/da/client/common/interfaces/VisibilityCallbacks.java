package com.velnovel.android.da.client.common.interfaces;

/**
 * Visibility flag with a getter and setter.
 */
public interface VisibilityCallbacks
{
    boolean isVisible();

    void setVisible(boolean visible);
}

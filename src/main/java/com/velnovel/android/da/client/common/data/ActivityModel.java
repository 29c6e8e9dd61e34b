package com.velnovel.android.da.client.common.data;

/**
 * What a screen shows, as a value: a screen reloads when its new model does not equal the last
 * one. Subclasses define equals and hashCode.
 */
public abstract class ActivityModel
{
}

/*
 * Empty marker interface with no methods; implementing it adds no behavior.
 */
package com.velnovel.android.da.client.common.interfaces;

public interface EmptyMarker
{

}

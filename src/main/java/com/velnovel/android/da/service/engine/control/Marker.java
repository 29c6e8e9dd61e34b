package com.velnovel.android.da.service.engine.control;

/**
 * Empty interface to "mark" a special kind of object
 */
public interface Marker
{

}

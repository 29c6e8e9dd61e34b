package com.velnovel.android.da.service.engine.monitor.location;

/**
 * Location client used when Google services are not suppressed.
 *
 */
public final class FusedLocationClient extends LocationClient {

}

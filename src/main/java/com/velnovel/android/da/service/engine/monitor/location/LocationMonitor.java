package com.velnovel.android.da.service.engine.monitor.location;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.velnovel.android.da.common.sdk.entities.CheckInReasonEnum;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.enums.IntentTypeEnum;
import com.velnovel.android.da.common.util.AppOpsUtil;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.service.engine.stats.BaseStatsCollector;
import com.velnovel.android.da.service.engine.stats.DataUsageCollector;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.control.RetryPolicy;
import com.velnovel.android.da.service.engine.control.listeners.ListenerRegistry;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.core.events.MonitorListener;
import com.velnovel.android.da.service.engine.states.CollectorType;
import com.velnovel.android.da.service.engine.monitor.BaseMonitor;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreManager;
import com.velnovel.android.da.service.engine.timer.TimerManager;
import com.velnovel.android.da.service.engine.timer.TimerTask;

/**
 * Performs requests for location updates. Maintains
 * location clients and manages listeners to location
 * changes. 
 * 
 */
public class LocationMonitor extends BaseMonitor implements ListenerRegistry
{

  //------------------------------------------------------------------------------
  // Members
  //------------------------------------------------------------------------------
  // statics
  private static volatile LocationMonitor instance = null;
  /**
   * Set in onEngineReady. Clients built before then would get null.
   */
  private static Context appContext;

  // instance
  public StoreFacade settingsStore;

  private LocationContextReceiver locationReceiver;

  private LocationManagerClient networkClient;
  private LocationClient activeClient;
  private FusedLocationClient fusedClient;

  /**
   * scheduler3 is the monitor's own handler. Messages posted to it are handled in processMessage2.
   */
  private Handler scheduler3;
  private TimerTask scheduler;
  private TimerManager taskRunner;
  private RetryPolicy scheduledTask;

  private Location bestLocation;
  private com.velnovel.android.da.common.sdk.entities.Location lastKnownLocation;

  private DataUsageCollector dataUsageCollector;

  private boolean enabled;
  /**
   * Uses elapsedRealtime, so wall-clock changes do not affect staleness.
   */
  private long lastFixTime = 0;
  /**
   * -1 means no known location id. It is set on release and when no location is accurate enough.
   */
  private int currentState = -1;
  /**
   * Guards bestLocation, lastKnownLocation and lastFixTime between processLocationChange and
   * message 1.
   */
  private final Object lock2 = new Object();

  //------------------------------------------------------------------------------
  // Basic Methods
  //------------------------------------------------------------------------------
  /**
   * Implements the singleton pattern. Use this method to
   * obtain an instance of this class.
   *
   * @return a valid instance of the LocationMonitor.
   */
  public static LocationMonitor getInstance()
  {
    //Standard singleton check
    if (instance == null)
    {
      synchronized(LocationMonitor.class)
      {
        if (instance == null)
          instance = new LocationMonitor();
      }
    }
    return instance;
  }

  private BaseStatsCollector planModeListener = new BaseStatsCollector()
  {

    @Override
    public final void setPlanMode(PlanModeTypeEnum planMode)
    {
      // Only a switch to Mobile triggers reactivation. Other plan modes are ignored.
      if (planMode == PlanModeTypeEnum.Mobile)
      {
        // Reactivate from the last known location
        sendMessage2(9, null);
      }
    }

    @Override
    public final void start() {
      // no-op...
    }
    
    @Override
    public final void stop() {
      // no-op...
    }
  };
  
  @Override
  public final void onEngineReady(Engine engine) {
    
    super.onEngineReady(engine);
    
    // With no best location, the first one received is always accepted.
    bestLocation = null;
    appContext = getEngine().getContext();
    settingsStore = PersistentStoreManager.getInstance();
    
    scheduler3 = super.getScheduler();
    taskRunner = TimerManager.getInstance();
    // The periodic timer posts what 8, the poll handled in processMessage2.
    scheduler = new TimerTask(scheduler3, 8);
    
    // Starting as disabled makes updateLocationSource see a change when location is on, so clients
    // and the timer get built.
    enabled = false;
    updateLocationSource();
    dataUsageCollector = (DataUsageCollector)engine.getCollector(CollectorType.DataUsageCollector);
    dataUsageCollector.addEntry(planModeListener);

    //update location availability
    updateReceiver(true);
    
    // Iterates the listeners without notifying them
    synchronized (listeners) {
      for (Object listener : listeners) {}
    }
  }
  
  //------------------------------------------------------------------------------
  // Overrides
  //------------------------------------------------------------------------------
  @Override
  public final void run2() {
    
    // Clients and the timer are released only after the base loop has run its shutdown.
    stopAndWait();
    
    super.run2();
    releaseResources();
    
    updateReceiver(false);
    
    // Iterates the listeners without notifying them
    synchronized (listeners) {
      for (Object listener : listeners) {}
    }
  }

  /**
   * True while location tracking is switched on (preference set and permission granted).
   */
  public final boolean isEnabled() {
    return enabled;
  }

  private void updateReceiver(boolean enable) {
    
    // Any existing receiver is unregistered first, so repeated calls never leave two registered. A
    // receiver that is already unregistered raises IllegalArgumentException, which is logged and
    // ignored.
    if (locationReceiver != null) {
      LocationContextReceiver receiver = locationReceiver;
      try {
        receiver.context.getContext().unregisterReceiver(receiver);
      } catch (IllegalArgumentException e) {
        Logger.error("LocationContextReceiver",
            "Caught an IllegalArgumentException while unregistering receiver. Ex: " + e.getMessage());
      }
      locationReceiver = null;
    }
    
    if (enable) {
      locationReceiver = new LocationContextReceiver(getEngine());
    }
  }
  
  @Override
  public final Looper getLooper() {
    return super.getLooper();
  }
  
  @Override
  public final Handler getScheduler() {
    return super.getScheduler();
  }

  private void releaseResources() {

    // Clients are cancelled before being dropped, so their pending updates and timeouts are
    // removed.
    if (fusedClient != null) {
      fusedClient.cancelTimeout();
      fusedClient = null;
    }

    if (networkClient != null) {
      networkClient.cancelTimeout();
      networkClient = null;
    }

    if (scheduledTask != null) {

      // The timer is stopped and removed before the reference is dropped, so no further poll
      // messages are posted.
      TimerManager.stopTimer(scheduledTask);
      TimerManager.removeTimer(scheduledTask);
      scheduledTask = null;
    }

    // Listeners hear of this only if a location id was known.
    setState(-1);
    activeClient = null;
  }

  //------------------------------------------------------------------------------
  // Public Methods/Overrides
  //------------------------------------------------------------------------------
  /**
   * Responsible for managing which client should
   * be used to poll for location data. When the enabled
   * state of location (preference and permission) has
   * changed, all clients are released and, if enabled,
   * recreated.
   */
  public final void updateLocationSource() {

    // Check whether the preference has been enabled and the fine location permission is granted
    final boolean isLocationEnabled = (settingsStore.getIntValue("map_location", 1) != 0)
        && (android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

    // Nothing happens unless the enabled state flips, so repeated calls do not rebuild clients or
    // the timer.
    if (enabled != isLocationEnabled)
    {
      // Enabled state has changed
      enabled = !enabled;

      // Release all resources, regardless of state (were on or off?)
      releaseResources();

      if (enabled)
      {
        // Bootstrap SDK clients
        networkClient = new LocationManagerClient(this, appContext);
        if (settingsStore.getIntValue("are_google_services_suppressed", 0) == 0) {
          // The fused client is currently not used
          fusedClient = new FusedLocationClient();
          fusedClient = null;
        }

        // Create the schedule
        scheduledTask = TimerManager.createPeriodicTimer(scheduler, 1000L, LocationIntervals.updateInterval);

        TimerManager.startTimerAligned(scheduledTask, false);

        if (fusedClient != null)
        {
          // Message 2 tries the fused client. Message 3 starts the network client.
          scheduler3.sendMessage(scheduler3.obtainMessage(2));
          activeClient = fusedClient;
        }
        else
        {
          // Fall back to Network Location Provider
          scheduler3.sendMessage(scheduler3.obtainMessage(3));
          activeClient = networkClient;
        }

      }

      // Availability is recomputed on every flip, whether location turned on or off.
      updateLocationAvailability();
      
      new StringBuilder("CURRENT LOCATION CLIENT : ").append(activeClient == null ? "null" : activeClient.toString());
    }
  }
  
  /**
   * @return true if location is enabled and the last 
   * location fix is still valid based on the stale
   * threshold. 
   */
  private boolean isLocationFresh() {
    
    synchronized (lock2) {
      // Example: with a staleThreshold of 1800000 ms, a location received at elapsed 10000000
      // stays fresh until 11800000.
      return enabled && ((SystemClock.elapsedRealtime() - lastFixTime) < LocationIntervals.staleThreshold);
    }
  }

  private void setState(int state) {
    
    // Listeners are notified only when the location id actually changes.
    if (currentState != state) {
      currentState = state;
      //Notify listeners
      synchronized (listeners) {
        if (listeners.size() > 0) {
          for (MonitorListener listener : listeners) {
            ((LocationStateListener) listener).onStateChanged();
          }
        }
      }
    }
  }
  
  /**
   * @return lastKnownLocation if the location fix is 
   * not stale, null otherwise. 
   */
  public final com.velnovel.android.da.common.sdk.entities.Location getLastLocation () {
    // Returns null while disabled or stale, even though lastKnownLocation is kept.
    return isLocationFresh() ? lastKnownLocation : null;
  }

  //--------------------------------------------------
  @Override
  protected final void processMessage2(Message msg) {
    
    new StringBuilder("received msg: ").append(msg.what);
    super.processMessage2(msg);

    switch (msg.what)
    {
    case 1: // best location changed
    {
      synchronized (lock2) {

    	// Stays -1 when no location was accurate enough, which puts the state into "no location".
    	int i = -1;  
        if (bestLocation != null) {
          // Round coordinates to the nearest 4 arcseconds
          GeoLocation.Builder builder = new GeoLocation.Builder(roundCoordinate(bestLocation.getLatitude()), 
              roundCoordinate(bestLocation.getLongitude()), 4);

          builder.accuracy = bestLocation.getAccuracy();
          builder.time = bestLocation.getTime(); //Best location time
          builder.provider = "";
          GeoLocation nGL = builder.build();

            // The lookup uses rounded coordinates, so locations in the same 4-arcsecond cell reuse
            // one stored Location and its id.
            com.velnovel.android.da.common.sdk.entities.Location location = settingsStore.getLocation(nGL.getLatitude(), nGL.getLongitude());
          if (location == null) {
              location = new com.velnovel.android.da.common.sdk.entities.Location(nGL.getLatitude(), nGL.getLongitude(), nGL.time);
              // A failed save is only logged. The new location is still used.
              if (!settingsStore.saveLocation(location)) {
            	  Logger.error(LocationMonitor.class.getSimpleName(), "Something went wrong when writing new location to database");
              }
          }
          // Otherwise just use the existing DbId (set as PK when loading)
          location.setAccuracy((float)nGL.accuracy);
          i = location.getId();

          lastKnownLocation = location;
        }

        setState(i);
      }

    }
    break;
    case 2: // switch to the fused client
    {
      // The network client is cancelled first so only one client has a pending request.
      networkClient.cancelTimeout();

      if (fusedClient != null && fusedClient.requestNetwork()) {
        activeClient = fusedClient;
        return;
      }

      scheduler3.sendMessage(scheduler3.obtainMessage(3));
    }
    break;
    case 3: // switch to the network client
    {
      if (fusedClient != null)
      {
        fusedClient.cancelTimeout();
      }

      // The result is ignored. The network client becomes active even if its request was refused.
      networkClient.requestNetwork();
      activeClient = networkClient;
    }
    break;
    case 5: // request a network location
    {
      // Provider state is always read through networkClient, whichever client is active.
      if (networkClient.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        // Also true when a request is already pending, so no fallback is triggered then.
        if (activeClient.requestNetwork()) {
          return;
        }
      }

      // Message 7 posts 4, so a failed network request falls back to GPS.
      scheduler3.sendMessage(scheduler3.obtainMessage(7));
    }
    break;
    case 4: // request a gps location
    {
      if (networkClient.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        if (activeClient.requestGps()) {
          return;
        }
      }

      // No case handles 6, so it reaches default and the request chain ends here.
      scheduler3.sendMessage(scheduler3.obtainMessage(6));
    }
    break;
    case 7: // network request failed, try gps
    {
      super.getScheduler().sendMessage(super.getScheduler().obtainMessage(4));
    }
    break;
    case 8: // periodic poll
    {
      
      // Important: User may set this preference while running...do not poll if off
      if (activeClient == null 
          || AppOpsUtil.isLocationDenied(getContext())) return;

      // When fusedClient is null, the poll requests a location from the active client.
      if (activeClient == networkClient 
          && fusedClient != null) {

        scheduler3.sendMessage(scheduler3.obtainMessage(5));
      }
      else if (fusedClient != null)
      {
        scheduler3.sendMessage(scheduler3.obtainMessage(3));
      }
      else
      {
        scheduler3.sendMessage(scheduler3.obtainMessage(5));
      }
    }
    break;
    
    case 9: // reactivate from the last known location
      
      // Reactivation needs a client and a schedule, with no request pending.
      boolean wasReactivated = activeClient != null && scheduledTask != null && !activeClient.isRunning();
      
      if (wasReactivated) {
        
        Location l = activeClient.getLastLocation();
        if (l != null) {
          processLocationChange(l);
          
          // Restart the schedule if the location was accepted
          if ((bestLocation == l) 
              //Make sure client was not stopped...or schedule reset
              && activeClient != null && scheduledTask != null) {
            // Identity with bestLocation means processLocationChange accepted l with accuracy
            // under 120 m.
            TimerManager.stopTimer(scheduledTask);
            TimerManager.removeTimer(scheduledTask);
            scheduledTask = null;
            
            // The first poll now waits a full updateInterval after the reused location, instead of
            // the 1000 ms used at startup.
            scheduledTask = TimerManager.createPeriodicTimer(scheduler, 
                LocationIntervals.updateInterval,
                LocationIntervals.updateInterval);
            
            TimerManager.startTimerAligned(scheduledTask, false);
          }
          
          new StringBuilder("lastKnownLocation: ").append(l);
        }
      }
      break;		
      
      case 1001: // receiver intent pending
        final Intent intent = pollReceiverIntent();
        processReceiverIntent(intent);
        break;
      default:
            break;
    }
  }

  //------------------------------------------------------------------------------
  // Overrides - BaseMonitor
  //------------------------------------------------------------------------------    
  @Override
  public final void processReceiverIntent(Intent intent) {
      
      new StringBuilder("processReceiverIntent. intent: ").append(intent);
      IntentTypeEnum itt = IntentTypeEnum.fromAction(intent.getAction());
      switch (itt) {
          case LocationProviderChanged: {
              // A provider toggle updates availability only. Clients and the timer are left as
              // they are.
              updateLocationAvailability();
          }
          break;
          default:
              Logger.warn(LocationMonitor.class.getSimpleName(), Logger.format("Unexpected intent type: %s", itt.name()));
              break;
      }
  }
  
    /**
     * A check-in is recorded and listeners are notified on every call, even if availability has
     * not changed.
     */
    public final void updateLocationAvailability()
    {
    	LocationManager mgr = (LocationManager) getContext().getSystemService(android.content.Context.LOCATION_SERVICE);
        boolean mapLocationEnabled = getEngine().getEngine().getIntValue("map_location", 1) == 1;
        
        boolean providerEnabled = mgr != null && (mgr.isProviderEnabled(LocationManager.GPS_PROVIDER) || mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        boolean appOpsValue = !AppOpsUtil.isLocationDenied(getContext());
        boolean available = (providerEnabled && mapLocationEnabled && appOpsValue);
        
        CheckInReasonEnum reason = available ? CheckInReasonEnum.LocationOn : CheckInReasonEnum.LocationOff;
        getEngine().getScheduler().recordCheckIn(reason);
        
        synchronized (listeners) {
          if (listeners.size() > 0) {
            for (MonitorListener listener : listeners) {
              ((LocationStateListener) listener).onLocationAvailabilityChanged(available);
            }
          }
        }
    }

  /**
   * Rounds a coordinate in degrees toward zero to a
   * multiple of 4 arcseconds.
   *
   * @param ordinate the coordinate in degrees
   * @return the rounded coordinate in degrees
   */
  private static double roundCoordinate(double ordinate)
  {
    // Example: 45.00123° is 162004.428″, which divided by 4 is 40501.107. Truncating gives 40501,
    // so 162004″, which is 45.001111°.
    double value = ordinate * 3600.0;

    // arcseconds to round to
    double ar = 4.0;
    value /= ar;
    // The cast truncates toward zero, so negative coordinates also move toward zero. Inputs stay
    // far inside int range (at most 162000).
    int int_code = (int)value;
    int_code = int_code * (int)ar;

    // divide back to degrees
    value = int_code / 3600.0;

    return value;
  }

  /**
   * This method will evaluate whether the location included 
   * in the input parameters is a better fix than the current 
   * best. A location from the same provider that is more than
   * 120m away from the current best is also accepted.
   */
  final void processLocationChange(Location location)
  {
    new StringBuilder("processLocationChange: location = ").append(location);
    // Same lock as message 1, so bestLocation is not replaced while it is being stored.
    synchronized (lock2) {
      
      // Locations are dropped when no client is active, which is the case when location is
      // disabled or released.
      if (activeClient != null) {
        
        //1) Is the new location better than the current best location?
        boolean isBestLocation = true;
        
        if (bestLocation != null) {
          if (location != null) {
            
            // Check whether the new location fix is newer or older
            long timeDelta;
            new StringBuilder("location.getTime(): ").append(location.getTime())
                .append(". currentBestLocation.getTime()").append(bestLocation.getTime());
            // getElapsedRealtimeNanos needs API 17. Older releases fall back to wall-clock times,
            // which a clock change can skew.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
            {
              timeDelta = location.getTime() - bestLocation.getTime();
            }
            else 
            {
              // Nanoseconds divided by 1000000 give milliseconds, matching the 120000 ms window.
              timeDelta = (location.getElapsedRealtimeNanos() - bestLocation.getElapsedRealtimeNanos()) / 1000000;
            }
              
            // More than 2 minutes newer than the current best
            boolean isOutsideTimeWindow = timeDelta > 120000L;
            boolean isNewer = timeDelta > 0;
    
            // Check whether the new location fix is more or less accurate
            int accuracyDelta = (int)(location.getAccuracy() - bestLocation.getAccuracy());
            // Equal accuracy counts as more accurate. The int cast truncates, so a difference
            // under 1 m counts as 0.
            boolean isMoreAccurate = accuracyDelta <= 0;
    
            // Check if the old and new location are from different providers
            boolean isFromDifferentProvider = !providersEqual(location.getProvider(), bestLocation.getProvider());
              
            // Unless more than 120000 ms newer, a location is rejected if it is not newer, or if it
            // is from the same provider and less accurate. Example: same provider, 30000 ms newer,
            // 50 m against 20 m is rejected. Locations more than 2 minutes newer are accepted;
            // older ones are rejected.
            if (!isOutsideTimeWindow && (!isNewer || !isFromDifferentProvider && !isMoreAccurate))
            {
              isBestLocation = false;
            }
          }
          else {
            // A null location never replaces an existing best.
            isBestLocation = false;
          }
        }
    
        // When bestLocation is null, isBestLocation is true and the right side is skipped, so
        // bestLocation is never dereferenced.
        if (isBestLocation
            // Large distances from the same provider indicate sufficient user movement
            || providersEqual(location.getProvider(), bestLocation.getProvider()) 
            && location.distanceTo(bestLocation) > 120.0F)
        {
          //2) Is the received location accuracy "good enough"?
          if (location.getAccuracy() > 120.0F && activeClient.getMonitor() != AccuracyLevel.HIGH_ACCURACY) {
    
            // Request a gps fix
            scheduler3.sendMessage(scheduler3.obtainMessage(4));
          }
          
          //3) See if the location can be used for geocoding
          bestLocation = location.getAccuracy() < 120.0F ? location : null;
          
          // Message 1 stores the location and updates the state. A null bestLocation sets the
          // state to -1.
          scheduler3.sendMessage(scheduler3.obtainMessage(1));
        }
        
        // Set for every location received while a client is active, including rejected ones, which
        // keeps lastKnownLocation fresh.
        lastFixTime = SystemClock.elapsedRealtime();
      }
    }
  }
  
  /**
   * Compares two strings which represents 
   * providers to determine if they are equal.
   * 
   * @param p1 
   * @param p2
   * @return true if both are null or equal
   */
  private static boolean providersEqual(String p1, String p2) {
      // Two null providers count as equal. A null and a non-null provider do not.
      return p1 == null ? p2 == null : p1.equals(p2);
  }
}

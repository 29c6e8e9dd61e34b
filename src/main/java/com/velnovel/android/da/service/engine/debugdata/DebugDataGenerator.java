/*
 * Fills the persistent store with synthetic usage, network, phone-number, app and install records,
 * and can replace the stored plans from a text file with one JSON plan per line. generateDefault
 * and generateCustom each pick a parameter set and start a GenerateTask. On a background thread
 * the task builds networks and numbers, calls populateApps, then walks day by day through the
 * add*Usages helpers, which write Usage records through the store. The helpers read the
 * app-version list, networks and phone numbers that the task stores in instance fields, so these
 * must be filled before any usage is written. When the task finishes, it can broadcast a debug
 * command and call the callback.
 */
package com.velnovel.android.da.service.engine.debugdata;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.velnovel.android.da.common.sdk.ICallback;
import com.velnovel.android.da.common.sdk.entities.App;
import com.velnovel.android.da.common.sdk.entities.AppMarketTypeEnum;
import com.velnovel.android.da.common.sdk.entities.AppVersion;
import com.velnovel.android.da.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.da.common.sdk.entities.AvailablePlan;
import com.velnovel.android.da.common.sdk.entities.MobileNetwork;
import com.velnovel.android.da.common.sdk.entities.PhoneNumber;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.Usage;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.planRecommender.Plan;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;
import com.velnovel.android.da.service.engine.ServiceEngine;
import com.velnovel.android.da.service.engine.monitor.location.LocationMonitor;
import com.velnovel.android.da.service.engine.monitor.networkContext.NetworkContextMonitor;
import com.velnovel.android.da.service.engine.monitor.screenState.ScreenStateMonitor;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreManager;
import com.velnovel.android.da.service.engine.persistentStore.entities.AppInstallationEvent;
import com.velnovel.android.da.service.engine.persistentStore.entities.AppInstallationEventTypeEnum;
import com.velnovel.android.da.service.engine.planmatcher.requests.plans.handlers.PlanDetailsHandler;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Instances keep their generated lists between runs, and nothing here clears them, so each further
 * run on the same object appends more networks, numbers, apps and versions.
 */
public final class DebugDataGenerator
{

    /**
     * When non-empty, these names are used by populateApps as both the display name and the
     * package name. When null or empty, five sample apps are created instead.
     */
    public String[] packageNames;
    /**
     * Selects the richer branches in the task and the usage helpers, which use synthetic and
     * foreign networks, random numbers, flags and roaming. Both generate methods set it to false
     * before starting their task.
     */
    public boolean extendedMode;
    /**
     * Optional. onPostExecute calls it when generation completes and logs any RemoteException it
     * throws.
     */
    public ICallback callback;
    /**
     * Default data profile: twelve buckets at fixed hours of the day. In the non-app path, each
     * minMb and maxMb pair bounds a random amount and count gives the number of records per day.
     */
    public UsageBucket2[] dailyBuckets;
    /**
     * Twenty-four buckets, one for each hour 0 to 23, in the same shape as dailyBuckets.
     */
    public UsageBucket2[] hourlyBuckets;
    /**
     * Set only by the count-based branch of the task. FaceTime and data slices that are flagged
     * roaming use it, and so does Roaming destination usage.
     */
    private MobileNetwork roamingNetwork;
    private PhoneNumber domesticNumber;
    private PhoneNumber roamingNumber;
    /**
     * In addCallUsages and in the non-app data records, one entry is chosen at random. Every other
     * record always uses the first entry.
     */
    private static final int[] TIMEZONE_OFFSETS = { -25200, -28800, -30000, -42000 };
    /**
     * Filled by populateApps. createAppVersion reads it by index, so an app must be added here
     * before its version is created.
     */
    private List<App> apps;
    private List<AppVersion> appVersions;
    /**
     * Five networks that share the home MCC, built only in extended mode. Extended-mode data
     * records pick from them for wifi and mobile usage.
     */
    private List<MobileNetwork> syntheticNetworks;
    /**
     * One network for each of four countries, built only in extended mode and used for roaming
     * data records.
     */
    private List<MobileNetwork> foreignNetworks;
    private List<PhoneNumber> domesticNumbers;
    private List<PhoneNumber> roamingNumbers;
    private ServiceEngine engine;
    /**
     * Public so that callers can read generated data or reuse the store. Every record created here
     * is written through it.
     */
    public PersistentStoreManager store;
    private LocationMonitor locationMonitor;
    private NetworkContextMonitor networkMonitor;
    private ScreenStateMonitor screenMonitor;

    public DebugDataGenerator()
    {
        this(null, null);
    }

    /**
     * Only sets up fields and resolves the singletons, and writes nothing. The no-arg constructor
     * passes null for both arguments, which gives no callback and the five sample apps.
     */
    public DebugDataGenerator(ICallback callback, String[] packageNames)
    {
        this.dailyBuckets = new UsageBucket2[] { new UsageBucket2(0.4, 0.5, 2, 3), new UsageBucket2(0.9, 1.0, 5, 7), new UsageBucket2(1.3, 1.4, 12, 10), new UsageBucket2(1.6, 1.7, 10, 11), new UsageBucket2(1.9, 2.0, 20, 12), new UsageBucket2(3.1, 3.2, 22, 13), new UsageBucket2(2.0, 2.1, 30, 14), new UsageBucket2(3.7, 3.8, 16, 15), new UsageBucket2(1.5, 1.6, 10, 16), new UsageBucket2(0.9, 1.0, 7, 17), new UsageBucket2(0.5, 0.6, 4, 21), new UsageBucket2(0.1, 0.2, 2, 23) };
        this.hourlyBuckets = new UsageBucket2[] { new UsageBucket2(0.01, 0.3, 4, 0), new UsageBucket2(0.01, 0.4, 5, 1), new UsageBucket2(0.01, 0.5, 6, 2), new UsageBucket2(0.01, 0.5, 3, 3), new UsageBucket2(0.01, 1.0, 5, 4), new UsageBucket2(0.01, 1.4, 12, 5), new UsageBucket2(0.01, 1.7, 10, 6), new UsageBucket2(0.2, 2.0, 20, 7), new UsageBucket2(0.6, 3.2, 22, 8), new UsageBucket2(0.6, 2.1, 30, 9), new UsageBucket2(0.5, 3.8, 32, 10), new UsageBucket2(0.4, 2.6, 24, 11), new UsageBucket2(1.0, 4.0, 17, 12), new UsageBucket2(1.2, 2.0, 14, 13), new UsageBucket2(0.1, 2.9, 37, 14), new UsageBucket2(0.2, 1.5, 25, 15), new UsageBucket2(0.01, 1.0, 11, 16), new UsageBucket2(0.03, 2.5, 23, 17), new UsageBucket2(0.01, 0.5, 19, 18), new UsageBucket2(0.02, 0.4, 15, 19), new UsageBucket2(0.01, 1.0, 12, 20), new UsageBucket2(0.03, 1.7, 10, 21), new UsageBucket2(0.01, 0.03, 6, 22), new UsageBucket2(0.01, 0.02, 4, 23) };
        this.apps = new ArrayList<App>();
        this.appVersions = new ArrayList<AppVersion>();
        this.syntheticNetworks = new ArrayList<MobileNetwork>();
        this.foreignNetworks = new ArrayList<MobileNetwork>();
        this.domesticNumbers = new ArrayList<PhoneNumber>();
        this.roamingNumbers = new ArrayList<PhoneNumber>();
        this.engine = ServiceEngine.getInstance();
        this.store = PersistentStoreManager.getInstance();
        this.locationMonitor = LocationMonitor.getInstance();
        this.networkMonitor = NetworkContextMonitor.getInstance();
        this.screenMonitor = ScreenStateMonitor.getInstance();
        this.callback = callback;
        this.packageNames = packageNames;
    }

    /**
     * Reads the whole file into memory, decodes it as UTF-8 and splits it on newlines. Trailing
     * empty lines are dropped by String.split, and any carriage returns remain in the lines. Any
     * exception, including a missing file, is printed and leads to null.
     */
    private static String[] readPlansFile() {
    	String[] plans = null;
    	  
    	try
		{
			File file;
			FileInputStream fis;
			byte[] data;			
			
			// The path is fixed relative to the external storage root, so the file must be placed
			// there before importPlans is called.
			file = new File(Environment.getExternalStorageDirectory()+"/mdm/backup/plans.txt");
			fis = new FileInputStream(file);
			data = new byte[fis.available()];
			fis.read(data);
			fis.close();
			plans = new String(data, "UTF-8").split("\\n");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}   	
    	return plans;
	} 
	
    /**
     * Replaces every stored plan with the valid plans from the file. Each line is parsed with Gson
     * into Plan and checked with PlanDetailsHandler.isPlanValid. Invalid lines are logged and
     * skipped.
     */
    public final void importPlans() {
    	//importing the plans from the JSON file
    	String[] allPlans = readPlansFile();
    	//creating the timestamp
    	String timeString = String.valueOf((new Date()).getTime());
    	// A missing or unreadable file leaves the stored plans untouched.
    	if (allPlans == null) {
    		return;
    	}
    	//clean-up old plans
    	for( AvailablePlan existingPlan : store.getAllPlans()) {
    		store.removePlan(existingPlan);
    	}
    	// Plan ids count only valid plans. For example, lines valid, invalid, valid give ids "0"
    	// and "1".
    	int index = 0;
    	new PlanDetailsHandler(null);
    	Gson gson = new Gson();
    	// A line that is not valid JSON is logged and skipped like an invalid plan.
    	for(String strPlan: allPlans) {
    		//checking the plan validity using the GSON parser and the Plan entity
    		Plan plan;
    		try {
    			plan = gson.fromJson(strPlan, Plan.class);
    		} catch (JsonParseException e) {
    			Logger.warn("DebugHelper", String.format("Plan is not valid: %s", strPlan));
    			continue;
    		}
    		boolean valid = PlanDetailsHandler.isPlanValid(plan);
			
    		if(valid) {
    			//plan is valid
    			//first create an AvailablePlan object
    			AvailablePlan availablePlan = new AvailablePlan();
    			availablePlan.setMobileSubscriber(networkMonitor.subscriber);
    			// All plans from one import share a single timestamp string in epoch milliseconds,
    			// taken before the loop.
    			availablePlan.setTimeStamp(timeString);
    			availablePlan.setPlanId(String.valueOf(index++));
    			// The raw JSON line is stored, not a re-serialised Plan, so the stored text
    			// matches the file exactly.
    			availablePlan.setPlan(strPlan);
				
    			//get the carrier name from the plan
    			availablePlan.setCarrierName(plan.getCarrier());
    					
    			//saving to DB
    			store.addPlan(availablePlan);
				
    		} else {
    			Logger.warn("DebugHelper", String.format("Plan is not valid: %s", strPlan));
    		}
			
    	}
	
    	
    }
    
    /**
     * GenerateParams(buckets, notify) fixes 14 days and turns countBased off, so the task takes
     * the day-walk branch with random data, SMS and voice records.
     */
    public final void generateDefault(boolean notify)
    {
        this.extendedMode = false;
        new GenerateTask().execute(new GenerateParams(this.dailyBuckets, notify));

    }

    /**
     * Spreads total amounts evenly over 24 identical hourly buckets and passes exact
     * per-destination call and SMS counts. The task then takes the count-based branch over
     * dayCount days.
     */
    public final void generateCustom(long ingAmount, long egrAmount, int dayCount, int domesticVoice, int roamingVoice, int longDistanceVoice, int domesticSms, int roamingSms, int longDistanceSms, boolean includeToday)
    {
        this.extendedMode = false;
        UsageBucket2[] buckets = new UsageBucket2[24];
        // Divides by 1024 twice, then by the day count and by 24 hours. For example, 14 * 24 *
        // 1048576 gives 1.0 per bucket. In the count-based path this value becomes minMb, the
        // home-network slice, and the egress value becomes maxMb, the roaming slice.
        double ingGbPerDay = ingAmount / 1024.0 / 1024.0 / dayCount / 24.0;
        double egrGbPerDay = egrAmount / 1024.0 / 1024.0 / dayCount / 24.0;
        for (int i = 0; i < 24; i++)
        {
            // Count 1 means each bucket produces one record per app version for each of the home
            // and roaming slices.
            buckets[i] = new UsageBucket2(ingGbPerDay, egrGbPerDay, 1, i);
        }
        // hourlyUsages is null here, so the task skips addHourlyUsages and adds no FaceTime
        // records. notify is false, so no broadcast is sent when the task finishes.
        GenerateParams params = new GenerateParams(dayCount, buckets, null, false, true, domesticVoice, roamingVoice, longDistanceVoice, domesticSms, roamingSms, longDistanceSms, includeToday);
        new GenerateTask().execute(params);
    }

    /**
     * Writes numberOfCallsPerDay records for one day, spread over hours 0 to 22. Each record is
     * randomly inbound or outbound. Minutes and seconds come from baseDate because only the hour
     * is replaced. A count of zero writes nothing.
     */
    private void addCallUsages(final Date baseDate, final UsageCategoryEnum category, final int numberOfCallsPerDay)
    {
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTime(baseDate);
        for (int k = 0; k < numberOfCallsPerDay; k++)
        {
            // Integer spacing across 23 hours. For five calls, the hours are 0, 4, 9, 13 and 18.
            int hour = k * 23 / numberOfCallsPerDay;
            dateCalendar.set(Calendar.HOUR_OF_DAY, hour);
            Date date = dateCalendar.getTime();
            Usage lastUsage = new Usage();

            // One draw decides both the direction, inbound below 0.5, and in extended mode the
            // number type. Because roaming requires below 0.2, roaming numbers only appear on
            // inbound records.
            double prob = Math.random();
            lastUsage.setLocation(this.locationMonitor.getLastLocation());
            lastUsage.setMobileNetwork(this.networkMonitor.homeNetwork);
            lastUsage.setRadioAccessTechnology(this.networkMonitor.contextState.rat);
            lastUsage.setWifiNetwork(this.networkMonitor.wifiNetwork);
            // randomInt is inclusive at both ends, so any of the four entries can be chosen.
            lastUsage.setTimeZoneOffset(TIMEZONE_OFFSETS[randomInt(0, TIMEZONE_OFFSETS.length - 1)]);
            lastUsage.setUsageCategory(category);
            lastUsage.setUsageTimestamp(date);
            lastUsage.setPlanConfig(this.engine.createDefaultPlanConfig(PlanModeTypeEnum.Mobile, false));
            if (prob < 0.5)
            {
                // ingress (inbound)
                if (category == UsageCategoryEnum.Voice)
                {
                    // voice
                    lastUsage.addIngressUsage(randomInt(2, 25));
                }
                else
                {
                    // sms
                    lastUsage.addIngressUsage(1);
                }
            }
            else
            {
                // egress (outbound)
                if (category == UsageCategoryEnum.Voice)
                {
                    // voice
                    lastUsage.addEgressUsage(randomInt(2, 25));
                }
                else
                {
                    // sms
                    lastUsage.addEgressUsage(1);
                }
            }

            if (this.extendedMode)
            {
                // Roaming and domestic numbers are drawn from the lists built by the task. In
                // extended mode those lists are always filled before this helper runs.
                if (prob < 0.2)
                {
                    // roaming phone number
                    lastUsage.setPhoneNumber(this.roamingNumbers.get(randomInt(0, this.roamingNumbers.size() - 1)));
                }
                else
                {
                    // domestic phone number
                    lastUsage.setPhoneNumber(this.domesticNumbers.get(randomInt(0, this.domesticNumbers.size() - 1)));
                }
            }
            else
            {
                // The country ISO comes from a stored setting and is uppercased. An empty value
                // becomes null, so the PhoneNumber gets no country rather than an empty one.
                String lastKnownNetworkCountryIso = this.store.getStringValue("last_known_network_country_iso", "").toUpperCase();
                if (lastKnownNetworkCountryIso.isEmpty())
                {
                    lastKnownNetworkCountryIso = null;
                }
                lastUsage.setPhoneNumber(new PhoneNumber(this.networkMonitor.getPhoneNumber(), lastKnownNetworkCountryIso));
            }
            this.store.addUsage(lastUsage);
        }
    }

    /**
     * Selects the network and number pair that addDestinationUsage attaches to a record.
     */
    private enum CallDestination
    {
        Domestic, Roaming, LongDistance
    }

    /**
     * Writes a single record whose egress equals usageCount, rather than one record per call or
     * message. Counts of zero or below write nothing. It needs roamingNetwork, domesticNumber and
     * roamingNumber, which only the count-based branch sets.
     */
    private void addDestinationUsage(final Date date, final UsageCategoryEnum usageCategory, int usageCount, final CallDestination destination)
    {
        if (usageCount > 0)
        {
            Usage usage = new Usage();
            usage.setLocation(this.locationMonitor.getLastLocation());
            usage.setRadioAccessTechnology(this.networkMonitor.contextState.rat);
            usage.setWifiNetwork(this.networkMonitor.wifiNetwork);
            // Uses the first timezone entry, not a random one, so count-based records share one
            // offset.
            usage.setTimeZoneOffset(TIMEZONE_OFFSETS[0]);
            usage.setUsageCategory(usageCategory);
            usage.setUsageTimestamp(date);
            usage.setPlanConfig(this.engine.createDefaultPlanConfig(PlanModeTypeEnum.Mobile, false));
            switch (destination)
            {
            case Domestic:
                usage.setMobileNetwork(this.networkMonitor.homeNetwork);
                usage.setPhoneNumber(this.domesticNumber);
                break;
            case Roaming:
                usage.setMobileNetwork(this.roamingNetwork);
                usage.setPhoneNumber(this.roamingNumber);
                break;
            // Long distance keeps the home network but uses the foreign number, which separates it
            // from roaming, where both the network and the number are foreign.
            case LongDistance:
                usage.setMobileNetwork(this.networkMonitor.homeNetwork);
                usage.setPhoneNumber(this.roamingNumber);
                break;
            default:
                usage.setMobileNetwork(this.networkMonitor.homeNetwork);
                usage.setPhoneNumber(this.domesticNumber);
                break;
            }

            // setEgressUsage replaces the value, while the other helpers call addEgressUsage.
            usage.setEgressUsage(usageCount);
            this.store.addUsage(usage);
        }
    }

    /**
     * For each bucket, writes FaceTime usage at that bucket's hour on the day of fromDate. minMb
     * goes to the home network and maxMb to the roaming network.
     */
    private void addHourlyUsages(final Date fromDate, final UsageBucket2[] bucketArray)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fromDate);

        // The time is cleared to midnight first, so each record lands exactly on its bucket hour.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        for (UsageBucket2 bucket : bucketArray)
        {
            calendar.set(Calendar.HOUR_OF_DAY, bucket.hour);
            // The cast truncates, so fractional bucket values add nothing. For example, 0.3
            // becomes 0, and so does the 1.0 minimum at hour 12.
            this.addFaceTimeUsages(calendar.getTime(), bucket.count, (long)bucket.minMb, false);
            this.addFaceTimeUsages(calendar.getTime(), bucket.count, (long)bucket.maxMb, true);
        }
    }

    /**
     * Splits amount evenly into numberOfUsages records for each app version. The amount is not
     * converted to bytes, unlike in the data helpers.
     */
    private void addFaceTimeUsages(final Date startTime, final int numberOfUsages, long amount, final boolean roaming)
    {
        // Integer division. For example, 100 over 4 usages gives 25 per record, while 4 over 17
        // gives 0 and writes nothing.
        long amountPer = amount / numberOfUsages;
        for (int k = 0; k < numberOfUsages; k++)
        {
            if (amountPer > 0)
            {
                for (AppVersion appVersion : this.appVersions)
                {
                    Usage usage = new Usage();
                    usage.addIngressUsage(amountPer);
                    usage.addEgressUsage(0);
                    usage.setUsageTimestamp(startTime);
                    usage.setRadioAccessTechnology(this.networkMonitor.contextState.rat);
                    usage.setWifiNetwork(this.networkMonitor.wifiNetwork);
                    usage.setLocation(this.locationMonitor.getLastLocation());
                    usage.setUsageCategory(UsageCategoryEnum.FaceTime);
                    usage.setTimeZoneOffset(TIMEZONE_OFFSETS[0]);
                    usage.setScreenSession(this.screenMonitor.screenSession);
                    usage.setAppVersion(appVersion);
                    if (roaming)
                    {
                        usage.setPlanConfig(this.engine.createDefaultPlanConfig(PlanModeTypeEnum.Roaming, true));
                        usage.setMobileNetwork(this.roamingNetwork);
                    }
                    else
                    {
                        usage.setPlanConfig(this.engine.createDefaultPlanConfig(PlanModeTypeEnum.Mobile, false));
                        usage.setMobileNetwork(this.networkMonitor.homeNetwork);
                    }
                    this.store.addUsage(usage);
                }
            }
        }
    }

    /**
     * Inner (non-static) class, so instances need an enclosing DebugDataGenerator, as in the field
     * initialisers. hour must be a valid HOUR_OF_DAY, and count is the number of records the
     * helpers write for the bucket.
     */
    public final class UsageBucket2 {
       double minMb;
       double maxMb;
       int count;
       int hour;
       public UsageBucket2(double minMb, double maxMb, int count, int hour){
             this.minMb = minMb;
             this.maxMb = maxMb;
             this.count = count;
             this.hour = hour;

       }
    }

    /**
     * Writes one day of Data usage bucket by bucket at midnight plus the bucket hour. With
     * includeApps, each bucket gives fixed home and roaming slices for every app version. Without
     * it, each bucket gives random records with the app version picked at random.
     */
    private void addDataUsages(final Date fromDate, final UsageBucket2[] bucketArray, final boolean includeApps)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fromDate);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        for (UsageBucket2 bucket : bucketArray)
        {
            calendar.set(Calendar.HOUR_OF_DAY, bucket.hour);
            if (includeApps)
            {
                // minMb and maxMb are scaled to bytes here and used as two separate amounts, home
                // and roaming, rather than as a range.
                this.addDataSlice(calendar.getTime(), bucket.count, (long)(1024 * 1024 * bucket.minMb), true, false);
                this.addDataSlice(calendar.getTime(), bucket.count, (long)(1024 * 1024 * bucket.maxMb), true, true);
            }
            else
            {
                Date date = calendar.getTime();
                int count = bucket.count;
                double minMb = bucket.minMb;
                // The +1 widens the range by one whole unit. For bucket 0.4 to 0.5, adjusted falls
                // in [0.4, 1.5), and 1.0 becomes 1048576 bytes before addDataSlice scales it down
                // again.
                double range = bucket.maxMb - bucket.minMb + 1;
                double adjusted = minMb + (new Random()).nextDouble() * range;
                double mb = 1024 * 1024 * adjusted;
                long byteCount = (long) mb;
                this.addDataSlice(date, count, byteCount, false, false);
            }
        }
    }

    /**
     * Returns a value from min to max inclusive. For example, (0, 3) can return 0, 1, 2 or 3. If
     * max is below min, Random.nextInt gets a bound of zero or less and throws.
     */
    private static int randomInt(int min, int max)
    {
        Random random = new Random();
        int i = random.nextInt(max - min + 1) + min;
        return i;
    }

    /**
     * Uses two modes. Distributed mode writes the full amount per app version for each of
     * numberOfUsages, split half inbound and half outbound. Random mode scales the amount down,
     * divides it among the records and writes one record each with a random split.
     */
    private void addDataSlice(final Date startTime, final int numberOfUsages, long amount, final boolean distributeByApp, final boolean roaming)
    {
        if (!distributeByApp)
        {
            // Compound assignment multiplies in double and casts back to long. For example,
            // 1048576 times 0.5 gives 524288, and split over 2 usages that gives 262144.
            amount *= Math.random();
            amount = amount / numberOfUsages;
        }
        for (int i = 0; i < numberOfUsages; i++)
        {
            if (distributeByApp)
            {
                if (amount > 0)
                {
                    for (AppVersion appVersion : this.appVersions)
                    {
                        Usage usage = new Usage();
                        // Each app version gets the whole amount, not a share. With three
                        // versions, the stored total is three times amount per usage.
                        usage.addIngressUsage((long) (amount * 0.5));
                        usage.addEgressUsage((long) (amount * 0.5));
                        usage.setUsageTimestamp(startTime);
                        usage.setRadioAccessTechnology(this.networkMonitor.contextState.rat);
                        usage.setWifiNetwork(this.networkMonitor.wifiNetwork);
                        usage.setLocation(this.locationMonitor.getLastLocation());
                        usage.setUsageCategory(UsageCategoryEnum.Data);
                        usage.setTimeZoneOffset(TIMEZONE_OFFSETS[0]);
                        usage.setScreenSession(this.screenMonitor.screenSession);
                        usage.setAppVersion(appVersion);
                        if (roaming)
                        {
                            usage.setPlanConfig(this.engine.createDefaultPlanConfig(PlanModeTypeEnum.Roaming, true));
                            usage.setMobileNetwork(this.roamingNetwork);
                        }
                        else
                        {
                            usage.setPlanConfig(this.engine.createDefaultPlanConfig(PlanModeTypeEnum.Mobile, false));
                            usage.setMobileNetwork(this.networkMonitor.homeNetwork);
                        }
                        this.store.addUsage(usage);
                    }
                }
            }
            else
            {
                Usage usage = new Usage();
                double prob = Math.random();
                // The split is scaled by 20. With amount 262144 and prob 0.25, the record gets
                // inbound 1310720 and outbound 3932160.
                usage.addIngressUsage(20 * (long) (amount * prob));
                usage.addEgressUsage(20 * (long) (amount * (1.0 - prob)));
                usage.setUsageTimestamp(startTime);
                usage.setRadioAccessTechnology(this.networkMonitor.contextState.rat);
                usage.setWifiNetwork(this.networkMonitor.wifiNetwork);
                usage.setLocation(this.locationMonitor.getLastLocation());
                usage.setUsageCategory(UsageCategoryEnum.Data);
                // Random mode varies the offset per record, whereas distributed mode always uses
                // the first entry.
                usage.setTimeZoneOffset(TIMEZONE_OFFSETS[randomInt(0, TIMEZONE_OFFSETS.length - 1)]);
                usage.setScreenSession(this.screenMonitor.screenSession);
                // populateApps has run before any data is added, so the list has at least one
                // version here.
                usage.setAppVersion(this.appVersions.get(randomInt(0, this.appVersions.size() - 1)));
                if (this.extendedMode)
                {
                    // prob divides the cases: below 0.1 is roaming on a foreign network, above 0.9
                    // is wifi, and everything else is mobile. The mobile and wifi cases use the
                    // synthetic networks.
                    if (prob < 0.1)
                    {
                        // roaming
                        usage.setPlanConfig(this.engine.createDefaultPlanConfig(PlanModeTypeEnum.Roaming, true));
                        usage.setMobileNetwork(this.foreignNetworks.get(randomInt(0, this.foreignNetworks.size() - 1)));
                    }
                    else if (prob > 0.9)
                    {
                        // wifi
                        usage.setPlanConfig(this.engine.createDefaultPlanConfig(PlanModeTypeEnum.Wifi, false));
                        usage.setMobileNetwork(this.syntheticNetworks.get(randomInt(0, this.syntheticNetworks.size() - 1)));
                    }
                    else
                    {
                        // mobile
                        usage.setPlanConfig(this.engine.createDefaultPlanConfig(PlanModeTypeEnum.Mobile, false));
                        usage.setMobileNetwork(this.syntheticNetworks.get(randomInt(0, this.syntheticNetworks.size() - 1)));
                    }
                    // The two flag bands fall in the mobile range. 0.7 to 0.8 gets flag 32, 0.8 to
                    // 0.9 gets flag 8, and other values keep the default.
                    if (prob >= 0.80 && prob < 0.90)
                    {
                        usage.setFlags((byte) 8);
                    }
                    if (prob >= 0.70 && prob < 0.80)
                    {
                        usage.setFlags((byte) 32);
                    }
                }
                else
                {
                    // Outside extended mode, every record stays on the home network, and only the
                    // plan mode switches between wifi and mobile.
                    if (prob > 0.9)
                    {
                        // wifi
                        usage.setPlanConfig(this.engine.createDefaultPlanConfig(PlanModeTypeEnum.Wifi, false));
                    }
                    else
                    {
                        // mobile
                        usage.setPlanConfig(this.engine.createDefaultPlanConfig(PlanModeTypeEnum.Mobile, false));
                    }
                    usage.setMobileNetwork(this.networkMonitor.homeNetwork);
                }
                this.store.addUsage(usage);
            }
        }
    }

    /**
     * Carries one run's settings from the generate methods to GenerateTask. countBased chooses
     * between exact per-destination counts over a fixed day window and the random day walk.
     */
    public final static class GenerateParams
    {
        UsageBucket2[] usages;
        UsageBucket2[] hourlyUsages;
        int days;
        boolean notify;


        boolean countBased;
        int domesticVoiceCount;
        int roamingVoiceCount;
        int longDistanceVoiceCount;
        int domesticSmsCount;
        int roamingSmsCount;
        int longDistanceSmsCount;
        boolean includeToday;

        // Generate the default number of days of usage
        public GenerateParams(UsageBucket2[] usages)
        {
            // Uses defaultDays (90). Since that is over 14, the random branch moves its start to
            // the first day of the month.
            this(defaultDays, usages, false);
        }

        /**
         * The 14-day form used by generateDefault. It is not count-based and has no hourly
         * buckets.
         */
        GenerateParams(UsageBucket2[] usages, boolean notify)
        {
            this(14, usages, notify);
        }

        /**
         * Every count is zero, countBased is false and the current day is not included.
         */
        private GenerateParams(int days, UsageBucket2[] usages, boolean notify)
        {
            this(days, usages, null, notify, false, 0, 0, 0, 0, 0, 0, false);
        }

        /**
         * Count-based with zero call and SMS counts, so only data and hourly FaceTime usage are
         * written. The extras are added to the first hourly bucket on the final day, and notify is
         * off.
         */
        public GenerateParams(int days, UsageBucket2[] usages, UsageBucket2[] hourlyUsages, double extraIngress, double extraEgress, boolean includeToday)
        {
            this(days, usages, hourlyUsages, false, true, 0, 0, 0, 0, 0, 0, includeToday);
            this.extraIngressMb = extraIngress;
            this.extraEgressMb = extraEgress;
        }

        /**
         * Stores the arguments as given. The count-based branch divides by days, so days has to be
         * positive there.
         */
        GenerateParams(int days, UsageBucket2[] usages, UsageBucket2[] hourlyUsages, boolean notify, boolean countBased, int domesticVoice, int roamingVoice, int longDistanceVoice, int domesticSms, int roamingSms, int longDistanceSms, boolean includeToday)
        {
            this.days = days;
            this.usages = usages;
            this.hourlyUsages = hourlyUsages;
            this.notify = notify;
            this.countBased = countBased;
            this.domesticVoiceCount = domesticVoice;
            this.roamingVoiceCount = roamingVoice;
            this.longDistanceVoiceCount = longDistanceVoice;
            this.domesticSmsCount = domesticSms;
            this.roamingSmsCount = roamingSms;
            this.longDistanceSmsCount = longDistanceSms;
            this.includeToday = includeToday;
        }

        /**
         * Added on the final day of the count-based walk, ingress to the first hourly bucket's
         * minMb and egress to its maxMb.
         */
        double extraIngressMb;
        double extraEgressMb;
    }

    /**
     * Raw AsyncTask. params[0] must be a GenerateParams. Generation runs on a worker thread, and
     * completion handling runs on the main thread in onPostExecute.
     */
    public final class GenerateTask extends AsyncTask
    {
        private boolean notifyOnComplete;

        /**
         * Builds the reference data first, then usage, because the helpers read the networks,
         * numbers and app versions from instance fields. The branch is chosen by countBased.
         */
        @Override
        protected final Object doInBackground(final Object... params)
        {
            // The notify flag is copied into the task, so onPostExecute can read it after the
            // parameters are gone.
            GenerateParams myParams = (GenerateParams)params[0];
            this.notifyOnComplete = myParams.notify;
            // Extended mode needs the subscriber's home network from the engine for the synthetic
            // MCC and the domestic country.
            if (DebugDataGenerator.this.extendedMode)
            {
                // synthetic networks
                for (int i = 0; i < 5; i++)
                {
                    // The MNCs run from "770" to "774", one for each of the five iterations, and
                    // each network is stored as well as kept in the list.
                    MobileNetwork network = new MobileNetwork();
                    network.setMcc(DebugDataGenerator.this.engine.networkContextMonitor.subscriber.getHomeNetwork().getMcc());
                    network.setMnc("77" + Integer.toString(i));
                    network.setIsoCountryCode("ca");
                    network.setIsCdma(false);
                    DebugDataGenerator.this.syntheticNetworks.add(network);
                    DebugDataGenerator.this.store.addNetwork(network);
                }

                // foreign networks
                HashMap<String, String> networkLookup = new HashMap<String, String>();
                // HashMap iteration order is not defined, so the order of the foreign networks,
                // and of the numbers below, can differ between runs.
                networkLookup.put("au", "505");
                networkLookup.put("cn", "460");
                networkLookup.put("mx", "334");
                networkLookup.put("jp", "440");
                for (String isoCountryCode : networkLookup.keySet())
                {
                    MobileNetwork network = new MobileNetwork();
                    network.setIsoCountryCode(isoCountryCode);
                    network.setMcc(networkLookup.get(isoCountryCode));
                    // The MNC is the MCC reversed. For example, "460" gives "064", and "505" stays
                    // "505".
                    network.setMnc(new StringBuilder(networkLookup.get(isoCountryCode)).reverse().toString());
                    network.setIsCdma(false);
                    DebugDataGenerator.this.foreignNetworks.add(network);
                    DebugDataGenerator.this.store.addNetwork(network);
                }

                // domestic phone numbers
                
                HashMap<String, String> areaCodeLookup = new HashMap<String, String>();
                // Each of the five area codes maps to the home country, so every number built in
                // this block is domestic.
                String isoCountryCode = DebugDataGenerator.this.engine.networkContextMonitor.subscriber.getHomeNetwork().getIsoCountryCode();
                areaCodeLookup.put("604", isoCountryCode);
                areaCodeLookup.put("778", isoCountryCode);
                areaCodeLookup.put("416", isoCountryCode);
                areaCodeLookup.put("514", isoCountryCode);
                areaCodeLookup.put("403", isoCountryCode);
                for (String areaCode : areaCodeLookup.keySet())
                {
                    PhoneNumber number = new PhoneNumber();
                    number.setCountryIso(areaCodeLookup.get(areaCode));
                    number.setAreaCode(areaCode);
                    // The random subscriber part lies in 1000 to 5000 inclusive. Numbers are kept
                    // in memory only and are not stored.
                    number.setNumber(Integer.toString(randomInt(1000, 5000)));
                    DebugDataGenerator.this.domesticNumbers.add(number);
                }

                // roaming phone numbers

                HashMap<String, String> roamingCodeLookup = new HashMap<String, String>();
                // The keys are used as area codes and the values as uppercase country ISO codes,
                // with parts drawn from 5000 to 10000.
                roamingCodeLookup.put("997", "CN");
                roamingCodeLookup.put("770", "AU");
                roamingCodeLookup.put("561", "JP");
                roamingCodeLookup.put("229", "MX");
                for (String countryCode : roamingCodeLookup.keySet())
                {
                    PhoneNumber number = new PhoneNumber();
                    number.setCountryIso(roamingCodeLookup.get(countryCode));
                    number.setAreaCode(countryCode);
                    number.setNumber(Integer.toString(randomInt(5000, 10000)));
                    DebugDataGenerator.this.roamingNumbers.add(number);
                }


                // domestic phone numbers

                HashMap<String, String> areaCodeLookup1 = new HashMap<String, String>();
                // This block repeats the domestic and roaming blocks above, so each list ends with
                // two numbers per code, each with its own random part.
                String isoCountryCode1 = DebugDataGenerator.this.engine.networkContextMonitor.subscriber.getHomeNetwork().getIsoCountryCode();
                areaCodeLookup1.put("604", isoCountryCode1);
                areaCodeLookup1.put("778", isoCountryCode1);
                areaCodeLookup1.put("416", isoCountryCode1);
                areaCodeLookup1.put("514", isoCountryCode1);
                areaCodeLookup1.put("403", isoCountryCode1);
                for (String areaCode : areaCodeLookup1.keySet())
                {
                    PhoneNumber number = new PhoneNumber();
                    number.setCountryIso(areaCodeLookup1.get(areaCode));
                    number.setAreaCode(areaCode);
                    number.setNumber(Integer.toString(randomInt(1000, 5000)));
                    DebugDataGenerator.this.domesticNumbers.add(number);
                }

                // roaming phone numbers

                HashMap<String, String> roamingCodeLookup1 = new HashMap<String, String>();
                roamingCodeLookup1.put("997", "CN");
                roamingCodeLookup1.put("770", "AU");
                roamingCodeLookup1.put("561", "JP");
                roamingCodeLookup1.put("229", "MX");
                for (String countryCode : roamingCodeLookup1.keySet())
                {
                    PhoneNumber number = new PhoneNumber();
                    number.setCountryIso(roamingCodeLookup1.get(countryCode));
                    number.setAreaCode(countryCode);
                    number.setNumber(Integer.toString(randomInt(5000, 10000)));
                    DebugDataGenerator.this.roamingNumbers.add(number);
                }
            }

            // Generate some apps by package name
            DebugDataGenerator.this.populateApps();


            // The count-based branch first sets up one fixed roaming network and two fixed
            // numbers, which addDataSlice, addFaceTimeUsages and addDestinationUsage use.
            if (myParams.countBased)
            {
                // roaming network and fixed phone numbers
                DebugDataGenerator.this.roamingNetwork = new MobileNetwork();
                // The network is stored, while the phone numbers only live in fields.
                DebugDataGenerator.this.roamingNetwork.setIsoCountryCode("jp");
                DebugDataGenerator.this.roamingNetwork.setMcc("440");
                DebugDataGenerator.this.roamingNetwork.setMnc("00");
                DebugDataGenerator.this.roamingNetwork.setIsCdma(false);
                DebugDataGenerator.this.store.addNetwork(DebugDataGenerator.this.roamingNetwork);
                DebugDataGenerator.this.domesticNumber = new PhoneNumber();
                DebugDataGenerator.this.domesticNumber.setCountryIso(DebugDataGenerator.this.engine.networkContextMonitor.subscriber.getHomeNetwork().getIsoCountryCode());
                DebugDataGenerator.this.domesticNumber.setAreaCode("604");
                DebugDataGenerator.this.domesticNumber.setNumber("7720123");
                DebugDataGenerator.this.roamingNumber = new PhoneNumber();
                DebugDataGenerator.this.roamingNumber.setCountryIso("JP");
                DebugDataGenerator.this.roamingNumber.setAreaCode("561");
                DebugDataGenerator.this.roamingNumber.setNumber("01234567");

                // Each total is split into a per-day amount and a remainder. The remainder goes to
                // the last iteration, which is the oldest day.
                int daysRemaining = myParams.days;
                int d = daysRemaining;
                // For example, 10 domestic calls over 3 days give 3 per day with remainder 1. The
                // last iteration writes 4, and the total is 10.
                int dvr = myParams.domesticVoiceCount % d;
                int dvpd = myParams.domesticVoiceCount / d;
                int rvr = myParams.roamingVoiceCount % d;
                int rvpd = myParams.roamingVoiceCount / d;
                int ldvr = myParams.longDistanceVoiceCount % d;
                int ldvpd = myParams.longDistanceVoiceCount / d;
                int dsr = myParams.domesticSmsCount % d;
                int dspd = myParams.domesticSmsCount / d;
                int rsr = myParams.roamingSmsCount % d;
                int rspd = myParams.roamingSmsCount / d;
                int ldsr = myParams.longDistanceSmsCount % d;
                int ldspd = myParams.longDistanceSmsCount / d;
                Date nowDate = new Date();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(nowDate);
                // With includeToday false, the walk starts one day back, so exactly days past days
                // are covered. With it true, the walk starts today and covers days - 1 past days.
                if (!myParams.includeToday)
                {
                    calendar.add(Calendar.DAY_OF_YEAR, -1);
                }
                Date baseDate = calendar.getTime();
                // Each iteration writes one day's records, then moves the calendar one day
                // earlier.
                while (daysRemaining > 0)
                {
                    // Hourly FaceTime usage is added only when the parameters carry hourly
                    // buckets, which only the extras constructor does.
                    if (myParams.hourlyUsages != null)
                    {
                        // add extras
                        if (daysRemaining == 1 && myParams.extraIngressMb > 0)
                        {
                            // Bucket values are changed in place in the caller's array, and only
                            // on the last iteration, so the extra amount lands on the oldest day.
                            myParams.hourlyUsages[0].minMb += myParams.extraIngressMb;
                        }
                        if (daysRemaining == 1 && myParams.extraEgressMb > 0)
                        {
                            myParams.hourlyUsages[0].maxMb += myParams.extraEgressMb;
                        }
                        // Each helper gets a fresh Date copy, so helpers that set calendar fields
                        // cannot change baseDate.
                        DebugDataGenerator.this.addHourlyUsages(new Date(baseDate.getTime()), myParams.hourlyUsages);
                    }
                    // includeApps true means each bucket gives fixed home and roaming slices per
                    // app version, with no randomness.
                    DebugDataGenerator.this.addDataUsages(new Date(baseDate.getTime()), myParams.usages, true);

                    // domestic sms
                    if (dsr > 0 && daysRemaining == 1)
                    {
                        // The per-day count gets the remainder only on the final iteration, so
                        // earlier days keep the plain quotient.
                        dspd += dsr;
                    }
                    DebugDataGenerator.this.addDestinationUsage(new Date(baseDate.getTime()), UsageCategoryEnum.Sms, dspd, CallDestination.Domestic);

                    // roaming sms
                    if (rsr > 0 && daysRemaining == 1)
                    {
                        rspd += rsr;
                    }
                    DebugDataGenerator.this.addDestinationUsage(new Date(baseDate.getTime()), UsageCategoryEnum.Sms, rspd, CallDestination.Roaming);

                    // long distance sms
                    if (ldsr > 0 && daysRemaining == 1)
                    {
                        ldspd += ldsr;
                    }
                    DebugDataGenerator.this.addDestinationUsage(new Date(baseDate.getTime()), UsageCategoryEnum.Sms, ldspd, CallDestination.LongDistance);

                    // domestic voice
                    if (dvr > 0 && daysRemaining == 1)
                    {
                        dvpd += dvr;
                    }
                    DebugDataGenerator.this.addDestinationUsage(new Date(baseDate.getTime()), UsageCategoryEnum.Voice, dvpd, CallDestination.Domestic);

                    // roaming voice
                    if (rvr > 0 && daysRemaining == 1)
                    {
                        rvpd += rvr;
                    }
                    DebugDataGenerator.this.addDestinationUsage(new Date(baseDate.getTime()), UsageCategoryEnum.Voice, rvpd, CallDestination.Roaming);

                    // long distance voice
                    if (ldvr > 0 && daysRemaining == 1)
                    {
                        ldvpd += ldvr;
                    }
                    DebugDataGenerator.this.addDestinationUsage(new Date(baseDate.getTime()), UsageCategoryEnum.Voice, ldvpd, CallDestination.LongDistance);

                    // The calendar moves back by calendar day, so days that change length for
                    // daylight saving are handled by Calendar.
                    calendar.add(Calendar.DAY_OF_YEAR, -1);
                    baseDate = calendar.getTime();

                    daysRemaining--;
                }
            }
            else
            {
                // Records per day for the random branch: five of each normally, and 20 SMS and 10
                // calls in extended mode.
                int smsNum = 5;
                int voiceNum = 5;

                if (DebugDataGenerator.this.extendedMode)
                {
                    smsNum = 20;
                    voiceNum = 10;
                }

                Date today = new Date();
                Calendar calendar = Calendar.getInstance();
                // The start is days * 86400000 ms before now. For 14 days, the loop runs for now
                // and the 13 days before it, because the final step equals startDate and is not
                // after it.
                calendar.setTime(new Date(today.getTime() - (myParams.days * 86400000L)));
                
                //change start date so that the first usage start on the first day of the month
                if(myParams.days > 14) {
                	// For runs over 14 days, the start is pulled back to the 1st of its month,
                	// which adds up to about a month of extra days.
                	calendar.set(Calendar.DAY_OF_MONTH, 1);
                }
                
                Date startDate = calendar.getTime();
                
                new StringBuilder("UsageStartDate: ").append(startDate.toString());

                // The walk goes backwards from now, one fixed 24-hour step at a time, until it
                // reaches startDate. Each day gets random data, SMS and voice records.
                for (int i = 0; today.after(startDate); i++)
                {
                    DebugDataGenerator.this.addDataUsages(new Date(today.getTime()), myParams.usages, false);
                    DebugDataGenerator.this.addCallUsages(new Date(today.getTime()), UsageCategoryEnum.Sms, smsNum);
                    DebugDataGenerator.this.addCallUsages(new Date(today.getTime()), UsageCategoryEnum.Voice, voiceNum);
                    today.setTime(today.getTime() - 86400000);
                    Integer.toString(i);
                }
            }
            return null;
        }

        /**
         * Runs on the main thread after doInBackground. The broadcast goes out before the
         * callback, and a callback failure is only logged.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            super.onPostExecute((Void)result);
            // Sends a fixed code and command id to the debug command receiver in this same
            // package.
            if (this.notifyOnComplete)
            {
                DebugDataGenerator.sendDebugCommand(DebugDataGenerator.this.engine.getContext(), "ZbjksdjfVeom,NUa", 18);
            }

            // The callback is reported with the GenerateDebugData task type whether or not data
            // was written.
            if (DebugDataGenerator.this.callback != null)
            {
                try
                {
                    DebugDataGenerator.this.callback.onDebugGenerateDataComplete(AutomationTaskEnum.GenerateDebugData);
                }
                catch (RemoteException ex)
                {
                    Logger.errorWithException("DebugHelper", ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * The day count used by the single-argument GenerateParams constructor.
     */
    private static final int defaultDays = 90;

    /**
     * Makes sure apps and versions exist, then adds them to the in-memory lists. It records an
     * install event for every version on every call, even for versions that were already stored.
     */
    public final void populateApps()
    {
        // Given names reuse a stored app or version when the store already has one. Sample apps
        // are always created and saved anew.
        if (this.packageNames != null && this.packageNames.length > 0)
        {
            for (int k = 0; k < this.packageNames.length; k++)
            {
                App app = DebugDataGenerator.createApp(this.packageNames[k], this.packageNames[k], k);
                // If the app already exists, the stored instance replaces the new one in the list,
                // so later versions point at the stored record.
                App fetched = this.store.getApp(app.getPackageName());
                if (fetched == null)
                {
                    this.store.createApp2(app);
                }
                else
                {
                    app = fetched;
                }
                this.apps.add(app);

                AppVersion appVersion = this.createAppVersion(this.packageNames[k], k);
                // The version is looked up by package name. The locally built version is saved
                // only when none is found.
                AppVersion fetchedAppVersion = this.store.getAppVersion(app.getPackageName());
                if (fetchedAppVersion == null)
                {
                    this.store.saveVersion(appVersion);
                    fetchedAppVersion = appVersion;
                }
                this.appVersions.add(fetchedAppVersion);
                this.recordInstallation(fetchedAppVersion, AppInstallationEventTypeEnum.Install);
            }
        }
        else
        {
            // Sample names and packages end in the index 0 to 4. All apps are added before any
            // version because createAppVersion reads apps by index.
            for (int k = 0; k < 5; k++)
            {
                App app = DebugDataGenerator.createApp("Plan Reco " + Integer.toString(k), "com.sample.planreco" + Integer.toString(k), k);
                this.apps.add(app);
                this.store.createApp2(app);
            }
            for (int i = 0; i < 5; i++)
            {
                AppVersion appVersion = createAppVersion("Plan Reco " + Integer.toString(i), i);
                this.appVersions.add(appVersion);
                this.store.saveVersion(appVersion);
                this.recordInstallation(appVersion, AppInstallationEventTypeEnum.Install);
            }
        }
    }

    /**
     * Builds an App without storing it. idx only offsets the uid, so each app in one batch gets a
     * different uid.
     */
    private static App createApp(String displayName, String packageName, int idx)
    {
        App app = new App();
        app.setDisplayName(displayName);
        app.setIsLauncher(false);
        app.setPackageName(packageName);
        // The base plus the index gives consecutive uids, so the apps stay distinct.
        app.setUid(10022 + idx);
        return app;
    }

    /**
     * Builds an AppVersion without storing it. It links to this.apps at index idx, so that entry
     * must already exist, and the version string ends in the index.
     */
    private AppVersion createAppVersion(String localizedDisplayName, int idx)
    {
        AppVersion appVersion = new AppVersion();
        // Uses the list position, not a lookup by name. After an earlier run has filled the list,
        // this index points at that run's app.
        appVersion.setApp(this.apps.get(idx));
        appVersion.setLocale("en_US");
        appVersion.setLocalizedDisplayName(localizedDisplayName);
        appVersion.setMarketType(AppMarketTypeEnum.Pseudo);
        appVersion.setVersionString("2.1.2." + Integer.toString(idx));
        appVersion.setInstallerLocalizedDisplayName("Automation Store");
        appVersion.setInstallerPackage("com.velnovel.automation");
        return appVersion;
    }

    /**
     * Writes one installation event for the version, dated now and under the default mobile plan
     * config.
     */
    public final void recordInstallation(AppVersion appVersion, AppInstallationEventTypeEnum eventType)
    {
        AppInstallationEvent event = new AppInstallationEvent();
        event.planConfig = this.engine.createDefaultPlanConfig(PlanModeTypeEnum.Mobile, false);
        event.appVersion = appVersion;
        event.date = new Date();
        event.type = eventType;
        this.store.addInstallationEvent(event);
    }

    /**
     * Broadcasts a debug command intent that is limited to this app's own package. The code and
     * command id are only attached when present.
     */
    public static void sendDebugCommand(Context context, String securePin, Integer cmdId)
    {
        Intent debugCommands = new Intent("com.velnovel.android.mdm.DEBUG_COMMANDS");
        // setPackage limits delivery to receivers in the caller's package.
        debugCommands.setPackage(context.getPackageName());
        if (StringUtils.isNotEmpty(securePin))
        {
            debugCommands.putExtra("secure_code", securePin);
        }
        if (cmdId != null)
        {
            debugCommands.putExtra("debug_cmd_id", cmdId);
            
        }
        String subTaskExtra = null;
        if (StringUtils.isNotEmpty(subTaskExtra))
        {
            debugCommands.putExtra("sub_task_extra", subTaskExtra);
        }
        // A broadcast is asynchronous, so this returns before any receiver runs.
        context.sendBroadcast(debugCommands);
    }

}

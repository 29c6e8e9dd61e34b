/*
 * Prices each available mobile plan against the user's recorded usage over at most three recent
 * monthly periods, then ranks the plans and flags those that beat the user's own plan.
 * recalculatePlanPrices builds UTC periods through getFirstUsageTime and generatePeriods, and
 * decides for each plan which stored PlanCostCalculation rows to keep, reprice, replace or create.
 * It then loads shared lookups in prepareCalculation (parsed Plan objects, zero-rated packages,
 * billing granularities, phone numbers) and prices each period. Finally it fills plan details,
 * excludes unsuitable plans, sorts, marks recommendations and persists through the StoreFacade.
 * The per-run lookups live in fields that clearCalculationState nulls, so the pricing helpers only
 * work between prepareCalculation and that call. The public flags planRequestPending and
 * recalculationQueued are shared with the request callbacks, so a recalculation asked for while a
 * server request is pending runs later.
 */
package com.velnovel.android.da.service.alert;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.velnovel.android.da.common.sdk.ICallback;
import com.velnovel.android.da.common.sdk.entities.AvailablePlan;
import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.sdk.entities.PhoneNumber;
import com.velnovel.android.da.common.sdk.entities.PlanCostCalculation;
import com.velnovel.android.da.common.sdk.entities.PlanMatcherRequestTypeEnum;
import com.velnovel.android.da.common.sdk.entities.PlanMatcherResponse;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.ZeroRatedTimeSlot;
import com.velnovel.android.da.common.sdk.entities.planRecommender.Data;
import com.velnovel.android.da.common.sdk.entities.planRecommender.LongDistance;
import com.velnovel.android.da.common.sdk.entities.planRecommender.Plan;
import com.velnovel.android.da.common.sdk.entities.planRecommender.RecommenderUsage;
import com.velnovel.android.da.common.sdk.entities.planRecommender.Roaming;
import com.velnovel.android.da.common.sdk.entities.planRecommender.Telephony;
import com.velnovel.android.da.common.sdk.entities.planRecommender.Text;
import com.velnovel.android.da.common.sdk.entities.planRecommender.Usage;
import com.velnovel.android.da.common.sdk.entities.planRecommender.UsageBucket;
import com.velnovel.android.da.common.sdk.entities.planRecommender.Voice;
import com.velnovel.android.da.common.sdk.entities.planRecommender.ZeroRatedApp;
import com.velnovel.android.da.common.sdk.entities.planRecommender.ZeroRatedTime;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;
import com.velnovel.android.da.service.PlanConfigRepository;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.control.EngineHost;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.states.MonitorType;
import com.velnovel.android.da.service.engine.monitor.location.LocationMonitor;
import com.velnovel.android.da.service.engine.monitor.networkContext.NetworkContextMonitor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class PlanRecommenderController {

	/**
	 * All three weights are 1, so the tie-break in sortPlans adds the data, voice and text ratios
	 * with equal weight; raising one makes that category decide more ties between equally priced
	 * plans.
	 */
	private static final int STATIC_WEIGHT_DATA = 1;
	private static final int STATIC_WEIGHT_VOICE = 1;
	private static final int STATIC_WEIGHT_TEXT = 1;
	/**
	 * Order value that marks a plan as excluded; excludePlan writes it and sortPlans removes every
	 * plan carrying it before numbering the rest from 1, so it must stay outside 1..n.
	 */
	private static final int AvailablePlanIsExcludedFromOrderedSetValue = -1;

	/**
	 * UTC time of the running calculation with milliseconds cleared; recalculatePlanPrices sets it
	 * first, it classifies stored calculations, stamps each newly priced one and becomes the last
	 * update time in clearCalculationState.
	 */
	private Date calculationDate;
	/**
	 * Calendar field used as the look-back unit in getFirstUsageTime; the constructor fixes it to
	 * Calendar.MONTH.
	 */
	private int periodType;
	/**
	 * Time zone offset in milliseconds from refreshUpdateInterval; checkPlanPrices adds it to both
	 * timestamps it compares.
	 */
	private long updateIntervalMillis;
	/**
	 * True while recalculatePlanPrices runs its main branch; reorderPlans sends no notification
	 * while it is set.
	 */
	public boolean calculatingPrices;
	private NetworkContextMonitor networkMonitor;
	private LocationMonitor locationMonitor;

	/**
	 * Stored calculations superseded during this run; clearCalculationState removes each one from
	 * the store and then drops the list.
	 */
	private List<PlanCostCalculation> staleCalculations;
	/**
	 * Periods of the current run sorted oldest first; index 0 is treated as the oldest and the
	 * last element as the newest period.
	 */
	private List<UsagePeriod> periods;
	/**
	 * Distinct voice billing granularities of all priced plans; voice usage is queried once per
	 * value for each period.
	 */
	private List<Integer> billingGranularities;
	/**
	 * Union of the zero-rated app packages of all priced plans, handed to the data usage query.
	 */
	private List<String> zeroRatedPackages;

	/**
	 * Phone numbers seen between the start of the oldest period and the end of the newest, keyed
	 * by id.
	 */
	private SparseArray<PhoneNumber> phoneNumbersById;
	/**
	 * Parsed Plan JSON of each non-own plan keyed by AvailablePlan id; filled by
	 * prepareCalculation, or on demand by markUnsuitablePlans.
	 */
	private SparseArray<Plan> plansById;
	/**
	 * Ids of all stored phone numbers in store order, filled only when some plan offers free
	 * numbers; a number's index decides whether it is free, so a plan with three free numbers
	 * treats the first three ids as free.
	 */
	private List<Integer> freePhoneNumberIds;
	/**
	 * Cached last price update time; 0 means it has not been read from the store yet.
	 */
	private long lastPriceUpdateTime;
	/**
	 * Tolerance factor on the data allowance for plans with free capped overage; while negative,
	 * markUnsuitablePlans uses 1.15.
	 */
	private double dataLimitFactor = -1.0;
	/**
	 * Extra bytes allowed above the data allowance in the same check; while negative, 200 *
	 * 1048576 bytes are used.
	 */
	private long defaultDataAllowance = -1L;

	/**
	 * Filled lazily by getDataStore; clearCalculationState, populateMyPlan and PlanUpdateRunnable
	 * read the field directly and rely on getDataStore having run before them.
	 */
	StoreFacade dataStore;
	public EngineHost engine;

	/**
	 * While true, checkPlanPrices sets recalculationQueued instead of recalculating; the request
	 * callbacks clear it when a request ends or fails.
	 */
	public boolean planRequestPending;
	/**
	 * Re-entry guard for reorderPlans.
	 */
	public boolean reorderingInProgress;
	/**
	 * A recalculation deferred while a plan request was pending; PlanUpdateRunnable on failure, or
	 * PlanRequestBooleanCallback on a false result, runs it once and clears it.
	 */
	boolean recalculationQueued;
	/**
	 * Last check for new plans, kept in step with the stored value by setLastCheckTime.
	 */
	public long lastNewPlansCheckTime;
	/**
	 * Receives a PlanMatcherResponse on every notifyListener call; null turns notifications off.
	 */
	public ICallback callback;

	//=========================================
	// Inner classes
	//=========================================
	public final class UsagePeriod {
		/**
		 * Multiplier applied to every usage row of the period so that a partly covered period is
		 * priced as if full; it stays 1 when the period lies wholly inside the usage span.
		 * Equality and hash use only start and end, so a period works as a map key in
		 * recalculatePlanPrices whatever its scale.
		 */
		public float scale = 1.0f;
		public long start;
		public long end;

		public UsagePeriod(long start, long end) {
			this.start = start;
			this.end = end;
		}

		@Override
		public boolean equals(Object o) {
			return o != null && o instanceof UsagePeriod 
					? ((UsagePeriod) o).start == start && ((UsagePeriod) o).end == end
							: false;
		}

		@Override
		public int hashCode() {
			// Folds each 64-bit bound into an int the way Long.hashCode does and combines them
			// with 31, matching equals on start and end.
			int result = (int) (start ^ (start >>> 32));
			result = 31 * result + (int) (end ^ (end >>> 32));
			return result;
		}		
	}


	//=========================================
	// Plan Controller construction 
	//=========================================
	public PlanRecommenderController(EngineHost matcher) {
		// Delegates to the private constructor; the byte argument carries no value used there.
		this(matcher, (byte)0);
	}

	private PlanRecommenderController(EngineHost matcher, byte booleanFillerToAllowUserConfiguration) {
		String message = String.format(Locale.US, "PlanRecommenderController(%d)", Calendar.MONTH);
		engine = matcher;
		// The local engine shadows the field and is used only to fetch the two monitors; the casts
		// expect those registries to be NetworkContextMonitor and LocationMonitor instances.
		Engine engine = matcher.getEngine();
		networkMonitor = (NetworkContextMonitor) engine.getListenerRegistry(MonitorType.NetworkContextMonitor);
		locationMonitor = (LocationMonitor) engine.getListenerRegistry(MonitorType.LocationMonitor);
		periodType = Calendar.MONTH;
		// The offset is read here and again only on explicit calls to refreshUpdateInterval.
		refreshUpdateInterval();
	}

	public StoreFacade getDataStore() {
		if (dataStore == null) {
			dataStore = engine.getStoreFacade();
		}
		return dataStore;
	}

	public Context getContext() {
		return engine.getContext();
	}

	/**
	 * Acts only while the engine is running and always ends with an UpdatePlanPricesRequest
	 * notification, even when nothing was recalculated.
	 */
	public void checkPlanPrices() {
		if (this.engine.isRunning()) {
			// Both the current time and the last update are shifted by the zone offset, so the day
			// numbers compared below are local calendar days. With a +2 h offset, an update at
			// 23:00 UTC and a check at 00:30 UTC the next day fall on the same shifted day, so no
			// update is due. The second condition is true only when the stored update time lies
			// ahead of the clock.
			long now = System.currentTimeMillis() + this.updateIntervalMillis;
			long updateDueTime = this.getLastPriceUpdateTime() + this.updateIntervalMillis;
			boolean updateDue = TimeUnit.MILLISECONDS.toDays(now) != TimeUnit.MILLISECONDS.toDays(updateDueTime) 
					|| now - updateDueTime < 0;
			if (updateDue) {
				// A plan request in flight defers the work; a request callback runs it when that
				// request fails or reports false.
				if (this.planRequestPending) {
					this.recalculationQueued = true;
				} else {
					this.recalculatePlanPrices();
				}
			}
			this.notifyListener(PlanMatcherRequestTypeEnum.UpdatePlanPricesRequest);
		}
	}

	/**
	 * Returns false without touching stored plans when no period can be priced; otherwise prices
	 * every non-own plan, rebuilds details and ranking, persists them and returns true. The
	 * listener is notified at the end on both paths.
	 */
	public boolean recalculatePlanPrices() {
		this.calculatingPrices = true;
		// Current UTC instant with milliseconds cleared; it must be set before any stored
		// calculation is classified below.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.clear(Calendar.MILLISECOND);
		this.calculationDate = calendar.getTime();
		this.staleCalculations = new ArrayList<PlanCostCalculation>();
		List<AvailablePlan> activePlans = this.getDataStore().getActivePlans();
		boolean result;

		long lastUpdate = this.getLastPriceUpdateTime();
		//
		//--- period calculation
		//
		long firstUsageTime = this.getFirstUsageTime();
		// A result of -1 means no usage, which leaves the period list empty.
		if (firstUsageTime == -1) {
			periods = new ArrayList<UsagePeriod>();
		} else {
			// Periods run from getUtcMidnight of the first usage to getUtcMidnight of the
			// calculation date.
			long firstMidnight = IntervalDates.getUtcMidnight(new Date(firstUsageTime)).getTime();
			long endTime = IntervalDates.getUtcMidnight(this.calculationDate).getTime();
			this.periods = generatePeriods(firstMidnight, endTime);
			// generatePeriods walks backwards and returns the newest period first; sorting by
			// start makes index 0 the oldest.
			Collections.sort(periods, new Comparator<UsagePeriod>() {
				@Override
				public int compare(UsagePeriod o1, UsagePeriod o2) {
					return o1.start < o2.start ? -1 : 1;
				}
			});
		}

		//
		//--- user has less than 10 days of usage
		//
		if (periods.size() <= 0) {
			// No periods means either no recorded usage or too few days of it for generatePeriods
			// to form one.
			this.calculatingPrices = false;
			this.notifyListener(PlanMatcherRequestTypeEnum.UpdatePlanPricesRequest);
			result = false;
		} else {

			Map<UsagePeriod, List<PlanCostCalculation>> periodCalculations = new HashMap<PlanRecommenderController.UsagePeriod, List<PlanCostCalculation>>();
			// The user's own plan is not priced here; needsPlan records whether the store held
			// one, so one can be created after pricing.
			boolean needsPlan = true;
			AvailablePlan myPlan = null;
			for (AvailablePlan p : activePlans) {
				if (p.getIsMyPlan()) {
					myPlan = p;
					needsPlan = false;
					continue;
				}
				List<PlanCostCalculation> calculations = this.getDataStore().getPlanCosts(p.getId());
				// When the last update happened before the oldest period starts, every stored
				// calculation belongs to periods that have since been dropped. For example a last
				// update in January with periods now starting on 1 March marks them all stale.
				boolean allCalculationsAreStale = lastUpdate < this.periods.get(0).start;
				boolean needsCalcs = calculations.isEmpty() || allCalculationsAreStale;
				// Stale calculations are queued for deletion and cleared from the local list so
				// the loop below sees none, and a fresh pending calculation is created for each
				// current period.
				if (needsCalcs) {
					if (allCalculationsAreStale) {
						this.staleCalculations.addAll(calculations);
						calculations.clear();
					}
					for (UsagePeriod period : this.periods) {
						PlanCostCalculation calculation = createCalculation(p, period.start, period.end);
						calculation.setAvailablePlan(p);
						periodCalculations = addCalculation(periodCalculations, period, calculation);
					}
				}
				int nbStale = 0;
				for (int i = 0; i < calculations.size(); i++) {
					PlanCostCalculation calculation = calculations.get(i);
					// A calculation is full when priced before this run and its period has ended,
					// partial when priced before this run but its period ends after now (the
					// current month), and pending when its timestamp is still Long.MAX_VALUE from
					// createCalculation.
					boolean calculationIsFull = calculation.getTimeStamp() < this.calculationDate.getTime()
							&& calculation.getEndDate() < this.calculationDate.getTime();
					boolean calculationIsPartial = calculation.getTimeStamp() < this.calculationDate.getTime() 
							&& calculation.getEndDate() > this.calculationDate.getTime();
					boolean calculationPending = calculation.getTimeStamp() == Long.MAX_VALUE;
					if (calculationIsFull) {
						// A full calculation is kept as stored while its exact period is still
						// current; otherwise it is queued for deletion and counted.
						if (!isPeriodCalculated(calculation.getStartDate(), calculation.getEndDate())) {
							//
							// the calculation snap period does not exist anymore, so 
							// move it to the next snap period
							//
							this.staleCalculations.add(calculation);
							nbStale++;
						}
					} else if (calculationIsPartial || calculationPending) {
						// Partial and pending calculations are repriced under the newest period,
						// keeping their own stored dates.
						periodCalculations = addCalculation(periodCalculations, 
								this.periods.get(this.periods.size() - 1), calculation);
					}
				}
				// One fresh calculation replaces each dropped full one, assigned from the newest
				// period backwards: with two dropped, the newest and the second newest periods
				// each get a new calculation.
				for (int i = 0; i < nbStale; i++) {
					UsagePeriod period = this.periods.get(this.periods.size() - i - 1);
					periodCalculations = addCalculation(periodCalculations, period, 
							createCalculation(p, period.start, period.end));
				}
			}
			//
			//--- setup and calculate
			//
			this.prepareCalculation(activePlans, this.periods);
			//
			for (UsagePeriod period : periodCalculations.keySet()) {
				// prepareCalculation above must run first, since it fills plansById and the
				// lookups read here; each period then triggers one set of usage queries shared by
				// all calculations grouped under it.
				this.calculatePlanPricesForPeriod(periodCalculations.get(period), period);
			}
			//
			if (needsPlan) {
				myPlan = createMyPlan();
				activePlans.add(myPlan);	
			}
			// The steps depend on each other: details supply the limits, costs and feature scores
			// read next; markUnsuitablePlans sets order -1, which sortPlans uses to drop plans
			// before numbering the rest; markRecommendedPlans compares the fresh orders; only then
			// is the list persisted.
			this.populatePlanDetails(activePlans);
			this.markUnsuitablePlans(activePlans);
			this.sortPlans(activePlans);
			this.markRecommendedPlans(myPlan, activePlans);
			this.getDataStore().addPlans(activePlans);
			//
			this.clearCalculationState();

			String onboardingCompleteFlag = getDataStore().getStringValue("ONBOARDING_COMPLETE", "0");
			if(onboardingCompleteFlag.equals("1")) {
				engine.start();
				engine.stop();
			}
			this.getDataStore().getContextByKey("should_send_10_percent_checkin", "true");
			this.getDataStore().getContextByKey("should_send_20_percent_checkin", "true");
			this.calculatingPrices = false;
			this.notifyListener(PlanMatcherRequestTypeEnum.UpdatePlanPricesRequest);

			result = true;
		}
		return result;
	}

	/**
	 * Re-ranks the stored plans without repricing: refreshes the own plan's limits, cost and usage
	 * averages, sorts, marks recommendations and persists. A call while one is running does
	 * nothing, and true is returned either way.
	 */
	public boolean reorderPlans() {
		//
		//--- reordering
		//
		if (!this.reorderingInProgress) {
			this.reorderingInProgress = true;
			List<AvailablePlan> plans = this.getDataStore().getActivePlans();
			//- update my plan costs from raw data
			AvailablePlan myPlan = null;
			for (AvailablePlan p : plans) {
				if (p.getIsMyPlan()) {
					myPlan = p;
					populateMyPlan(myPlan);
				}
			}
			//- order
			this.sortPlans(plans);
			//- recommended
			this.markRecommendedPlans(myPlan, plans);
			//- final persistence
			this.getDataStore().addPlans(plans);
			//
			this.reorderingInProgress = false;
			// No order notice is sent while prices are being calculated, because
			// recalculatePlanPrices notifies at its end.
			if (!this.calculatingPrices) {
				this.notifyListener(PlanMatcherRequestTypeEnum.UpdatePlanOrderRequest);
			}
		}
		return true;
	}

	//=========================================
	// static utilities
	//=========================================

	public static AvailablePlan createMyPlan() {
		// Empty plan flagged as the user's own; its details come from populateMyPlan.
		AvailablePlan myPlan = new AvailablePlan();
		myPlan.setIsMyPlan(true);
		return myPlan;
	}

	/**
	 * Despite the parameter names it takes two millisecond timestamps and returns the whole days
	 * between them, rounded to nearest: 9.6 days gives 10. Returns -1 when the first is later than
	 * the second.
	 */
	private static int daysBetween(long days1, long days2) {
		if (days1 > days2) {
			return -1;
		}
		return Math.round((days2 - days1) 
				/ (1000.0f * 60 * 60 * 24));
	}

	//=========== period calculation ==================
	
	public List<UsagePeriod> generatePeriods(long startTime, long endTime) {
		// Builds up to three calendar-month periods, newest first, walking back from endTime one
		// month per pass. Returns none when the span covers under 10 days. A month is used only
		// when at least 10 of its days count: the current month counts its day of month, the first
		// month the days after startTime.
		String message = String.format(Locale.US, 
				"--> generatePeriodsToCalculate(%d, %d)", 
				startTime, endTime);
		List<UsagePeriod> periods = new ArrayList<UsagePeriod>();
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(endTime);
		Calendar tempCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		boolean breakNow = false;
		if (daysBetween(startTime, endTime) < 10) {
			//
			// Fewer than 10 days of usage data means there is nothing to calculate
			//
			String message1 = String.format(Locale.US, 
					"<-- generatePeriodsToCalculate(), periods generated: %d", 
					periods.size()
					);
			return periods;
		}
		while (periods.size() < 3 && !breakNow) {
			// On the first pass this is the day of endTime; later passes read the last day of the
			// previous month after the one-second step back at the end of the loop.
			int days = calendar.get(Calendar.DAY_OF_MONTH);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			// Reaching the month of startTime ends the walk after this pass; days becomes the days
			// left in that month after the start day, for example 31 - 25 = 6 for a start on the
			// 25th.
			if (calendar.getTimeInMillis() <= startTime) {
				calendar.setTimeInMillis(startTime);
				days = calendar.getActualMaximum(Calendar.DATE) - calendar.get(Calendar.DATE);
				breakNow = true;
			}

			// truncate to day
			IntervalDates.truncateToDay(calendar);
			// The period spans the whole calendar month, first day 00:00 to last day 23:59:59.999.
			// A month under 10 days is skipped, so an endTime on the 5th leaves the current month
			// out and takes earlier months.
			if (days >= 10) {
				tempCalendar.setTimeInMillis(calendar.getTimeInMillis());
				tempCalendar.set(Calendar.DAY_OF_MONTH, tempCalendar.getActualMaximum(Calendar.DATE));
				tempCalendar.set(Calendar.HOUR_OF_DAY, 23);
				tempCalendar.set(Calendar.MINUTE, 59);
				tempCalendar.set(Calendar.SECOND, 59);
				tempCalendar.set(Calendar.MILLISECOND, 999);
				long endDate = tempCalendar.getTimeInMillis();
				tempCalendar.set(Calendar.DAY_OF_MONTH, 1);
				IntervalDates.truncateToDay(tempCalendar);
				long startDate = tempCalendar.getTimeInMillis();
				UsagePeriod period = new UsagePeriod(startDate, endDate);
				long startSkew = 0, endSkew = 0;
				if (period.start < startTime) {
					startSkew = startTime - period.start;
				}
				if(period.end > endTime) {
					endSkew = period.end - endTime;
				}
				// scale is the full period length over the covered part: in a 30-day month with
				// endTime at midnight on the 15th, 14 days are covered and the scale is about 30 /
				// 14 ≈ 2.14.
				if (endSkew > 0 || startSkew > 0) {
					long msPerPeriod = period.end - period.start;
					long msWithSkew = msPerPeriod - (endSkew + startSkew);
					period.scale = (float) msPerPeriod / msWithSkew;
				}
				periods.add(period);
			} else if (breakNow && periods.size() == 0) {
				// Fewer than 10 days in the first month: take the last 10 days up to endTime
				// and scale them to a full month.
				Calendar fullStart = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				fullStart.setTimeInMillis(startTime);
				calendar.setTimeInMillis(endTime);
				int diff = fullStart.getActualMaximum(Calendar.DAY_OF_MONTH) - fullStart.get(Calendar.DAY_OF_MONTH) 
						+ calendar.get(Calendar.DAY_OF_MONTH);
				// diff counts the days left in the start month plus the day of the end month: a
				// start on the 25th of a 31-day month and an end on the 7th give 6 + 7 = 13, so
				// the ten days before endTime form the period, scaled by 31 / 10 = 3.1 because the
				// window starts in that 31-day month.
				if (diff >= 10) {
					calendar.add(Calendar.DAY_OF_MONTH, -10);
					long startDate = calendar.getTimeInMillis();
					UsagePeriod shortPeriod = new UsagePeriod(startDate, endTime - 1);
					shortPeriod.scale = calendar.getActualMaximum(Calendar.DAY_OF_MONTH) / 10f;
					periods.add(shortPeriod);
				}
			}
			// Stepping back one second lands on the last second of the previous month, so the next
			// pass reads that month's last day.
			calendar.add(Calendar.SECOND, -1);
		}
		String message2 = String.format(Locale.US, 
				"<-- generatePeriodsToCalculate(), periods generated: %d", 
				periods.size()
				);
		return periods;
	}
	
	/**
	 * Returns the days left until 10 days of usage exist, 0 once they do, and 10 when the first
	 * usage time is 0 or less. After 10 days it still returns 1 unless the last price update came
	 * at least 10 days after the first usage and under 10 days before today's midnight. With usage
	 * starting 12 days ago and the update 3 days after it, daysTo10Calc is 3, daysPassed becomes 9
	 * and 1 is returned.
	 */
	public int getPeriodDaysRemaining(Date now) {
		int daysPassed = 0;
		long firstTimeStampForThisMonthPeriod = this.getFirstUsageTime();
		if (firstTimeStampForThisMonthPeriod > 0) {
			long firstMidnight = IntervalDates.getUtcMidnight(new Date(firstTimeStampForThisMonthPeriod)).getTime();
			long endTime = IntervalDates.getUtcMidnight(now).getTime();
			daysPassed = daysBetween(firstMidnight, endTime);
			if(daysPassed >= 10) {
				int daysTo10Calc = daysBetween(firstTimeStampForThisMonthPeriod, this.getLastPriceUpdateTime());
				int daysFrom10CalcToNow = daysBetween(this.getLastPriceUpdateTime(), IntervalDates.getUtcMidnight(now).getTime());
				if(daysTo10Calc >= 10 && daysFrom10CalcToNow < 10) {
					//get here if you passed day 10 and recalculated at the same time
				} else {
					daysPassed = 9;
				}
			}
		}
		return daysPassed < 10 ? 10 - daysPassed : 0; 
	}

	
	//=========== calculation ==================

	private void prepareCalculation(List<AvailablePlan> plans, List<UsagePeriod> periods) {
		// Does nothing when either list is empty. Parses each non-own plan once and collects the
		// lookups that the pricing methods read, so it must run after the periods are final and
		// before pricing.
		String message = String.format(Locale.US, "--> beforeCalculation(%d, %d)", plans.size(), periods.size());
		if (plans.size() != 0 && periods.size() != 0) {
			this.plansById = new SparseArray<Plan>();
			this.zeroRatedPackages = new ArrayList<String>();
			this.freePhoneNumberIds = new ArrayList<Integer>();
			this.billingGranularities = new ArrayList<Integer>();
			this.phoneNumbersById = new SparseArray<PhoneNumber>();
			//
			//--- extract prerequisites 
			//
			Gson gson = new Gson();
			boolean currencyFound = false;
			int maxFreeNumbers = 0;
			for (AvailablePlan p : plans) {
				if (!p.getIsMyPlan()) {
					Plan plan = gson.fromJson(p.getPlan(), Plan.class);
					this.plansById.put(p.getId(), plan);
					// maxFreeNumbers is the largest free-number count of any voice or text
					// allowance; stored phone numbers are listed only when it is above 0.
					if (plan.getVoice() != null && maxFreeNumbers < plan.getVoice().getFreeNumbers()) {
						maxFreeNumbers = plan.getVoice().getFreeNumbers();
					}
					if (plan.getText() != null && maxFreeNumbers < plan.getText().getFreeNumbers()) {
						maxFreeNumbers = plan.getText().getFreeNumbers();
					}
					if (plan.getData() != null && plan.getData().getZeroRatedApps() != null) {
						//- extract ZeroRateable apps
						for (ZeroRatedApp zeroRateable : plan.getData().getZeroRatedApps()) {
							if (!this.zeroRatedPackages.contains(zeroRateable.getAndroidPackage())) {
								this.zeroRatedPackages.add(zeroRateable.getAndroidPackage());
							}
						}
					}
					//- of all involved billing granularities, 
					// take only those that relate to unique bucket sizes
					if (plan.getVoice() != null 
							&& !this.billingGranularities.contains(plan.getVoice().getBillingGranularity())) {
						this.billingGranularities.add(plan.getVoice().getBillingGranularity());
					}
					// Only the first non-null plan currency is passed to the store under
					// available_plan_currency_code.
					if (!currencyFound) {
						//- the first currency will do
						if (plan.getCurrency() != null) {
							this.getDataStore().getContextByKey("available_plan_currency_code", plan.getCurrency());
							currencyFound = true;
						}
					}
				}
			}
			//
			//--- free phone numbers
			//
			if (maxFreeNumbers > 0) {
				List<PhoneNumber> numbers = this.getDataStore().getAllPhoneNumbers();
				if (numbers.size() > 0) {
					for (PhoneNumber phone : numbers) {
						this.freePhoneNumberIds.add(phone.getId());
					}
				}
			}
			//
			List<PhoneNumber> phoneNumbers = this.getDataStore().getPhoneNumbersBetween(
					periods.get(0).start, periods.get(periods.size() - 1).end);
			// The map covers the whole span from the oldest period start to the newest period end,
			// so one lookup serves every period.
			for (PhoneNumber phoneNumber : phoneNumbers) {
				this.phoneNumbersById.put(phoneNumber.getId(), phoneNumber);
			}
			//
			String message_2 = String.format(Locale.US, "%d phone numbers", this.freePhoneNumberIds.size());
			String message_2a = String.format(Locale.US, "%d free phone numbers", this.phoneNumbersById.size());
			String message_3 = String.format(Locale.US, "%d zero rateable apps", this.zeroRatedPackages.size());
			String message4 = String.format(Locale.US, "%d unique billing granularities", this.billingGranularities.size());
		}
	}

	/**
	 * Must follow a pricing run: it reads the dataStore field and calculationDate, both set by
	 * then. Afterwards the lookup fields stay null until prepareCalculation runs again.
	 */
	private void clearCalculationState() {
		//
		//--- clear stale calculations from the database
		//
		if (this.staleCalculations != null) {
			for (int i = 0; i < this.staleCalculations.size(); i++) {
				this.dataStore.removePlanCost(this.staleCalculations.get(i));
			}
		}
		//
		this.plansById = null;
		this.zeroRatedPackages = null;
		this.billingGranularities = null;
		this.freePhoneNumberIds = null;
		this.staleCalculations = null;
		this.phoneNumbersById = null;
		//
		//--- store the calculation timestamp
		//
		this.setLastPriceUpdateTime(calculationDate.getTime());
	}

	/**
	 * Fetches the period's usage once and prices each calculation against it. Data rows come per
	 * app for the zero-rated packages, text rows at granularity 1, and voice rows once per
	 * distinct billing granularity, so each plan reads the rows matching its own granularity.
	 */
	private void calculatePlanPricesForPeriod(List<PlanCostCalculation> calculations, UsagePeriod period) {
		String message = String.format(Locale.US, "--> calculatePlanPricesForPeriod(%d, %d, %d)", 
				calculations.size(), period.start, period.end);
		//
		//--- read usage details from database
		//
		List<RecommenderUsage> dataUsageDetails = this.getDataStore().getRecommenderUsageForApps(
				period.start, period.end, this.zeroRatedPackages);
		List<RecommenderUsage> textUsageDetails = this.getDataStore().getRecommenderUsage(
				period.start, period.end, 1, UsageCategoryEnum.Message);
		String m3 = String.format(Locale.US, "data rows: %d", dataUsageDetails.size());
		String m4 = String.format(Locale.US, "text rows: %d", textUsageDetails.size());
		//
		SparseArray<List<RecommenderUsage>> voiceUsageDetails = new SparseArray<List<RecommenderUsage>>();
		for (int billingGranularity : this.billingGranularities) {
			voiceUsageDetails.put(billingGranularity, this.getDataStore().getRecommenderUsage(
					period.start, period.end, billingGranularity, UsageCategoryEnum.Voice));
			String m = String.format(Locale.US, "voice rows (%d): %d", billingGranularity, voiceUsageDetails.get(billingGranularity).size());
		}
		//
		//--- calculate plan costs
		//
		for (PlanCostCalculation calculation : calculations) {
			// Buffers start at each allowance and the cost methods below count usage against them;
			// negating a buffer afterwards turns usage above the allowance into a positive excess,
			// so a data buffer of -500 gives an overage quantity of 500, and any excess of 0 or
			// below costs nothing.
			Plan plan = this.plansById.get(calculation.getAvailablePlan().getId());
			//- set value, calculate will update the Buffers
			calculation.setDataBuffer(plan.getData().getLimit());
			calculation.setVoiceBuffer(plan.getVoice().getLimit());
			calculation.setTextBuffer(plan.getText().getLimit());
			//
			this.calculateDataCosts(calculation, plan, dataUsageDetails, period);
			this.calculateUsageCosts(calculation, plan, UsageCategoryEnum.Voice, 
					voiceUsageDetails.get(plan.getVoice().getBillingGranularity()), period);
			this.calculateUsageCosts(calculation, plan, UsageCategoryEnum.Message,
					textUsageDetails, period);
			//
			String message2 = String.format(Locale.US, "--> calculateCosts(%s, %d, %d)", 
					plan.getPlanName(), period.start, period.end);
			//
			calculation.setDataOverageCost(calculateOverageCost(plan.getData(), 
					calculation.getDataBuffer() * -1.0d));
			calculation.setDataRoamingCost(calculateRoamingCost(plan.getData(), 
					calculation.getRoamingPerMcc(UsageCategoryEnum.Data)));
			//
			calculation.setVoiceOverageCost(calculateOverageCost(plan.getVoice(), 
					calculation.getVoiceBuffer() * -1.0d));
			calculation.setVoiceRoamingCost(calculateRoamingCost(plan.getVoice(), 
					calculation.getRoamingPerMcc(UsageCategoryEnum.Voice)));
			calculation.setVoiceLongDistanceCost(calculateLongDistanceCost(plan.getVoice(), 
					calculation.getLongDistancePerIso(UsageCategoryEnum.Voice)));
			//
			calculation.setTextOverageCost(calculateOverageCost(plan.getText(), 
					calculation.getTextBuffer() * -1.0d));
			calculation.setTextRoamingCost(calculateRoamingCost(plan.getText(), 
					calculation.getRoamingPerMcc(UsageCategoryEnum.Message)));
			calculation.setTextLongDistanceCost(calculateLongDistanceCost(plan.getText(), 
					calculation.getLongDistancePerIso(UsageCategoryEnum.Message)));
			//
			calculation.setPrice(plan.getFee()
					+ calculation.getDataOverageCost()
					+ calculation.getDataRoamingCost()
					//
					+ calculation.getVoiceOverageCost()
					+ calculation.getVoiceLongDistanceCost()
					+ calculation.getVoiceRoamingCost()
					//
					+ calculation.getTextOverageCost()
					+ calculation.getTextLongDistanceCost()
					+ calculation.getTextRoamingCost());
			//
			//-- print out results
			message = String.format(Locale.US, "buffers: (data %f, voice %f, text %f) ", 
					calculation.getDataBuffer(), calculation.getVoiceBuffer(), calculation.getTextBuffer());
			String m5 = String.format(Locale.US, "data overages: (overage %f, roaming %f) ",
					calculation.getDataOverageCost(), calculation.getDataRoamingCost());
			String m6 = String.format(Locale.US, "voice overages: (overage %f, long distance %f, roaming %f) ",
					calculation.getVoiceOverageCost(), calculation.getVoiceLongDistanceCost(), calculation.getVoiceRoamingCost());
			String m7 = String.format(Locale.US, "text overages: (overage %f, long distance %f, roaming %f) ",
					calculation.getTextOverageCost(), calculation.getTextLongDistanceCost(), calculation.getTextRoamingCost());
			String m8 = String.format(Locale.US, "total price: %f ", calculation.getPrice());
			//
			calculation.setTimeStamp(this.calculationDate.getTime());
			this.getDataStore().savePlanCost(calculation);
		}
	}

	/**
	 * Scales each row's traffic by the period scale and by the device count when above 1: 100 MB
	 * with scale 2 on a 2-device plan counts as 400 MB. Domestic traffic on an unlimited plan
	 * (limit -1) is not recorded, otherwise it is unless zero-rated by app or time slot. Roaming
	 * traffic is recorded under the row's MCC when the plan prices it, else under
	 * roaming_mcc_default.
	 */
	private void calculateDataCosts(PlanCostCalculation calculation, Plan plan, 
			List<RecommenderUsage> usageDetails, UsagePeriod period) {
		Data thisPlan = plan.getData();
		List<String> zeroRateableApps = new ArrayList<String>();
		if (thisPlan.getZeroRatedApps() != null && thisPlan.getZeroRatedApps().size() > 0) {
			for (ZeroRatedApp app : thisPlan.getZeroRatedApps()) {
				zeroRateableApps.add(app.getAndroidPackage());
			}
		}
		List<ZeroRatedTimeSlot> zeroRateableTimeSlots = getZeroRatedTimeSlots(plan.getData());
		String mcc = getHomeMcc();
		//
		for (RecommenderUsage row : usageDetails) {
			double bytes = (double) (row.getEgress() + row.getIngress()) * period.scale;
			if (calculation.getAvailablePlan().getDeviceCount() > 1) {
				bytes *= calculation.getAvailablePlan().getDeviceCount();
			}
			if (isDomestic(row.getMcc(), mcc, plan.getData().getPlanCoveredRoaming())) {
				if (plan.getData().getLimit() != -1) {
					boolean isZeroRated = false;;
					//- is zero rate?
					if (!zeroRateableApps.isEmpty() && !row.getAppPackage().equals("misc")) {
						// Rows with package misc never match by app, only by time slot.
						isZeroRated = zeroRateableApps.contains(row.getAppPackage());
					}
					//- if not, check time
					if (!isZeroRated && !zeroRateableTimeSlots.isEmpty()) {
						// Only the hour is known, so the row is tested at its start: hour 22
						// becomes 79200 seconds into the day.
						int time = row.getHour() * 60 * 60;
						isZeroRated = isInZeroRatedTime(zeroRateableTimeSlots, row.getWeekday(), time);
					}
					if (!isZeroRated) {
						calculation.addDomestic(UsageCategoryEnum.Data, bytes);
					}
				}
			} else {
				UsageBucket cost = findRoamingCost(row.getMcc(), plan.getData().getRoaming());
				if (cost != null) {
					calculation.addRoaming(UsageCategoryEnum.Data, bytes, row.getMcc());
				} else {
					calculation.addRoaming(UsageCategoryEnum.Data, bytes, "roaming_mcc_default");
				}
			}
		}
	}

	/**
	 * Voice and text counterpart of calculateDataCosts with the same scaling and roaming rules,
	 * plus long-distance and free-number handling; rows whose number id is not in the lookup get a
	 * new PhoneNumber in its place.
	 */
	private void calculateUsageCosts(PlanCostCalculation calculation, Plan plan, 
			UsageCategoryEnum category, List<RecommenderUsage> usageDetails, UsagePeriod period) {
		Telephony thisPlan = category == UsageCategoryEnum.Message 
				? plan.getText() : plan.getVoice();
				List<ZeroRatedTimeSlot> zeroRateableTimeSlots = getZeroRatedTimeSlots(thisPlan);
				String mcc = getHomeMcc();
				// The home ISO code stays empty without a subscriber home network.
				String iso = "";
				MobileSubscriber subscriber = this.networkMonitor.subscriber;
				if (subscriber != null && subscriber.getHomeNetwork() != null) {
					iso = subscriber.getHomeNetwork().getIsoCountryCode();
				}
				for (RecommenderUsage row : usageDetails) {
					PhoneNumber number = phoneNumbersById.get(row.getPhoneNumberId());
					if (number == null) {
						number = new PhoneNumber();
					}
					List<Integer> freeNumberIds = this.freePhoneNumberIds;
					double seconds = (double) (row.getEgress() + row.getIngress()) * period.scale;
					if (calculation.getAvailablePlan().getDeviceCount() > 1) {
						seconds *= calculation.getAvailablePlan().getDeviceCount();
					}
					if (isDomestic(row.getMcc(), mcc, thisPlan.getPlanCoveredRoaming())) {
						String otherCountry = number.getCountryIso();
						List<String> isoAllowed = thisPlan.getPlanCoveredlongDistance();
						// A call is long distance when the other number's country is known and
						// differs, ignoring case, from the home ISO code.
						boolean isLongDistanceCall = otherCountry != null && !otherCountry.isEmpty()
								? !StringUtils.equalsIgnoreCase(iso, otherCountry)
										: false;
								// Long-distance calls still count as domestic when the plan has no
								// covered-country list or covers that country; the rest are
								// recorded per country for long-distance pricing.
								if (!isLongDistanceCall || isoAllowed == null || isoAllowed.contains(otherCountry)) {
									//- is under allowance
									if (thisPlan.getLimit() != -1) {
										//- is free number?
										boolean isRateable = false;
										// A number is free when its position among all stored
										// numbers is below the plan's free count; an id not in the
										// list gives index -1 and fails the check.
										if (thisPlan.getFreeNumbers() > 0) {
											int index = freeNumberIds.indexOf(number.getId());
											if (index >= 0 && index < thisPlan.getFreeNumbers()) {
												isRateable = true;
											}
										}
										//- if not, check time
										if (!isRateable && !zeroRateableTimeSlots.isEmpty()) {
											int time = row.getHour() * 60 * 60;
											isRateable = isInZeroRatedTime(zeroRateableTimeSlots, row.getWeekday(), time);
										}
										if (!isRateable) {
											if (thisPlan instanceof Voice) {
												// Voice seconds are multiplied by the plan's billing
												// granularity before being added to the domestic
												// total; text is added as counted.
												calculation.addDomestic(category, seconds * ((Voice) thisPlan).getBillingGranularity());
											} else {
												calculation.addDomestic(category, seconds);
											}
										}
									}
								} else {
									calculation.addLongDistance(category, seconds, number.getCountryIso());
								}
					} else {
						UsageBucket cost = findRoamingCost(row.getMcc(), thisPlan.getRoaming());
						if (cost != null) {
							calculation.addRoaming(category, seconds, row.getMcc());
						} else {
							calculation.addRoaming(category, seconds, "roaming_mcc_default");
						}
					}
				}
	}

	/**
	 * Returns 0 unless a limited allowance has a positive excess; otherwise prices the excess in
	 * whole overage buckets.
	 */
	private static float calculateOverageCost(Usage plan, double excess) {
		float result = 0;
		if (excess > 0.0d && plan.getLimit() != -1) {
			result = calculateBucketCost(plan.getOverageCost(), excess);
		}
		return result;
	}

	/**
	 * Prices each country's volume with the plan's matching roaming bucket or, when none lists it,
	 * the default roaming cost, and sums the results.
	 */
	private static float calculateRoamingCost(Usage plan, Map<String, Double> countryVolumes) {
		float result = 0;
		if (countryVolumes.size() > 0) {
			for (Map.Entry<String, Double> countryVolume : countryVolumes.entrySet()) {
				UsageBucket roamingCost = findRoamingCost(countryVolume.getKey(), plan.getRoaming());
				if (roamingCost == null) {
					roamingCost = plan.getRoamingDefaultCost();
				}
				result += calculateBucketCost(roamingCost, countryVolume.getValue());
			}
		}
		return result;
	}

	/**
	 * For each country uses the first long-distance entry listing its ISO code, else the plan's
	 * default long-distance cost, and sums the bucket costs.
	 */
	private static float calculateLongDistanceCost(Telephony plan, Map<String, Double> isoMinutes) {
		float result = 0;
		if (isoMinutes.size() > 0) {
			for (Map.Entry<String, Double> isoMinute : isoMinutes.entrySet()) {
				UsageBucket ldCost = null;
				String iso = isoMinute.getKey();
				List<LongDistance> list = plan.getLongDistance();
				if (list != null) {
					for (LongDistance longDistanceCost : list) {
						if (longDistanceCost.getCountryISOs().contains(iso)) {
							ldCost = longDistanceCost.getOverageCost();
							break;
						}
					}
				}
				if (ldCost == null) {
					ldCost = plan.getLongDistanceDefaultCost();
				}
				result += calculateBucketCost(ldCost, isoMinute.getValue());
			}
		}
		return result;
	}

	//=========================================
	// My Plan operations
	//=========================================

	public void populateMyPlan(AvailablePlan myPlan) {
		// Fills the own plan from the first mobile plan config and user settings; an unconfigured
		// plan gets limits of 0. Cost is the my_plan_cost string parsed as a float, where a
		// non-numeric value makes Float.valueOf throw NumberFormatException; line count defaults
		// to 1. The dataStore field read below is set by this getDataStore call. The usage
		// averages go to the store under the keys sortPlans reads back.
		StoreFacade store = this.getDataStore();
		// update with usage info
		MobileSubscriber subscriber = this.networkMonitor.subscriber;
		List<? extends IPlanConfig> configs = new PlanConfigRepository(this.engine.getEngine()
				.getServiceConfig()).getPlanConfigsByMode(PlanModeTypeEnum.Mobile);
		IPlanConfig config = configs.get(0);
		if (config != null) {
			// - update plan limits with the configured values
			if (config.getIsConfigured()) {
				myPlan.setDataLimit(config.getUsageLimit());
				myPlan.setVoiceLimit(config.getVoiceLimit());
				myPlan.setTextLimit(config.getTextLimit());
			} else {
				//
				//--- no limits if the user has not configured the plan
				//
				myPlan.setDataLimit(0);
				myPlan.setVoiceLimit(0);
				myPlan.setTextLimit(0);
			}
			// - user-entered cost
			float rawCost = Float.valueOf(this.dataStore.getStringValue(
					"my_plan_cost", "0"));
			int deviceCount = this.dataStore.getIntValue("my_plan_line_count", 1);
			myPlan.setCost(rawCost);
			myPlan.setPlanPrice(rawCost);
			myPlan.setDeviceCount(deviceCount);
			myPlan.setCarrierName("");
			myPlan.setPlanId("");
			myPlan.setMobileSubscriber(subscriber);
			//
			//--- calculate average usage for the My Plan
			//
			long dataAverage = store.sumUsageForPlan(config, UsageCategoryEnum.Data);
			long voiceAverage = store.sumUsageForPlan(config, UsageCategoryEnum.Voice);
			long textAverage = store.sumUsageForPlan(config, UsageCategoryEnum.Message);
			//
			store.getContextByKey("average_data_usage",	Long.toString(dataAverage));
			store.getContextByKey("average_voice_usage", Long.toString(voiceAverage));
			store.getContextByKey("average_text_usage",	Long.toString(textAverage));
		}
	}

	/**
	 * The own plan is refreshed from settings; other plans take name, fee, limits and logo from
	 * the Plan that prepareCalculation put into plansById.
	 */
	private void populatePlanDetails(List<AvailablePlan> plans) {
		for (AvailablePlan p : plans) {
			if (p.getIsMyPlan()) {
				populateMyPlan(p);
			} else {
				// have the plan class definition
				Plan plan = this.plansById.get(p.getId());
				p.setPlanName(plan.getPlanName());
				p.setPlanPrice(plan.getFee());
				p.setDataLimit(plan.getData().getLimit());
				p.setTextLimit(plan.getText().getLimit());
				p.setVoiceLimit(plan.getVoice().getLimit());
				p.setCarrierLogo(plan.getCarrierLogo());
				// calculate feature score
				int dataFeatures = 0;
				// One point per present zero-rated list or free-number allowance, and for each
				// optional feature two points when its cost is 0, one when above 0, none when
				// negative. Free rollover and caller id plus paid voicemail, with nothing else,
				// score 2 + 2 + 1 = 5.
				Data data = plan.getData();
				dataFeatures += data.getZeroRatedApps() != null ? 1 : 0;
				dataFeatures += data.getZeroRatedTimeSlots() != null ? 1 : 0;
				dataFeatures += data.getRollOverCost() == 0 ? 2 : (data.getRollOverCost() > 0 ? 1 : 0);
				//
				int serviceFeatures = 0;
				Voice voice = plan.getVoice();
				Text text = plan.getText();
				serviceFeatures += voice.getFreeNumbers() > 0 ? 1 : 0;
				serviceFeatures += text.getFreeNumbers() > 0 ? 1 : 0;
				serviceFeatures += voice.getZeroRatedTimeSlots() != null ? 1 : 0;
				serviceFeatures += text.getZeroRatedTimeSlots() != null ? 1 : 0;
				//
				// two points to a free feature, one to a paid one.
				serviceFeatures += voice.getCallerIdCost() == 0 ? 2 : (voice.getCallerIdCost() > 0 ? 1 : 0);
				serviceFeatures += voice.getVoiceMailCost() == 0 ? 2 : (voice.getVoiceMailCost() > 0 ? 1 : 0);
				serviceFeatures += voice.getConferenceCallingCost() == 0 ? 2 : (voice.getConferenceCallingCost() > 0 ? 1 : 0);
				serviceFeatures += voice.getCallWaitingCost() == 0 ? 2 : (voice.getCallWaitingCost() > 0 ? 1 : 0);
				serviceFeatures += voice.getCallForwardingCost() == 0 ? 2 : (voice.getCallForwardingCost() > 0 ? 1 : 0);
				//
				int featureScore = dataFeatures + serviceFeatures;
				p.setFeatureScore(featureScore);
				// average cost over the calculated periods
				List<PlanCostCalculation> calculations = this.getDataStore().getPlanCosts(p.getId());
				// Average per-line cost over the stored calculations, dividing each price by the
				// device count when above 1: prices 60 and 80 on a 2-device plan give (30 + 40) /
				// 2 = 35.
				float averageCost = 0;
				for (PlanCostCalculation c : calculations) {
					float price = plan.getDeviceCount() > 1 ? c.getPrice() / plan.getDeviceCount() : c.getPrice();
					averageCost += price;
				}
				averageCost /= calculations.size();
				p.setCost(averageCost);
			}
		}
	}

	/**
	 * Removes excluded plans from the list itself, then orders by average cost, breaking ties by
	 * lowest usage-to-allowance sum, highest feature score and fewest devices, and numbers the
	 * plans from 1. The own plan is sorted with the rest.
	 */
	private void sortPlans(List<AvailablePlan> plans) {
		List<AvailablePlan> excluded = new ArrayList<AvailablePlan>();
		for (AvailablePlan p : plans) {
			if (p.getOrder() == AvailablePlanIsExcludedFromOrderedSetValue) {
				excluded.add(p);
			}
		}
		plans.removeAll(excluded);
		//
		final long dataAverage = this.getSettingLong("average_data_usage");
		final long voiceAverage = this.getSettingLong("average_voice_usage");
		final long textAverage = this.getSettingLong("average_text_usage");
		//
		Collections.sort(plans, new Comparator<AvailablePlan>() {
			@Override
			public int compare(AvailablePlan p1, AvailablePlan p2) {
				int result = 0;
				if (p1.getCost() < p2.getCost()) {
					result = -1;
				} else if (p1.getCost() > p2.getCost()) {
					result = 1;
				}
				// Each ratio is average usage over allowance, so 2 GB used against a 4 GB
				// allowance gives 0.5; voice allowance is divided by 60 first. An unlimited
				// allowance (-1) counts 0, and a zero average counts 10 for any limited allowance,
				// which pushes such plans behind those unlimited in that category.
				if (result == 0) {
					// plans with a lower usage to allowance ratio come first
					double p1DataRatio = p1.getDataLimit(false) == -1L ? 0d : dataAverage == 0 ? 10d : dataAverage / (double) p1.getDataLimit(true);
					double p1VoiceRatio = p1.getVoiceLimit(false) == -1L ? 0d : voiceAverage == 0 ? 10d : voiceAverage / (p1.getVoiceLimit(true) / (double) 60);
					double p1TextRatio = p1.getTextLimit(false) == -1L ? 0d : textAverage == 0 ? 10d : textAverage / (double) p1.getTextLimit(true);
					double p2DataRatio = p2.getDataLimit(false) == -1L ? 0d : dataAverage == 0 ? 10d : dataAverage / (double) p2.getDataLimit(true);
					double p2VoiceRatio = p2.getVoiceLimit(false) == -1L ? 0d : voiceAverage == 0 ? 10d : voiceAverage / (p2.getVoiceLimit(true) / (double) 60);
					double p2TextRatio = p2.getTextLimit(false) == -1L ? 0d : textAverage == 0 ? 10d : textAverage / (double) p2.getTextLimit(true);
					//
					//--- weighted sorting
					//
					double p1WeightedAverage = (STATIC_WEIGHT_DATA * p1DataRatio
							+ STATIC_WEIGHT_VOICE * p1VoiceRatio
							+ STATIC_WEIGHT_TEXT * p1TextRatio);
					double p2WeightedAverage = (STATIC_WEIGHT_DATA * p2DataRatio
							+ STATIC_WEIGHT_VOICE * p2VoiceRatio
							+ STATIC_WEIGHT_TEXT * p2TextRatio);
					if (p1WeightedAverage < p2WeightedAverage) {
						result = -1;
					} else if (p1WeightedAverage > p2WeightedAverage) {
						result = 1;
					}
					if (result == 0) {
						if (p1.getFeatureScore() > p2.getFeatureScore()) {
							result = -1;
						} else if (p1.getFeatureScore() < p2.getFeatureScore()) {
							result = 1;
						}
					}
					if (result == 0) {
						if (p1.getDeviceCount() < p2.getDeviceCount()) {
							result = -1;
						} else if (p1.getDeviceCount() > p2.getDeviceCount()) {
							result = 1;
						}
					}
				}
				return result;
			}
		});
		// set additional information onto the plan
		for (int i = 0; i < plans.size(); i++) {
			// markRecommendedPlans compares these orders with the own plan's order.
			AvailablePlan p = plans.get(i);
			p.setOrder(i + 1);
		}
	}

	/**
	 * Excludes plans whose allowance the user's peak monthly usage would exceed without an overage
	 * price; the voice peak is multiplied by 60 before comparison with the voice limit. A plan
	 * meeting several rules is excluded once per rule.
	 */
	private void markUnsuitablePlans(List<AvailablePlan> plans) {
		long maxDataUsage = getSettingLong("max_monthly_data_usage");
		long maxVoiceUsage = getSettingLong("max_monthly_voice_usage") * 60;
		long maxTextUsage = getSettingLong("max_monthly_text_usage");
		for (int i = 0; i < plans.size(); i++) {
			AvailablePlan p = plans.get(i);
			if (!p.getIsMyPlan()) {
				// Parses a plan on demand when prepareCalculation did not put it into plansById.
				if (this.plansById == null) {
					this.plansById = new SparseArray<Plan>();
				}
				Plan plan = this.plansById.get(p.getId());
				if (plan == null) {
					Gson gson = new Gson();
					plan = gson.fromJson(p.getPlan(), Plan.class);
					this.plansById.put(p.getId(), plan);
				}
				Data data = plan.getData();
				if (data.getLimit() != -1) {
					if (data.getOverageCost() == null) {
						if (maxDataUsage > data.getLimit()) {
							//--- user goes over plan allowance, and has no overage charge
							excludePlan(p);
						}
					} else {
						// A zero-price overage bucket of size -1 is tested against two bounds, and
						// exceeding either excludes the plan. With a 1024 MB allowance and default
						// settings the bounds are 1177.6 MB and 1224 MB, so a peak of 1200 MB
						// excludes it.
						if (data.getOverageCost().getPrice() == 0 
								&& data.getOverageCost().getSize() == -1) {
							double actualLimit = p.getDataLimit(true) * (this.dataLimitFactor < 0 ? 1.15 : dataLimitFactor);
							double deltaConstraint = p.getDataLimit(true) 
									+ (this.defaultDataAllowance < 0 ? 200 * 1048576 : defaultDataAllowance);
							//--- allow 15% or 200 MB over the allowance before rejecting a plan without overage price
							if (maxDataUsage > actualLimit || maxDataUsage > deltaConstraint) {
								excludePlan(p);
							}
						}
					}
				}
				Voice voice = plan.getVoice();
				if (voice.getLimit() != -1) {
					if (voice.getOverageCost() == null) {
						if (maxVoiceUsage > p.getVoiceLimit(true)) {
							excludePlan(p);
						}
					}
				}
				Text text = plan.getText();
				if (text.getLimit() != -1) {
					if (text.getOverageCost() == null) {
						if (maxTextUsage > p.getTextLimit(true)) {
							excludePlan(p);
						}
					}
				}
			}
		}
	}

	/**
	 * Order -1 makes sortPlans drop the plan, and the plan is also removed from the store.
	 */
	private void excludePlan(AvailablePlan plan) {
		plan.setOrder(AvailablePlanIsExcludedFromOrderedSetValue);
		this.getDataStore().removePlan(plan);
	}

	private long getSettingLong(String key) {
		return this.getDataStore().getLongValue(key, 0);
	}

	/**
	 * Nothing is recommended when there is no own plan, it already ranks first, or its cost is 0.
	 * Otherwise a plan is recommended when it ranks ahead of the own plan and either had no
	 * previous order, previously ranked behind the own plan's previous order, or newly reached
	 * first. With the own plan at 4, previously 3, a plan now 2 that was 5 qualifies, one now 3
	 * that was 2 does not.
	 */
	private static void markRecommendedPlans(AvailablePlan myPlan, List<AvailablePlan> plans) {
		if (myPlan == null || myPlan.getOrder() <= 1 || myPlan.getCost() == 0) {
			for (AvailablePlan plan : plans) {
				plan.setIsRecommended(false);
			}
		} else {
			for (AvailablePlan p : plans) {
				if (!p.getIsMyPlan()) {
					p.setIsRecommended(p.getOrder() < myPlan.getOrder() 
							? (p.getLastOrder() == 0 || p.getLastOrder() > myPlan.getLastOrder())
							|| (p.getOrder() == 1 && p.getLastOrder() != 1) : false);
				}
			}
		}
	}

	//=========================================
	// static Calculation utilities
	//=========================================

	private String getHomeMcc() {
		// Empty when no subscriber or home network is known.
		MobileSubscriber s = this.networkMonitor.subscriber;
		return s != null && s.getHomeNetwork() != null 
				? s.getHomeNetwork().getMcc() : ""; 
	}

	/**
	 * Timestamp Long.MAX_VALUE marks the calculation as pending, which recalculatePlanPrices
	 * recognises and reprices.
	 */
	private static PlanCostCalculation createCalculation(AvailablePlan p, long startDate, long endDate) {
		PlanCostCalculation calculation = new PlanCostCalculation();
		calculation.setAvailablePlan(p);
		calculation.setStartDate(startDate);
		calculation.setEndDate(endDate);
		calculation.setTimeStamp(Long.MAX_VALUE);
		return calculation;
	}

	/**
	 * Returns an empty list when the allowance has no time slots; callers then skip the time
	 * check.
	 */
	private static List<ZeroRatedTimeSlot> getZeroRatedTimeSlots(Usage usage) {
		List<ZeroRatedTimeSlot> zeroRatedTimes = new ArrayList<ZeroRatedTimeSlot>();
		//- extract ZeroRateable time slots
		if (usage.getZeroRatedTimeSlots() != null && usage.getZeroRatedTimeSlots().size() > 0) {
			for (ZeroRatedTime zeroRateableTime : usage.getZeroRatedTimeSlots()) {
				zeroRatedTimes.add(toTimeSlot(zeroRateableTime));
			}
		}
		return zeroRatedTimes;
	}

	/**
	 * A row with no MCC counts as domestic, as does one matching the home MCC or listed as covered
	 * by the plan.
	 */
	private static boolean isDomestic(String mcc, String appMcc, List<String> covered) {
		return TextUtils.isEmpty(mcc)
				|| StringUtils.equals(mcc, appMcc)
				|| (covered != null && covered.contains(mcc));
	}

	/**
	 * First roaming entry whose country list contains the MCC, or null when none does or the plan
	 * has no roaming list.
	 */
	private static UsageBucket findRoamingCost(String mcc, List<Roaming> roaming) {
		UsageBucket result = null;
		if (roaming != null) {
			for (Roaming r : roaming) {
				if (r.getCountries().contains(mcc)){
					result = r.getCost();
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Rounds up to whole buckets: size 1024, price 10 and quantity 2500 give ceil(2.44) = 3
	 * buckets costing 30. A null bucket, zero size or zero price costs 0.
	 */
	private static float calculateBucketCost(UsageBucket p, double qty) {
		float result = 0;
		if (p != null && p.getSize() != 0 && p.getPrice() != 0) {
			double qtyOverage = 0;
			qtyOverage += qty;
			float nbBuckets = (float) Math.ceil(qtyOverage / (float) p.getSize());
			result = nbBuckets * p.getPrice();
		}
		return result;
	}

	private static Map<UsagePeriod, List<PlanCostCalculation>> addCalculation(
			Map<UsagePeriod, List<PlanCostCalculation>> input, UsagePeriod key, PlanCostCalculation calculation) {
		// Mutates and returns the same map, appending to the list of the matching period; periods
		// with equal start and end share a key.
		Map<UsagePeriod, List<PlanCostCalculation>> result = input;
		List<PlanCostCalculation> calcs = result.get(key);
		if (calcs == null) {
			calcs = new ArrayList<PlanCostCalculation>();
			calcs.add(calculation);
			result.put(key, calcs);
		} else {
			calcs.add(calculation);
		}
		return result;
	}

	//=========================== Time slot =================================
	// slots ending after midnight shift the day bit back one day and the time forward 24 hours
	private static boolean isInZeroRatedTime(List<ZeroRatedTimeSlot> zeroRateableTimeSlots, 
			int weekDay, int timeOfDay) {
		// Weekdays use toTimeSlot's bits, Sunday 0 through Saturday 6, so row weekdays must be
		// numbered the same way. For a slot whose end time is 93600 seconds, a Tuesday row at 3600
		// seconds is tested as Monday at 90000, and Sunday wraps to Saturday's bit 6. Day and time
		// are reset for each slot, and the first match ends the search.
		boolean result = false;
		int offsetTime = timeOfDay;
		int carry = 1 << weekDay;
		ZeroRatedTimeSlot slot;
		Iterator<ZeroRatedTimeSlot> it = zeroRateableTimeSlots.iterator();
		while (it.hasNext()) {
			slot = it.next();
			carry = 1 << weekDay;
			offsetTime = timeOfDay;
			if (slot.getEndTime() > 86400) {
				carry >>= 1;
				if (carry == 0) {
					carry = 1 << 6;
				}
				offsetTime += 24 * 60 * 60;
			}
			if (slot.getIsInTimeSlot(carry, offsetTime)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Day names must be lowercase three-letter abbreviations; others are ignored. The start must
	 * be two colon-separated parts giving seconds into the day, so 22:30 gives 81000, and duration
	 * minutes become seconds. Any other start format leaves the slot without start, duration or
	 * days, and a non-numeric part makes parseInt throw NumberFormatException.
	 */
	private static ZeroRatedTimeSlot toTimeSlot(ZeroRatedTime zeroRateable) {
		ZeroRatedTimeSlot slot = new ZeroRatedTimeSlot();
		String[] days = zeroRateable.getDaysOfWeek();
		int dateVector = 0;
		for (String dayOfWeek : days) {
			switch (dayOfWeek) {
			case "mon":
				dateVector |= 1 << 1;
				break;
			case "tue":
				dateVector |= 1 << 2;
				break;
			case "wed":
				dateVector |= 1 << 3;
				break;
			case "thu":
				dateVector |= 1 << 4;
				break;
			case "fri":
				dateVector |= 1 << 5;
				break;
			case "sat":
				dateVector |= 1 << 6;
				break;
			case "sun":
				dateVector |= 1 << 0;
				break;
			default:
				break;
			}
		}
		String[] time = zeroRateable.getStart().split(":");
		if (time.length == 2) {
			int startSeconds = Integer.parseInt(time[0]) * 60 * 60;
			int startingMinutes = Integer.parseInt(time[1]) * 60;
			startSeconds += startingMinutes;
			slot.setStartTime(startSeconds);
			slot.setDuration(zeroRateable.getDuration() * 60);
			slot.setDays(dateVector);
		}
		return slot;
	}

	/**
	 * Passes the time to the store under last_check_for_new_available_plans_time and keeps the
	 * field in step.
	 */
	public void setLastCheckTime(long lastCheckTime) {
		this.getDataStore().getContextByKey("last_check_for_new_available_plans_time", 
				String.valueOf(lastCheckTime));
		this.lastNewPlansCheckTime = lastCheckTime;
	}

	/**
	 * Passes the time to the store under last_plan_prices_update_time and updates the cache read
	 * by getLastPriceUpdateTime.
	 */
	public void setLastPriceUpdateTime(long timeMillis) {
		this.getDataStore().getContextByKey("last_plan_prices_update_time",
				String.valueOf(timeMillis));
		this.lastPriceUpdateTime = timeMillis;
	}

	/**
	 * A cached 0 means not loaded, so the store is read; if it also holds 0 the value is written
	 * back as 0, and every call repeats the read while it stays 0.
	 */
	private long getLastPriceUpdateTime() {
		StoreFacade store = this.getDataStore();
		if (this.lastPriceUpdateTime == 0) {
			this.lastPriceUpdateTime = store.getLongValue(
					"last_plan_prices_update_time", 0);
			if (this.lastPriceUpdateTime == 0) {
				this.setLastPriceUpdateTime(0);
			}
		}
		return this.lastPriceUpdateTime;
	}

	/**
	 * Exact match on both bounds against the current periods.
	 */
	private boolean isPeriodCalculated(long startDate, long endDate) {
		boolean result = false;
		for (UsagePeriod period : this.periods) {
			if (period.start == startDate
					&& period.end == endDate) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Goes back three period units from now, then moves to the first unit before
	 * IntervalDates.getUtcMidnight is applied: for months, 20 May becomes 1 February. The
	 * getUsageTotalSince result is returned as is; recalculatePlanPrices treats -1 as no usage,
	 * getPeriodDaysRemaining any value up to 0. Unknown period types keep DAY_OF_MONTH.
	 */
	public long getFirstUsageTime() {
		long result = -1;
		int field = Calendar.DAY_OF_MONTH;
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.clear(Calendar.MILLISECOND);
		// look back three periods
		calendar.add(this.periodType, -3);
		//
		switch (this.periodType) {
		case Calendar.MONTH:
			break;
		case Calendar.WEEK_OF_YEAR:
			field = Calendar.DAY_OF_YEAR;
			break;
		case Calendar.HOUR:
			field = Calendar.MINUTE;
			break;
		case Calendar.HOUR_OF_DAY:
			field = Calendar.HOUR_OF_DAY;
			break;
		default:
			String m = String.format(Locale.ENGLISH, 
					"Unknown period increment %d, using the default (days)", this.periodType);
			break;
		}
		calendar.set(field, 1);
		Date startDate = IntervalDates.getUtcMidnight(calendar.getTime());
		result = this.getDataStore().getUsageTotalSince(startDate);
		String m = String.format(Locale.US, 
				"<-- getFirstUsageTimeStamp(%d)", result);
		return result;
	}

	//=========================================
	// listening
	//=========================================
	private void notifyListener(PlanMatcherRequestTypeEnum requestType) {
		// A RemoteException is logged and swallowed, so a failed listener call does not interrupt
		// the caller.
		if (this.callback != null) {
			try {
				PlanMatcherResponse response = new PlanMatcherResponse(requestType);
				this.callback.onPlanMatcherResponse(response);
			} catch (RemoteException ex) {
				Logger.errorWithException("PlanRecoController", "Error notifying listener", ex);
			}
		}
	}

	/**
	 * Stores the zone offset in milliseconds, so 3600 seconds becomes 3600000, for the day
	 * comparison in checkPlanPrices.
	 */
	public void refreshUpdateInterval() {
		/* time zone offset in seconds, converted to milliseconds */
		int timeZoneOffsetSeconds = IntervalDates.getTimeZoneOffsetSeconds();
		this.updateIntervalMillis = timeZoneOffsetSeconds * 1000L;
	}

}

/*
 * Keeps the plan the user is editing in step with the data layer, and drives the edit form from
 * it. The data layer is reached through a PlansDbController created with this controller as its
 * callback target. onConnectedToEngine loads or replays the plan config. onPlanConfigFetched and
 * onTotalCycleUsageFetched then set the derived flags and tell the listener. The UI setters change
 * planConfig and call updateDisplayState, which decides whether the form needs action, and
 * saveChanges writes preferences and the config. Shared plans also run a StateMachine whose steps
 * move forward as the shared-plan request callbacks arrive. Most methods dereference planConfig,
 * so a config must have been fetched or unparceled before they are called.
 */
package com.velnovel.android.da.client.common.controller;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnovel.android.da.client.common.controller.state.PlanState;
import com.velnovel.android.da.client.common.controller.state.StateMachine;
import com.velnovel.android.da.client.common.controller.state.TerminalState;
import com.velnovel.android.da.client.common.interfaces.PlanRequestCallbacks;
import com.velnovel.android.da.common.util.BinaryUnitType;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.PeriodBoundary;
import com.velnovel.android.da.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.da.common.sdk.entities.CheckInReasonEnum;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.da.common.sdk.entities.SharedPlanQuotaTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanRequestTypeEnum;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Holds the plan being edited (planConfig) next to a snapshot of it as loaded
 * (baselinePlanConfig), and decides from the two what to save and when the form needs action. It
 * crosses component boundaries as a Parcelable and receives the data layer's replies through
 * PlanRequestCallbacks.
 */
public class PlanStateController
        implements Parcelable, PlanRequestCallbacks {
    /**
     * Restores instances only through the Parcel constructor, so a restored controller has no
     * listener or state machine until they are set or rebuilt by onPlanConfigFetched.
     */
    public static final Parcelable.Creator<PlanStateController> CREATOR = new Parcelable.Creator() {

        @Override
        public final PlanStateController createFromParcel(final Parcel parcel) {
            return new PlanStateController(parcel);
        }

        @Override
        public final PlanStateController[] newArray(final int size) {
            return new PlanStateController[size];
        }
    };
    /**
     * Start date captured at the end of onPlanConfigFetched; resetStartDateForInterval falls back
     * to it, or to the Monday of its week, when the interval type changes.
     */
    private Date originalStartDate;
    /**
     * Plan cost as read from the "my_plan_cost" preference on each connect; saveChanges compares
     * it with myPlanCost to decide whether to write the preference and restart the plan order.
     */
    private float savedPlanCost;
    public PlanStateListener listener;
    /**
     * Created only in onPlanConfigFetched for shared plans, so getSharedStep, the shared branch of
     * updateDisplayState and the shared request callbacks need a shared config fetched first.
     */
    public StateMachine sharedStateHolder;
    public SharedPlanDevice sharedDevice;
    public boolean planRecommenderAvailable;
    /**
     * Null leaves the preference untouched on save; true also sends a check-in.
     */
    public Boolean planMatcherNotification;
    public float myPlanCost;
    /**
     * Set by the first usage reply and not cleared in this class; notifyCycleLoaded fires
     * onPlanLoaded only once it is true.
     */
    private boolean cycleUsageLoaded;
    /**
     * Set together with dailyIntervalActive when a fetched config has a Daily interval with a
     * positive count; unlike dailyIntervalActive, setInterval does not clear it.
     */
    public boolean dailyCountSet;
    public boolean adjustDateOnSave;
    private boolean startDateSet;
    public boolean expirationDateSet;
    /**
     * When dailyCountSet is true, this must also be true for a recurring plan to need action and
     * for advanceStartDateToFuture to move the start date.
     */
    public boolean dailyIntervalActive;
    public boolean deviceNameConfirmed;
    public boolean isSharedPlan;
    /**
     * Set to 1 when the fetched shared group reports this user as owner and to 2 otherwise; 3
     * makes onPlanConfigFetched keep the fetched config as baseline and reload the shared config,
     * after which it resets to 0.
     */
    public int sharedGroupRole;
    public boolean remoteRequestPending;
    /**
     * One-shot flag: the next onPlanConfigFetched replaces planConfig with the fetched config and
     * clears it.
     */
    private boolean fetchingPlanConfig;
    public boolean roamingCheckDisabled;
    public boolean isPlanConfigured;
    /**
     * Set by setStartDate so that the following usage reply is reported as onCycleReloaded rather
     * than onPlanLoaded.
     */
    private boolean awaitingCycleReload;
    /**
     * Not parceled; getSyncController recreates it after unparceling.
     */
    private PlansDbController syncController;
    public IPlanConfig planConfig;
    public IPlanConfig baselinePlanConfig;
    public long cycleUsage;
    public String usageDisplay;
    public BinaryUnitType usageUnit;
    private Date expirationDate;
    public String deviceName;
    public String sharedPlanPin;
    /**
     * True after a role-3 fetch; baselinePlanConfig then holds that earlier fetched config and is
     * parceled as a PlanConfig while planConfig is shared.
     */
    public boolean planUpdatePending;

    public PlanStateController() {
        super();
        this.dailyCountSet = false;
        this.adjustDateOnSave = false;
        this.startDateSet = false;
        this.expirationDateSet = false;
        this.dailyIntervalActive = false;
        this.deviceNameConfirmed = false;
        this.isSharedPlan = false;
        this.sharedGroupRole = 0;
        this.remoteRequestPending = false;
        this.fetchingPlanConfig = false;
        this.roamingCheckDisabled = false;
        this.isPlanConfigured = false;
        this.awaitingCycleReload = false;
        // Eager here; the Parcel constructor leaves it null and getSyncController fills it on
        // first use.
        this.syncController = new PlansDbController(this);
    }

    /**
     * Reads values in exactly the order writeToParcel writes them, so a change to either method
     * must be mirrored in the other.
     */
    public PlanStateController(final Parcel parcel) {
        super();
        this.dailyCountSet = false;
        this.adjustDateOnSave = false;
        this.startDateSet = false;
        this.expirationDateSet = false;
        this.dailyIntervalActive = false;
        this.deviceNameConfirmed = false;
        this.isSharedPlan = false;
        this.sharedGroupRole = 0;
        this.remoteRequestPending = false;
        this.fetchingPlanConfig = false;
        this.roamingCheckDisabled = false;
        this.isPlanConfigured = false;
        this.awaitingCycleReload = false;
        // Fields not present in the parcel keep the defaults set above; onConnectedToEngine
        // rebuilds several of them by replaying onPlanConfigFetched.
        this.isSharedPlan = parcel.readByte() == 1;
        if (this.isSharedPlan) {
            this.sharedGroupRole = parcel.readInt();
            this.planConfig = ((IPlanConfig) parcel.readParcelable(SharedPlanPlanConfig.class.getClassLoader()));
            if (this.planUpdatePending) {
                this.baselinePlanConfig = ((IPlanConfig) parcel.readParcelable(PlanConfig.class.getClassLoader()));
            } else {
                this.baselinePlanConfig = ((IPlanConfig) parcel.readParcelable(SharedPlanPlanConfig.class.getClassLoader()));
            }
        } else {
            this.planConfig = ((IPlanConfig) parcel.readParcelable(PlanConfig.class.getClassLoader()));
            this.baselinePlanConfig = ((IPlanConfig) parcel.readParcelable(PlanConfig.class.getClassLoader()));
        }

        this.cycleUsage = parcel.readLong();
        this.usageDisplay = parcel.readString();
        int unitOrdinal = parcel.readInt();
        // An ordinal of -1 stands for a null unit, matching writeToParcel.
        this.usageUnit = unitOrdinal < 0 ? null : BinaryUnitType.values()[unitOrdinal];
        this.adjustDateOnSave = parcel.readByte() == 1;
        this.dailyCountSet = parcel.readByte() == 1;
        // Long.MIN_VALUE marks a missing expiration date
        long expirationTime = parcel.readLong();
        this.expirationDate = expirationTime == Long.MIN_VALUE ? null : new Date(expirationTime);
        this.deviceName = parcel.readString();
        this.deviceNameConfirmed = parcel.readByte() == 1;
        this.sharedPlanPin = parcel.readString();
        this.roamingCheckDisabled = parcel.readByte() == 1;
        this.isPlanConfigured = parcel.readByte() == 1;
        this.planUpdatePending = parcel.readByte() == 1;
        this.remoteRequestPending = parcel.readByte() == 1;
    }

    /**
     * Every data call in this class goes through this getter, because the Parcel constructor does
     * not create the controller.
     */
    public final PlansDbController getSyncController() {
        if (syncController == null) {
            syncController = new PlansDbController(this);
        }
        return syncController;
    }

    public final long getUsedThisCycle() {
        // Uses the stored adjustment when the plan is unconfigured or the adjustment date falls in
        // the current period, otherwise the value the config computes for a null time. Example:
        // cycle usage 800 and a current-period adjustment of 200 give 1000.
        long adjustment = !this.planConfig.getIsConfigured() || IntervalDates.isWithinPeriod(
                this.planConfig, this.planConfig.getUsageLimitAdjustmentDate()) ? this.planConfig
                .getUsageLimitAdjustment() : this.planConfig.getPlanAdjustmentValueAtTime(
                null);
        return this.cycleUsage + adjustment;
    }

    public final Date getCycleStartDate(final boolean isRoamingPlan) {
        // The stored start date wins when the plan is configured or a start was set explicitly;
        // only an unconfigured plan without a chosen start gets a default derived from today.
        if (!(!this.planConfig.getIsConfigured()) || (this.startDateSet)) {
            return this.planConfig.getStartDate();
        }

        Calendar cal = Calendar.getInstance();
        switch (this.planConfig.getIntervalType()) {
            case Monthly: {
                // Calendar field 5 is DAY_OF_MONTH, so this moves to the 1st of the current month.
                cal.set(5, 1);
                break;
            }
            case Weekly: {
                // Calendar field 7 is DAY_OF_WEEK and 2 is MONDAY; stepping back by days moves to
                // the Monday of the current week.
                cal.add(5, -((cal.get(7) + 5) % 7));
                break;
            }
            case Daily: {
                // A Daily default starts today, except for roaming plans, which start on the 1st
                // of the month.
                if (isRoamingPlan) {
                    cal.set(5, 1);
                }

                break;
            }
            default: {
                break;
            }
        }

        // Whichever case was chosen, the result is passed through IntervalDates.getDayStart before
        // it is returned.
        return IntervalDates.getDayStart(cal.getTime());
    }

    public final Date getCycleEndDate() {
        if (!(this.planConfig.getIsRecurring())) {
            // An unconfigured plan without a set expiration date ends at the end of the month
            // holding its start (if set) or today. Otherwise the end boundary of the configured
            // interval is computed from the start date.
            return (!(this.planConfig.getIsConfigured())) && !(this.expirationDateSet) ? (this.startDateSet) ? IntervalDates
                    .getMonthEnd(this.getCycleStartDate(false)) : IntervalDates
                    .getMonthEnd(new Date())
                    : IntervalDates
                    .getIntervalStart(getCycleStartDate(false), this.planConfig
                            .getIntervalType(), this.planConfig.getIntervalCount(),
                            getCycleStartDate(false),
                            PeriodBoundary.EndBoundary);
        } else {
            // Recurring plans have no cycle end here, so callers must handle null.
            return null;
        }
    }

    public final boolean isPlanUnchanged() {
        // Needs a non-null baseline, which onPlanConfigFetched or the Parcel constructor provides.
        return this.baselinePlanConfig.isStateEqual(this.planConfig);
    }

    public final String getSharedDeviceName() {
        String name = "";
        // Returns an empty string when the data layer has no shared device.
        SharedPlanDevice device = this.getSyncController().syncFetchSharedPlanDevice();
        if (device != null) {
            name = device.getDisplayName();
        }
        return name;
    }

    public final boolean isRoamingOnlyMode() {
        // When the roaming check is disabled, the data layer is not queried at all.
        return !this.roamingCheckDisabled && this.getSyncController()
                .syncIsPhoneInRoamingOnly();
    }

    public final void setInterval(final IntervalTypeEnum intervalType, final int intervalCount) {
        this.planConfig.setIntervalType(intervalType);
        // A count of zero or less keeps the config's current count and changes only the type.
        if (intervalCount > 0) {
            this.planConfig.setIntervalCount(intervalCount);
        }

        // Resets the start date, which also starts a usage reload through setStartDate. Clearing
        // dailyIntervalActive afterwards makes a recurring plan with dailyCountSet report no
        // action until the next fetch.
        this.resetStartDateForInterval();
        this.dailyIntervalActive = false;
        this.updateDisplayState();
    }

    public final void setStartDate(final Date startDate) {
        this.planConfig.setStartDate(startDate);
        this.startDateSet = true;
        this.updateDisplayState();
        // The flag is raised before the usage request so that the reply for the new start date is
        // reported as onCycleReloaded.
        this.awaitingCycleReload = true;
        this.getSyncController().requestTotalUsage(this.planConfig);
    }

    // A date after the start date turns the span between them into a daily interval
    public final void applyDateSelection(final Date selectedDate) {
        this.expirationDate = selectedDate;
        // The date is stored even when rejected. selectedDate must be non-null whenever a start
        // date exists, since after() is called on it.
        if (this.planConfig.getStartDate() == null || !(selectedDate.after(this.planConfig
                .getStartDate()))) {
            this.expirationDateSet = false;
        } else {
            // Whole days, truncated. Example: a start at Monday 00:00 and a selection at Thursday
            // 12:00 give 3.5 days, so 3. Less than a full day gives 0, leaving the interval
            // untouched while still marking the expiration date as set.
            int days = ((int) ((selectedDate.getTime() - this.planConfig.getStartDate()
                    .getTime()) / 86400000L));
            if (days > 0) {
                this.planConfig.setIntervalType(IntervalTypeEnum.Daily);
                this.planConfig.setIntervalCount(days);
            }

            this.expirationDateSet = true;
        }

        this.updateDisplayState();
    }

    public final void setDeviceName(final String name) {
        // A null name throws here; a whitespace-only name becomes an empty string.
        this.deviceName = name.trim();
        this.updateDisplayState();
    }

    public final boolean saveChanges() {
        Date adjustmentDate;
        // The adjustment date is now for plans that are not shared. Shared plans use the start
        // boundary of the interval that contains now.
        if (this.adjustDateOnSave) {
            adjustmentDate = new Date();
            if (this.planConfig.getIsShared()) {
                adjustmentDate = IntervalDates
                        .getIntervalStart(adjustmentDate, this.planConfig.getIntervalType(),
                                this.planConfig.getIntervalCount(),
                                this.planConfig.getStartDate(), PeriodBoundary.StartBoundary);
            }

            this.planConfig.setUsageLimitAdjustmentDate(adjustmentDate);
        }

        // Shared plans pass both the old and the new usage limit to the data layer whenever the
        // limit changed.
        if ((this.planConfig.getIsShared()) && this.baselinePlanConfig.getUsageLimit() !=
                this.planConfig.getUsageLimit()) {
            this.getSyncController().updateSharedPlanAllocations(this.baselinePlanConfig
                    .getUsageLimit(), this.planConfig.getUsageLimit());
        }

        if (this.planMatcherNotification != null) {
            this.getSyncController().syncUpdatePreference("plan_matcher_notification_enabled",
                    this.planMatcherNotification.toString());
            if (this.planMatcherNotification) {
                this.getSyncController()
                        .syncSendCheckInWithReason(CheckInReasonEnum.PlanMatcherNotifyOnMatch);
            }
        }

        // The plan cost is only written for plans that are neither roaming nor shared, and only
        // when it differs from savedPlanCost; a positive cost also sends a check-in.
        if (!(this.planConfig.getIsRoaming())) {
            if (!(this.planConfig.getIsShared())) {
                if (this.myPlanCost != this.savedPlanCost) {
                    this.setPreference("my_plan_cost", String.valueOf(this.myPlanCost));
                    if (this.myPlanCost > 0f) {
                        this.getSyncController().syncSendCheckInWithReason(
                                CheckInReasonEnum.MonthlyCostConfigured);
                    }
                }
            }
        }

        // Must run before updatePlanConfig so the persisted start date is the adjusted one.
        this.advanceStartDateToFuture();
        boolean saved = this.getSyncController().updatePlanConfig(this.planConfig);
        if (saved) {
            // After a successful save, the plan order update starts if the cost or any of the
            // usage, text or voice limits differ from the baseline.
            if ((this.myPlanCost != this.savedPlanCost) || (this.planConfig.getUsageLimit
                    () != this.baselinePlanConfig.getUsageLimit()) || (this.planConfig
                    .getTextLimit() !=
                    this.baselinePlanConfig.getTextLimit()) || (this.planConfig.getVoiceLimit()
                    != this.baselinePlanConfig.getVoiceLimit())) {
                this.getSyncController().asyncStartUpdatePlanOrder();
            }
        } else {
            // A failed save marks the edited config as unconfigured.
            this.planConfig.setIsConfigured(false);
        }

        return saved;
    }

    public final boolean updateSharedDeviceName() {
        return this.getSyncController().syncUpdateSharedPlanDeviceAndUserDisplayName(this
                .deviceName);
    }

    public final boolean updateDisplayState() {
        boolean needsAction;
        // With no config or no mode type, the result is false, but the listener is still told.
        if (this.planConfig == null || this.planConfig.getPlanModeType() == null) {
            needsAction = false;
        } else {
            switch (this.planConfig.getPlanModeType()) {
                case Mobile:
                case Roaming: {
                    // Shared plans report their current step and whether it can advance on every
                    // call. They need action only with a usable limit (positive or -1) and a state
                    // id of 2 or 3.
                    if (this.planConfig.getIsShared()) {
                        if (this.listener != null) {
                            this.listener.onSharedStepUpdated(this.sharedStateHolder.state, this
                                    .sharedStateHolder.canAdvance());
                        }

                        needsAction = (this.planConfig.getUsageLimit() <= 0 && this.planConfig
                                .getUsageLimit() != -1 ? false : true) && (this.sharedStateHolder
                                .state.getStateId() == 3 || this.sharedStateHolder.state.getStateId()
                                == 2 ? true : false);
                    } else {
                        // A limit counts only when it is positive or -1 and a start date was set
                        // explicitly. Example: a limit of 0 gives false whatever the dates.
                        boolean hasLimit = this.planConfig.getUsageLimit() <= 0 && this.planConfig
                                .getUsageLimit() != -1 ? false : this.startDateSet;
                        if (!(this.planConfig.getIsRecurring())) {
                            // A non-recurring plan needs a daily interval with a positive count, a
                            // set expiration date, an explicitly set start, and a selected date
                            // after the start.
                            needsAction = !((!hasLimit) || (this.planConfig
                                    .getIntervalType() !=
                                    IntervalTypeEnum.Daily) || (this.planConfig
                                    .getIntervalCount() <= 0) || !(this
                                    .expirationDateSet) || !(this.startDateSet) || !(this
                                    .expirationDate.after(
                                            this.planConfig.getStartDate())));
                        } else {
                            // A recurring plan also needs an interval type and no expiration date
                            // in the config. When dailyCountSet is true, it further needs a Daily
                            // type, dailyIntervalActive and a positive count.
                            boolean recurringReady = (hasLimit) && (this.planConfig.getIntervalType() !=
                                    null) && (this.planConfig.getExpirationDate() == null);
                            if (this.dailyCountSet) {
                                needsAction = (recurringReady) && (this.planConfig.getIntervalType() ==
                                        IntervalTypeEnum.Daily) && (this.dailyIntervalActive) && (this
                                        .planConfig.getIntervalCount() > 0);
                            } else {
                                needsAction = recurringReady;
                            }
                        }
                    }

                    break;
                }
                default: {
                    needsAction = false;
                    break;
                }
            }
        }

        // The result is pushed to the listener on every call, even when it has not changed.
        if (this.listener != null) {
            this.listener.onNeedsActionChanged(needsAction);
        }

        return needsAction;
    }

    public final void leaveOrResetPlan() {
        if (this.planConfig.getIsShared()) {
            // Shared plans leave the group using the "guid" preference, with "" as default. The
            // listener learns of it later in onSharedPlanRequestSucceeded.
            this.getSyncController().asyncSendGroupLeaveRequest(this.getSyncController()
                    .syncFetchPreference(
                            "guid", ""));
        } else {
            // Non-shared plans are reset synchronously, so the listener is told at once. The cast
            // needs planConfig to be a PlanConfig here.
            this.getSyncController().syncResetPlan((PlanConfig) this.planConfig);
            if (this.listener != null) {
                this.listener.onPlanCleared();
            }
        }
    }

    public final int getSharedStep() {
        return this.sharedStateHolder.state.getStateId();
    }

    public final void advanceSharedPlanState() {
        if (this.planConfig.getIsShared()) {
            StateMachine holder = this.sharedStateHolder;
            // The current state processes the holder's controller. Only a resulting TerminalState
            // is reported to the listener here.
            holder.state.process(holder.controller);
            if ((this.sharedStateHolder.state instanceof TerminalState) && (this.listener != null)) {
                this.listener.onSharedStepChanged(this.sharedStateHolder.state);
            }

            return;
        }

        // On a non-shared plan this only logs, leaving the state unchanged.
        Logger.error("PlanStateController",
                "Can\'t advance the shared plan state, mPlanConfig is not a shared plan");
    }

    /**
     * Called from both onPlanConfigFetched and onTotalCycleUsageFetched, so onPlanLoaded fires
     * once both the config and the usage are present, whichever arrives last, and again on later
     * calls.
     */
    private void notifyCycleLoaded() {
        if ((this.listener != null) && (this.planConfig != null)) {
            if (this.cycleUsageLoaded) {
                this.listener.onPlanLoaded();
            }
        }
    }

    // Returns at most 180, or -1 if the text is not a number
    public static int parseIntervalDays(final String value) {
        // Values above 180 are capped at 180, while zero and negative numbers pass through
        // unchanged. Example: "200" gives 180, "30" gives 30, "-5" gives -5, and "abc" or null
        // gives -1.
        int days = 180;
        try {
            int parsed = Integer.parseInt(value);
            if (parsed <= 180) {
                days = parsed;
            }
        } catch (NumberFormatException e) {
            days = -1;
        }

        return days;
    }

    /**
     * Text that does not parse, including null, yields 0.
     */
    public static int parseIntOrZero(final String value) {
        int result = 0;
        try {
            result = Integer.parseInt(value);
        } catch (NumberFormatException e) {
        }

        return result;
    }

    /**
     * Needs originalStartDate from a prior fetch in the Weekly and default cases; Calendar.setTime
     * throws on null in the Weekly case.
     */
    public final void resetStartDateForInterval() {
        if (this.planConfig.getIntervalType() == IntervalTypeEnum.Weekly) {
            Calendar weekStart = Calendar.getInstance();
            weekStart.setTime(this.originalStartDate);
            // Steps back to the Monday of the original start's week and keeps its time of day.
            // Example: a Sunday has DAY_OF_WEEK 1, (1+5)%7 is 6, so six days back; a Saturday (7)
            // gives 5.
            weekStart.add(5, -((weekStart.get(7) + 5) % 7));
            this.setStartDate(weekStart.getTime());
        } else if (this.planConfig.getIntervalType() == IntervalTypeEnum.Daily) {
            Calendar dayStart = Calendar.getInstance();
            // Daily intervals restart at the beginning of today, whatever the original start was.
            dayStart.setTime(IntervalDates.getDayStart(new Date()));
            this.setStartDate(dayStart.getTime());
        } else {
            this.setStartDate(this.originalStartDate);
        }

        // setStartDate has already refreshed the display; this repeats it after the last change.
        this.updateDisplayState();
    }

    // Moves a future start date back by whole intervals until it is no longer in the future
    private void advanceStartDateToFuture() {
        // dailyIntervalActive is set in onPlanConfigFetched only together with a positive count. The
        // loop needs a positive count to move the date at all.
        if (this.dailyCountSet) {
            // Example: a start ten days ahead with a count of 7 moves to three days ahead, then to
            // four days ago, and stops. The config is written only if the date moved.
            if (this.startDateSet) {
                if (this.dailyIntervalActive) {
                    Date startDate = this.planConfig.getStartDate();
                    int intervalCount = this.planConfig.getIntervalCount();
                    boolean moved = false;
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(startDate);
                    while (startDate.after(new Date())) {
                        cal.add(5, -intervalCount);
                        startDate = cal.getTime();
                        moved = true;
                    }

                    if (moved) {
                        this.planConfig.setStartDate(startDate);
                    }
                }
            }
        }
    }

    /**
     * Stores the flag and tells the listener that a remote request started or ended.
     */
    public final void setLoading(final boolean isLoading) {
        this.remoteRequestPending = isLoading;
        if (this.listener != null) {
            if (isLoading) {
                this.listener.onRemoteRequestStarted();
            } else {
                this.listener.onRemoteRequestEnded();
            }
        }
    }

    /**
     * Stored on the sync controller rather than here, for its own later requests.
     */
    public final void setPlanModeType(final PlanModeTypeEnum planModeType) {
        this.getSyncController().activePlanModeType = planModeType;
    }

    public final String getPreference(final String key, final String defaultValue) {
        return this.getSyncController().syncFetchPreference(key, defaultValue);
    }

    public final boolean setPreference(final String key, final String value) {
        return this.getSyncController().syncUpdatePreference(key, value);
    }

    @Override // com.velnovel.android.da.client.common.interfaces.PlanRequestCallbacks
    public final void onConnectedToEngine() {
        // Every connect first tells the listener that loading started.
        if (this.listener != null) {
            this.listener.onLoadStarted();
        }

        // A finished remote request clears the flag and forces a fresh load that replaces the
        // edited config. An unfinished one shows loading and replays the current config, which
        // must be non-null here.
        if (this.remoteRequestPending) {
            if (this.getSyncController().syncGetRemoteRequestComplete()) {
                this.remoteRequestPending = false;
                // Makes the next onPlanConfigFetched replace planConfig with the reloaded config instead
                // of keeping the edited one.
                this.fetchingPlanConfig = true;
                this.getSyncController().loadCurrentPlanConfig(this.isSharedPlan);
            } else {
                this.setLoading(true);
                this.onPlanConfigFetched(this.planConfig);
            }
        } else if (this.planConfig == null) {
            // Only the first connect without a config loads from the data layer.
            this.getSyncController().loadCurrentPlanConfig(this.isSharedPlan);
        } else {
            // Replaying the held config, such as one restored from a parcel, rebuilds the state
            // machine, the daily flags and the usage request without losing the user's edits.
            this.onPlanConfigFetched(this.planConfig);
        }

        // Float.valueOf throws if the stored preference is not a number.
        this.savedPlanCost = Float.valueOf(this.getPreference("my_plan_cost", "0")).floatValue();
    }

    @Override
    public final void onPlanConfigFetched(final IPlanConfig mConfig) {
        String.format(Locale.ENGLISH, "onFetchedPlanConfig: %s", mConfig.toString());
        // Role 3 keeps this fetch as the baseline and switches to a shared load. The second
        // callback then runs the else branch with role 0 and planUpdatePending set.
        if (this.sharedGroupRole == 3) {
            this.planUpdatePending = true;
            this.sharedGroupRole = 0;
            this.baselinePlanConfig = mConfig;
            this.isSharedPlan = true;
            this.getSyncController().loadCurrentPlanConfig(this.isSharedPlan);
        } else {
            // Usage is requested for the fetched config before any of the state below is updated.
            this.getSyncController().requestTotalUsage(mConfig);
            // While a remote request is pending, the configured flag keeps its earlier value.
            if (!(this.remoteRequestPending)) {
                this.isPlanConfigured = mConfig.getIsConfigured();
            }

            if (this.isPlanConfigured && (mConfig.getIsShared())) {
                if (((SharedPlanPlanConfig) mConfig).getSharedPlanGroup().getAmGroupOwner()) {
                    this.sharedGroupRole = 1;
                } else {
                    this.sharedGroupRole = 2;
                }
            }

            // Set by onConnectedToEngine after a completed remote request; the fetched config
            // replaces the edited one and the baseline is left as it was.
            if (this.fetchingPlanConfig) {
                this.fetchingPlanConfig = false;
                this.planConfig = mConfig;
            }

            // Only the first fetch adopts the config and takes a baseline copy; later fetches keep
            // the edited planConfig.
            if (this.planConfig == null) {
                this.planConfig = mConfig;
                if (mConfig.getIsShared()) {
                    // With an update pending, the baseline already holds the earlier fetched
                    // config and is not replaced.
                    if (!(this.planUpdatePending)) {
                        this.baselinePlanConfig = new SharedPlanPlanConfig((SharedPlanPlanConfig) this
                                .planConfig);
                    }

                    // Applied after the baseline copy, so only the edited config carries the
                    // Absolute quota type.
                    if (!mConfig.getIsConfigured()) {
                        ((SharedPlanPlanConfig) this.planConfig).getSharedPlanGroup()
                                .setQuotaType(SharedPlanQuotaTypeEnum.Absolute);
                    }

                } else {
                    this.baselinePlanConfig = new PlanConfig((PlanConfig) this.planConfig);
                }
            }

            // A new state machine is built on every shared fetch, replacing any previous step.
            if (this.planConfig.getIsShared()) {
                this.sharedStateHolder = new StateMachine(this);
                this.sharedStateHolder.update();
            }

            // Moves the baseline's limit and adjustment into the shared config and forces a
            // recurring Monthly interval. A monthly baseline also passes its start through
            // setStartDate, which triggers a second usage request reported as a cycle reload.
            if (this.planUpdatePending) {
                if (this.baselinePlanConfig.getIntervalType() == IntervalTypeEnum.Monthly) {
                    this.setStartDate(this.baselinePlanConfig.getStartDate());
                }

                this.planConfig.setUsageLimit(this.baselinePlanConfig.getUsageLimit());
                this.planConfig.setUsageLimitAdjustment(this.baselinePlanConfig
                        .getUsageLimitAdjustment());
                this.planConfig.setIsRecurring(true);
                this.planConfig.setIntervalType(IntervalTypeEnum.Monthly);
            }

            // Captured after the pending-update edits, so resetStartDateForInterval returns to
            // this date.
            this.originalStartDate = this.planConfig.getStartDate();
            boolean daily = (this.planConfig.getIntervalType() == IntervalTypeEnum.Daily) && (this
                    .planConfig.getIntervalCount() > 0) ? true : false;
            this.dailyIntervalActive = daily;
            this.dailyCountSet = daily;
            this.expirationDate = this.planConfig.getExpirationDate();
            if (this.expirationDate == null) {
                this.expirationDateSet = false;
            } else {
                this.expirationDateSet = true;
            }

            if (this.listener != null) {
                this.listener.onPlanConfigChanged(this.planConfig);
                this.notifyCycleLoaded();
            }
        }
    }

    @Override
    public final void onTotalCycleUsageFetched(final long totalUsage) {
        String.format(Locale.ENGLISH, "onFetchedTotalCycleUsage: %d", Long.valueOf(totalUsage));
        this.cycleUsage = totalUsage;
        this.cycleUsageLoaded = true;
        // The unit is chosen for adjustment plus usage. Unlike getUsedThisCycle, this always adds
        // the raw adjustment, whatever its date. Example: an adjustment of 200 and a usage of 800
        // are formatted as 1000.
        this.usageUnit = BinaryUnitType.unitFor(this.planConfig.getUsageLimitAdjustment() + this
                .cycleUsage);
        this.usageDisplay = BinaryUnitType.formatWithUnit(null, this.planConfig
                .getUsageLimitAdjustment() + this.cycleUsage, this.usageUnit, false);
        // A reload caused by setStartDate reports onCycleReloaded once and clears the flag; any
        // other reply goes through notifyCycleLoaded.
        if (!(this.awaitingCycleReload)) {
            this.notifyCycleLoaded();
        } else {
            this.awaitingCycleReload = false;
            if (this.listener != null && this.planConfig != null && this.cycleUsageLoaded) {
                this.listener.onCycleReloaded();
            }
        }

    }

    @Override
    public final void onSharedPlanRequestFailed(final SharedPlanRequestTypeEnum requestType) {
        // Failures always end loading and reset the current state, so sharedStateHolder must
        // exist.
        this.setLoading(false);
        this.sharedStateHolder.state.reset();
        if (this.listener != null) {
            // A failed stats report is shown as a step change; every other failure reaches
            // onRequestFailed with its type.
            if (requestType.equals(SharedPlanRequestTypeEnum.SendStatsReportRequest)) {
                this.listener.onSharedStepChanged(this.sharedStateHolder.state);
            } else {
                this.listener.onRequestFailed(requestType);
            }
        }
    }

    @Override
    public final void onSharedPlanRequestSucceeded(final SharedPlanRequestTypeEnum requestType) {
        this.setLoading(false);
        // Device deletion only reports the removed device and leaves the state machine alone.
        if (requestType.equals(SharedPlanRequestTypeEnum.SendDeviceDeletionRequest)) {
            if (this.listener != null) {
                this.listener.onDeviceRemoved(this.sharedDevice);
            }
        } else {
            // The current state is re-entered before the config is refreshed and the step is
            // reported.
            this.sharedStateHolder.state.enter(this.sharedStateHolder.controller);
            switch (requestType) {
                case SendGroupLeaveRequest: {
                    if (this.listener != null) {
                        this.listener.onPlanCleared();
                        break;
                    }

                    break;
                }
                // The create, PIN fetch and combined join requests each replace the edited config
                // with the shared config for the same mode type, then recompute the display.
                case SendGroupCreateRequest: {
                    this.planConfig = this.getSyncController()
                                                    .syncFetchSharedPlanConfigForPlanModeType(
                                                            this.planConfig.getPlanModeType());
                    this.updateDisplayState();
                    break;
                }
                case SendGroupFetchRequestWithPin: {
                    this.planConfig = this.getSyncController()
                                                    .syncFetchSharedPlanConfigForPlanModeType(
                                                            this.planConfig.getPlanModeType());
                    this.updateDisplayState();
                    break;
                }
                case SendCombinedJoinAndRegisterRequest: {
                    this.planConfig = this.getSyncController()
                                                    .syncFetchSharedPlanConfigForPlanModeType(
                                                            this.planConfig.getPlanModeType());
                    this.updateDisplayState();
                    break;
                }
                default: {
                    break;
                }
            }

            // Every success other than device deletion ends with a step-change report.
            if (this.listener != null) {
                this.listener.onSharedStepChanged(this.sharedStateHolder.state);
            }
        }
    }

    @Override
    public final void onAutomationTask(final AutomationTaskEnum task) {
        // Only SetPlanStartHour is passed on, with the task's int argument; other tasks, or any
        // task when no listener is set, have no effect.
        if (this.listener != null) {
            switch (task) {
                case SetPlanStartHour: {
                    this.listener.setPlanStartHour(task.getDebugIntArgument());
                    break;
                }
                default: {
                    String.format(Locale.US, "Not interested in AutomationTask: %s", task.name());
                    break;
                }
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeByte(((byte) (this.isSharedPlan ? 1 : 0)));
        if (this.isSharedPlan) {
            parcel.writeInt(this.sharedGroupRole);
        }
        // planConfig must be non-null here, and each config must be the concrete type it is cast
        // to.
        if (this.planConfig.getIsShared()) {
            parcel.writeParcelable((SharedPlanPlanConfig) this.planConfig, flags);
            if (this.planUpdatePending) {
                parcel.writeParcelable((PlanConfig) this.baselinePlanConfig, flags);
            } else {
                parcel.writeParcelable((SharedPlanPlanConfig) this.baselinePlanConfig, flags);
            }
        } else {
            parcel.writeParcelable((PlanConfig) this.planConfig, flags);
            parcel.writeParcelable((PlanConfig) this.baselinePlanConfig, flags);
        }

        parcel.writeLong(this.cycleUsage);
        parcel.writeString(this.usageDisplay);
        // A null unit is written as -1.
        parcel.writeInt(this.usageUnit == null ? -1 : this.usageUnit.ordinal());
        parcel.writeByte(((byte) (this.adjustDateOnSave ? 1 : 0)));
        parcel.writeByte(((byte) (this.dailyCountSet ? 1 : 0)));
        // A null expiration date is written as Long.MIN_VALUE, which the constructor reads back as
        // null.
        long expirationTime = this.expirationDate == null ? Long.MIN_VALUE : this.expirationDate.getTime();
        parcel.writeLong(expirationTime);
        parcel.writeString(this.deviceName);
        parcel.writeByte(((byte) (this.deviceNameConfirmed ? 1 : 0)));
        parcel.writeString(this.sharedPlanPin);
        parcel.writeByte(((byte) (this.roamingCheckDisabled ? 1 : 0)));
        parcel.writeByte(((byte) (this.isPlanConfigured ? 1 : 0)));
        parcel.writeByte(((byte) (this.planUpdatePending ? 1 : 0)));
        parcel.writeByte(((byte) (this.remoteRequestPending ? 1 : 0)));
    }

    /**
     * Receives the controller's events. The listener field may be null, and every call in this
     * class checks for that first.
     */
    public interface PlanStateListener {
        void onDeviceRemoved(SharedPlanDevice device);

        void onLoadStarted();

        void setPlanStartHour(int startHour);

        void onNeedsActionChanged(boolean needsAction);

        void onPlanCleared();

        void onPlanConfigChanged(IPlanConfig config);

        void onPlanLoaded();

        void onRemoteRequestEnded();

        void onRemoteRequestStarted();

        void onRequestFailed(SharedPlanRequestTypeEnum requestType);

        boolean isReady();

        void onCycleReloaded();

        void onSharedStepChanged(PlanState state);

        void onSharedStepEnded(PlanState state);

        void onSharedStepUpdated(PlanState state, boolean canAdvance);
    }
}

package com.velnovel.android.da.client.common.controller.state;

import com.velnovel.android.da.client.common.controller.PlanStateController;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;

/**
 * State machine used to navigate between sub-states and manage server-side changes
 * during the plan sharing process
 */
public final class StateMachine {

    /**
     * The current state
     */
    public PlanState state;

    /**
     * The {@link PlanStateController} that owns this {@link StateMachine}
     */
    public PlanStateController controller;

    /**
     * Create a new {@link StateMachine}
     *
     * @param controller
     */
    public StateMachine(PlanStateController controller) {
        this.controller = controller;
        // Every machine starts in group setup until update() picks another state.
        setState(new GroupSetupState());
    }

    /**
     * Set the state to a new state of type {@link PlanState}
     *
     * @param state
     */
    protected void setState(PlanState state) {
        this.state = state;
        // Attach runs after assignment; states keep only the first machine they are given.
        this.state.attach(this);
    }

    /**
     * Called before advancing to the next state
     *
     * @return true if this state machine can proceed
     */
    public boolean canAdvance() {
        return state.canEnter(controller);
    }

    /**
     * Update the {@link StateMachine}
     */
    public void update() {
        // Branch order matters because the first match wins. Role 0 overrides even an active
        // shared plan.
        if(controller.sharedGroupRole == 0) {
            setState(new GroupSetupState());
        } else if(controller.getSyncController().syncGetIsSharedPlanActive()) {
            setState(new SharedPlanState());
        } else if(controller.planConfig.getIsConfigured() ||
                (controller.planConfig.getGroup() == null ||
                        controller.planConfig.getGroup().getServerGroupId() == null)) {
            // A configured plan, or one with no server group id, goes back to group setup.
            setState(new GroupSetupState());
        } else if(controller.deviceNameConfirmed) {
            setState(new StatsReportState());
        } else if(((SharedPlanPlanConfig)controller.planConfig).getSharedPlanGroup()
                .getServerGroupId() != null) {
            // The cast requires a SharedPlanPlanConfig. When no branch matches, the current state
            // is kept.
            setState(new JoinState());
        }
    }
}

/*
 * State with id 2 that sends a stats report of device usage. For group roles 1 and 2 it first
 * marks the plan configured and saves it. Both reset and enter replace this state with
 * SharedPlanState on the attached machine.
 */
package com.velnovel.android.da.client.common.controller.state;

import com.velnovel.android.da.client.common.controller.PlanStateController;

/**
 * The state in which usage data on the device is sent to the server as a stats report
 */
public final class StatsReportState implements PlanState {

    /**
     * The {@link StateMachine}
     */
    private StateMachine machine;

    @Override
    public int getStateId() {
        return 2;
    }

    @Override
    public void attach(StateMachine machine) {
        if(this.machine == null) {
            this.machine = machine;
        }
    }

    @Override
    public void reset() {
        // Unlike the other states, reset here changes the machine's state rather than doing
        // nothing.
        machine.setState(new SharedPlanState());
    }

    @Override
    public boolean process(PlanStateController controller) {
        switch(controller.sharedGroupRole) {
            case 1:
            case 2:
                // Role 0 leaves the config untouched, but the stats report below is still sent.
                controller.planConfig.setIsConfigured(true);
                controller.saveChanges();
                break;
            case 0:
            default:
                break;
        }

        if(controller.listener != null && controller.listener.isReady()) {
            controller.setLoading(true);
            controller.getSyncController().asyncSendStatsReportRequest();
        }

        // Returns false even when the report request was sent, unlike the other states' process
        // methods.
        return false;
    }

    @Override
    public boolean transition(StateMachine machine, PlanStateController controller) {
        return false;
    }

    @Override
    public boolean canEnter(PlanStateController controller) {
        // Always true, so the machine can always advance to SharedPlanState.
        return true;
    }

    @Override
    public void enter(PlanStateController controller) {
        machine.setState(new SharedPlanState());
    }
}

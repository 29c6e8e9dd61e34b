/*
 * State with id 1 that sends a combined join-and-register request, and once the device name is set
 * it advances to StatsReportState. transition backs out of joining: it replaces planConfig with
 * the config returned by clearing the shared plan and returns the machine to GroupSetupState.
 */
package com.velnovel.android.da.client.common.controller.state;

import com.velnovel.android.da.client.common.controller.PlanStateController;

/**
 * The state used to join a group and register with it
 */
public final class JoinState implements PlanState {

    /**
     * The {@link StateMachine}
     */
    private StateMachine machine;

    @Override
    public int getStateId() {
        return 1;
    }

    @Override
    public void attach(StateMachine machine) {
        if(this.machine == null) {
            this.machine = machine;
        }
    }

    @Override
    public void reset() {

    }

    @Override
    public boolean process(PlanStateController controller) {
        // Unlike role 1 in GroupSetupState, a false result here does not stop the request.
        controller.updateSharedDeviceName();

        if(controller.listener != null && controller.listener.isReady()) {
            controller.setLoading(true);
            controller.getSyncController().asyncSendCombinedJoinAndRegisterRequest();
        }

        // Returns true whether or not the listener was ready to send.
        return true;
    }

    @Override
    public boolean transition(StateMachine machine, PlanStateController controller) {
        controller.planConfig = controller.getSyncController().syncClearSharedPlanConfig();
        machine.setState(new GroupSetupState());
        return true;
    }

    @Override
    public boolean canEnter(PlanStateController controller) {
        // A null or empty device name keeps the machine in this state.
        return controller.deviceName != null && !controller.deviceName.isEmpty();
    }

    @Override
    public void enter(PlanStateController controller) {
        machine.setState(new StatsReportState());
    }
}

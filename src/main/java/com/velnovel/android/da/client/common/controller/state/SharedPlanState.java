/*
 * State with id 3 that pushes edits of a shared plan this device owns to the server. When there is
 * nothing to push, it finishes in TerminalState. enter first restores baselinePlanConfig through
 * syncResetPlan when a plan update is pending, then also ends in TerminalState.
 */
package com.velnovel.android.da.client.common.controller.state;

import com.velnovel.android.da.client.common.controller.PlanStateController;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.da.common.sdk.entities.SharedPlanQuotaTypeEnum;

/**
 * The state used to maintain the shared plan
 */
public final class SharedPlanState implements PlanState {

    /**
     * The {@link StateMachine}
     */
    private StateMachine machine;

    @Override
    public int getStateId() {
        return 3;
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
        // Only a configured plan whose group this device owns and whose settings changed is pushed
        // to the server; any other case ends the flow in TerminalState. The cast requires
        // planConfig to be a SharedPlanPlanConfig.
        if(controller.isPlanConfigured && ((SharedPlanPlanConfig)controller.planConfig).getSharedPlanGroup()
                .getAmGroupOwner() && !controller.isPlanUnchanged()) {
            // Changes are saved locally before, and regardless of, whether the listener is ready
            // to send.
            controller.saveChanges();

            if(controller.listener != null && controller.listener.isReady()) {
                controller.setLoading(true);
                SharedPlanPlanConfig currPlan = (SharedPlanPlanConfig)controller.planConfig;

                // The group update is keyed by the stored "guid" preference, with "" when none is
                // stored. The fourth argument is true only when the group's quota type is
                // Relative.
                String guid = controller.getSyncController().syncFetchPreference("guid", "");
                controller.getSyncController().asyncSendGroupUpdateRequest(guid, null, currPlan,
                        currPlan.getSharedPlanGroup().getQuotaType().equals(SharedPlanQuotaTypeEnum.Relative), true);
            }
        } else {
            machine.setState(new TerminalState());
        }
        // Returns true in both branches, including when the machine was moved to TerminalState.
        return true;
    }

    @Override
    public boolean transition(StateMachine machine, PlanStateController controller) {
        return false;
    }

    @Override
    public boolean canEnter(PlanStateController controller) {
        // Always true, so StateMachine.canAdvance never blocks in this state.
        return true;
    }

    @Override
    public void enter(PlanStateController controller) {
        if(controller.planUpdatePending) {
            // The cast requires baselinePlanConfig to be a PlanConfig.
            controller.getSyncController().syncResetPlan((PlanConfig) controller.baselinePlanConfig);
        }
        machine.setState(new TerminalState());
    }
}

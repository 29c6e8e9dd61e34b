/*
 * State with id 4 in which each method does nothing. process reports true, while canEnter, and so
 * StateMachine.canAdvance, reports false. transition reports no change, and attach keeps no
 * machine, so the machine stays here until StateMachine.update or setState replaces it.
 */
package com.velnovel.android.da.client.common.controller.state;

import com.velnovel.android.da.client.common.controller.PlanStateController;

/**
 * The final state, in which nothing more is done
 */
public final class TerminalState implements PlanState {

    @Override
    public int getStateId() {
        return 4;
    }

    @Override
    public void attach(StateMachine machine) {

    }

    @Override
    public void reset() {

    }

    @Override
    public boolean process(PlanStateController controller) {
        return true;
    }

    @Override
    public boolean transition(StateMachine machine, PlanStateController controller) {
        return false;
    }

    @Override
    public boolean canEnter(PlanStateController controller) {
        return false;
    }

    @Override
    public void enter(PlanStateController controller) {
    }
}

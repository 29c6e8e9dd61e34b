package com.velnovel.android.da.client.common.controller.state;

import com.velnovel.android.da.client.common.controller.PlanStateController;

/**
 * Defines behavior required for states within a {@link StateMachine}
 */
public interface PlanState {

    /**
     * @return a unique identifier for this state
     */
    int getStateId();

    /**
     * Attach to the {@link StateMachine}
     *
     * @param machine
     */
    void attach(StateMachine machine);

    /**
     * Process this state. In general, a state will send the server-side requests it needs
     * when a request can be made.
     *
     * @param controller
     *
     * @return true if the state was processed
     */
    boolean process(PlanStateController controller);

    /**
     * Handle a transition out of this state to another state
     *
     * @param machine
     * @param controller
     *
     * @return true if the machine changed state
     */
    boolean transition(StateMachine machine, PlanStateController controller);

    /**
     * @param controller
     *
     * @return true if the machine can advance past this state
     */
    boolean canEnter(PlanStateController controller);

    /**
     * Advance the {@link StateMachine} to the state that follows this one
     *
     * @param controller
     */
    void enter(PlanStateController controller);

    /**
     * Reset the state
     */
    void reset();
}

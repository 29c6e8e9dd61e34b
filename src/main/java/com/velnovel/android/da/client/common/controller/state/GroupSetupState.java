/*
 * State with id 0 that starts a shared group according to controller.sharedGroupRole. Role 1 saves
 * the device name and changes, then asks the sync controller to create a group using the stored
 * "guid" preference. Role 2 asks it to fetch an existing group by the shared PIN. canEnter decides
 * whether the machine may advance, and enter then moves it to StatsReportState for role 1 or
 * JoinState for role 2. Requests go out only when the controller's listener is present and ready.
 */
package com.velnovel.android.da.client.common.controller.state;

import com.velnovel.android.da.client.common.controller.PlanStateController;

/**
 * The state used to create a group or to fetch one by PIN, depending on the selected group role
 */
public final class GroupSetupState implements PlanState {

    /**
     * The {@link StateMachine}
     */
    private StateMachine machine;

    @Override
    public int getStateId() {
        return 0;
    }

    @Override
    public void attach(StateMachine machine) {
        // Only the first machine is kept; any later attach call is ignored.
        if(this.machine == null) {
            this.machine = machine;
        }
    }

    @Override
    public void reset() {

    }

    @Override
    public boolean process(PlanStateController controller) {
        switch(controller.sharedGroupRole) {
            // Role 1 creates a new group
            case 1:
                // Short-circuit: saveChanges runs only if updateSharedDeviceName returns true, and
                // a false from either call returns false with no request sent.
                if(controller.updateSharedDeviceName() && controller.saveChanges()) {
                    if(controller.listener != null && controller.listener.isReady()) {
                        controller.setLoading(true);

                        String guid = controller.getSyncController().syncFetchPreference("guid", "");
                        controller.getSyncController().asyncSendGroupCreateRequest(guid);
                    }
                    // Reports success even when the listener was not ready and no create request
                    // was sent.
                    return true;
                }
                return false;
            // Role 2 fetches an existing group by its PIN
            case 2:
                if(controller.listener != null && controller.listener.isReady()) {
                    controller.setLoading(true);

                    controller.getSyncController().asyncSendGroupFetchRequestWithPin(controller.sharedPlanPin);
                }
                return true;
            case 0:
            default:
                // Role 0 (no group chosen) and any unknown role cannot be processed.
                return false;
        }
    }

    @Override
    public boolean transition(StateMachine machine, PlanStateController controller) {
        // No transition out of this state, so the machine is left unchanged.
        return false;
    }

    @Override
    public boolean canEnter(PlanStateController controller) {

        switch(controller.sharedGroupRole) {
            case 0:
                return false;
            case 1:
                // The usage limit must be positive or exactly -1, so 0 or -2 fails. The device
                // name must also be non-empty and the cycle start date present.
                return (controller.planConfig.getUsageLimit() > 0 ||
                        controller.planConfig.getUsageLimit() == -1) && controller.deviceName != null &&
                        !controller.deviceName.isEmpty() && controller.getCycleStartDate(false) !=
                        null;
            case 2:
                // The PIN needs at least 6 characters, so "12345" fails.
                return controller.sharedPlanPin != null && controller.sharedPlanPin.length() >= 6;
            default:
                return false;
        }
    }

    @Override
    public void enter(PlanStateController controller) {
        switch(controller.sharedGroupRole) {
            case 1:
                // machine is set by attach, which StateMachine.setState calls before the state is
                // used.
                machine.setState(new StatsReportState());
                break;
            case 2:
                machine.setState(new JoinState());
                break;
            default:
                break;
        }
    }
}

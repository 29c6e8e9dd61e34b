package com.velnovel.android.da.common.sdk.entities;

/**
 * Events of the user's way through the app, sent to the analytics and attribution tools by name.
 * An event that also counts as a check-in names its check-in reason; the others have none.
 */
public enum LeanplumEventsEnum
{
    EVENT_ACCEPT_TOS("accept_tos", null),
    EVENT_HAS_USED_PLAN_MATCHER("has_used_plan_matcher", null),
    EVENT_MENU_OPENED("menu_opened", null),
    EVENT_ON_BOARDING_SURVEY_NOTIFY("on_boarding_survey_notify", null),
    EVENT_ON_BOARDING_SURVEY_SKIP("on_boarding_survey_skip", null),
    EVENT_ON_USAGE_PERMISSION_GRANTED("on_usage_permission_granted", CheckInReasonEnum.UsageStatsPermissionGranted),
    EVENT_ON_USAGE_PERMISSION_NOT_GRANTED("on_usage_permission_not_granted", CheckInReasonEnum.UsageStatsPermissionNotGranted),
    EVENT_SCREEN_JOIN_SHARED_PLAN("screen_join_shared_plan", null),
    EVENT_SCREEN_SET_MOBILE_PLAN("screen_set_mobile_plan", null),
    EVENT_SCREEN_SET_OR_JOIN_SHARED_PLAN("screen_set_or_join_shared_plan", null),
    EVENT_SCREEN_SET_ROAMING_PLAN("screen_set_roaming_plan", null),
    EVENT_SCREEN_SET_SHARED_PLAN("screen_set_shared_plan", null),
    EVENT_SCREEN_SHARED_PLAN_CONFIGURED("screen_shared_plan_configured", null),
    EVENT_SCREEN_SHARED_PLAN_FOUND("screen_shared_plan_found", null),
    EVENT_SCREEN_SHARED_PLAN_REMOTE_CREATED("screen_shared_plan_remote_created", null),
    EVENT_SCREEN_SKIP_PLAN("screen_skip_plan", null),
    EVENT_SCREEN_TOS("screen_tos", null),
    EVENT_SET_MOBILE_PLAN_COMPLETED("set_mobile_plan_completed", null),
    EVENT_SET_ROAMING_PLAN_COMPLETED("set_roaming_plan_completed", null),
    EVENT_SHOW_USAGE_PERMISSION_POP_UP("show_usage_permission_pop_up", null),
    EVENT_TAP_USAGE_PERMISSION_BUTTON_SUMMARY("tap_usage_permission_button_summary", null);

    private final String eventName;
    private final CheckInReasonEnum checkInReason;

    LeanplumEventsEnum(String eventName, CheckInReasonEnum checkInReason)
    {
        this.eventName = eventName;
        this.checkInReason = checkInReason;
    }

    /**
     * @return the name the event is sent under
     */
    public String getEventName()
    {
        return eventName;
    }

    /**
     * @return the check-in reason of the event, or null when it is no check-in
     */
    public CheckInReasonEnum getCheckInReason()
    {
        return checkInReason;
    }
}

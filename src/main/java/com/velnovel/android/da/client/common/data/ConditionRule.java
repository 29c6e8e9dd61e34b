package com.velnovel.android.da.client.common.data;

import com.velnovel.android.da.client.common.application.ScreenType;

/**
 * The Class ConditionRule.
 */
public final class ConditionRule
{
    
    /**
     * Instantiates a new condition rule.
     */
    public ConditionRule()
    {
        // The default rule has type 1 and no title or description. Every public constructor with a
        // title uses type 0.
        this(1, null, null, ScreenType.Unknown, 0, true, false);
    }

    /**
     * Instantiates a new condition rule.
     *
     * @param title the title
     * @param description the description
     * @param nextScreen the next screen
     */
    public ConditionRule(String title, String description, ScreenType nextScreen)
    {
        // Uses priority 0 with both flags false.
        this(0, title, description, nextScreen, 0, false, false);
    }

    /**
     * Instantiates a new condition rule.
     *
     * @param title the title
     * @param description the description
     * @param nextScreen the next screen
     * @param priority the priority
     * @param dismissable the dismissable flag
     * @param repeating the repeating flag
     */
    public ConditionRule(String title, String description, ScreenType nextScreen, int priority, boolean dismissable, boolean repeating)
    {
        this(0, title, description, nextScreen, priority, dismissable, repeating);
    }

    /**
     * Instantiates a new condition rule.
     *
     * @param type the type
     * @param title the title
     * @param description the description
     * @param nextScreen the next screen
     * @param priority the priority
     * @param dismissable the dismissable flag
     * @param repeating the repeating flag
     */
    private ConditionRule(int type, String title, String description, ScreenType nextScreen, int priority, boolean dismissable, boolean repeating)
    {
        // All public constructors funnel through here, so type is 0 or 1.
        this.type = type;
        this.title = title;
        this.description = description;
        this.state = nextScreen;
        // Every rule starts not dismissed, whichever constructor is used.
        this.dismissed = false;
        this.repeating = repeating;
        this.priority = priority;
        this.enabled = dismissable;
    }

    /** The type. */
    public int type;

    /** The title. */
    public String title;

    /** The description. */
    public String description;

    /** The state. */
    public ScreenType state = ScreenType.Unknown;

    /** The dismissed. */
    public boolean dismissed;

    /** The repeating. */
    public boolean repeating;

    /** The priority. */
    public int priority;
    
    /** The enabled. */
    public boolean enabled;



}

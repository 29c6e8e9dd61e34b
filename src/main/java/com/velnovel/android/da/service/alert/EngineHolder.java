/*
 * Holds one Engine reference in a public, mutable field.
 */
package com.velnovel.android.da.service.alert;

import com.velnovel.android.da.service.engine.control.Engine;

public final class EngineHolder
{
    public Engine engine;

    public EngineHolder(Engine engine)
    {
        this.engine = engine;
    }
}

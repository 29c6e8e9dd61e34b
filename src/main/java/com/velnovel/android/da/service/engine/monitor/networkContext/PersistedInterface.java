package com.velnovel.android.da.service.engine.monitor.networkContext;

/**
 * A network interface as stored (JSON list under "network_interfaces"): its name, the type found
 * for it and the type assumed from its name. A field that does not apply is "".
 */
public class PersistedInterface
{
    public String interfaceName;
    public String interfaceType;
    public String assumedType;
}

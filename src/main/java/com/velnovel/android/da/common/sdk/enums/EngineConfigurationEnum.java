package com.velnovel.android.da.common.sdk.enums;

/**
 * Enum to identify the configuration the engine is using
 */
public enum EngineConfigurationEnum {

    /**
     * The constants hold no values or lookup, so adding one needs no other change here.
     */
    EngineConfigTypeMDM,

    EngineConfigTypeLDA,

    EngineConfigTypeAstro,
}

package com.velnovel.android.da.common;

import com.velnovel.android.da.common.sdk.enums.EngineConfigurationEnum;

/**
 * PURPOSE: Have a single place to configure EngineConfig
 */
public final class EngineConfig
{
	/**
	 * Single compile-time choice of engine type. Change it here to switch engines.
	 */
	public static final EngineConfigurationEnum engineType = EngineConfigurationEnum.EngineConfigTypeLDA;
}

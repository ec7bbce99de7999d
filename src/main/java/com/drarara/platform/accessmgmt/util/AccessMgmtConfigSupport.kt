/*
 * Exposes, as extension functions on ConfigurationSource, the maximum login attempts and whether
 * that limit is enabled, each with a fallback default.
 */
package com.drarara.platform.accessmgmt.util

import com.drarara.platform.config.ConfigurationSource
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

public object AccessMgmtConfigSupport {

    private const val CFG_MAX_ATTEMPTS: String = "xdm.idm.maxloginattempts"
    private const val CFG_MAX_ATTEMPTS_ENABLED: String = "xdm.idm.maxloginattempts.enable"
    private const val ACCESSMGMT_CONFIG_PREFIX = "xdm.idm"


    /**
     * From Java these become static methods taking the source as their first argument, plus an
     * overload that leaves out the default.
     */
    @JvmStatic
    @JvmOverloads
    public fun ConfigurationSource.getLoginMaxAttempts(
        defaultValue: Int = 5
    ): Int = this.getIntProperty(CFG_MAX_ATTEMPTS, defaultValue)

    @JvmStatic
    @JvmOverloads
    public fun ConfigurationSource.getLoginLimitEnabled(
        defaultValue: Boolean = true
    ) : Boolean = this.getBooleanProperty(CFG_MAX_ATTEMPTS_ENABLED, defaultValue)
}

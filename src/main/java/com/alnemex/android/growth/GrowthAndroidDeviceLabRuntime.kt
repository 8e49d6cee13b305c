package com.alnemex.android.growth

import android.content.Context

/**
 * Device-lab runtime: clears the growth gate bridge and installs no runtime.
 */
object GrowthAndroidDeviceLabRuntime {
    fun install(applicationContext: Context): GrowthRuntimeConfigLoadResult {
        applicationContext.applicationContext
        // Clears any runtime that was installed earlier.
        GrowthAppGateBridge.install(null)
        return GrowthRuntimeConfigLoadResult.AllOff(GrowthRuntimeConfigLoadResult.Reason.BuildLocked)
    }

    /**
     * Always null: this runtime accepts no direct-invite origin.
     */
    internal fun validatedDirectInviteOrigin(raw: String): String? = null
}

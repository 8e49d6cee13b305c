/*
 * Installs the device-lab growth runtime on the application context and returns its nullable
 * config load result.
 */
package com.alnemex.android

import com.alnemex.android.growth.GrowthAndroidDeviceLabRuntime
import com.alnemex.android.growth.GrowthRuntimeConfigLoadResult

internal fun AlneMexApplication.installDeviceLabRuntime(): GrowthRuntimeConfigLoadResult? {
    return GrowthAndroidDeviceLabRuntime.install(applicationContext)
}

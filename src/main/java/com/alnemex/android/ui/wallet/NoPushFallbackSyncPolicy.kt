package com.alnemex.android.ui.wallet

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.PowerManager
import com.alnemex.android.push.AlneMexPushAvailabilityRuntime

/**
 * When push is unavailable the app polls instead; this policy says whether polling may run and
 * how long to wait between polls under the device's current constraints.
 */
internal object NoPushFallbackSyncPolicy {
    data class DeviceConstraints(
        val online: Boolean,
        val powerSave: Boolean,
    )

    private const val maxIntervalMs = 300_000L
    private const val powerSaveMinIntervalMs = 60_000L

    fun canRunNow(): Boolean = AlneMexPushAvailabilityRuntime.noPushFallbackActive

    fun readDeviceConstraints(context: Context): DeviceConstraints {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = connectivity?.activeNetwork?.let { connectivity.getNetworkCapabilities(it) }
        val online = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        val powerSave = context.getSystemService(PowerManager::class.java)?.isPowerSaveMode == true
        return DeviceConstraints(online = online, powerSave = powerSave)
    }

    /** Null while the device is offline: nothing can be synced, so the caller waits and checks again. */
    fun constrainedIntervalMillis(baseMs: Long, constraints: DeviceConstraints): Long? {
        if (!constraints.online) return null
        return if (constraints.powerSave) baseMs.coerceAtLeast(powerSaveMinIntervalMs) else baseMs
    }

    /** A completed sync keeps the regular period; each failure in a row doubles it, up to five minutes. */
    fun intervalAfterResult(completed: Boolean, successPeriodMs: Long, failureRun: Int): Long {
        if (completed) return successPeriodMs
        return (successPeriodMs shl failureRun.coerceIn(0, 4)).coerceAtMost(maxIntervalMs)
    }
}

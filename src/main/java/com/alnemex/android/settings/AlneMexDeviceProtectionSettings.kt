package com.alnemex.android.settings

import com.alnemex.android.security.AlneMexAppLockTimeout

/**
 * These defaults must match the fallbacks used in AlneMexDeviceProtectionSettingsStore.load.
 */
data class AlneMexDeviceProtectionSettings(
    val protectSeedReveal: Boolean = true,
    val requireAppUnlock: Boolean = false,
    val appLockTimeout: AlneMexAppLockTimeout = AlneMexAppLockTimeout.ThirtySeconds,
)

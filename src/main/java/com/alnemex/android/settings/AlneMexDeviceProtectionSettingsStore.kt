/*
 * Persists the device-protection settings in private shared preferences and answers keyguard
 * questions for the protection flow. load rebuilds the settings with fallbacks true, false and a
 * timeout parsed from a possibly missing string, and save writes all three fields. The keyguard
 * helpers treat a missing KeyguardManager as not secure, not locked, or no credential intent.
 */
package com.alnemex.android.settings

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent

import com.alnemex.android.security.AlneMexAppLockTimeout

class AlneMexDeviceProtectionSettingsStore(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    fun load(): AlneMexDeviceProtectionSettings =
        AlneMexDeviceProtectionSettings(
            protectSeedReveal = prefs.getBoolean(protectSeedRevealKey, true),
            requireAppUnlock = prefs.getBoolean(requireAppUnlockKey, false),
            appLockTimeout = AlneMexAppLockTimeout.fromStorageValue(prefs.getString(appLockTimeoutKey, null)),
        )

    fun save(settings: AlneMexDeviceProtectionSettings) {
        prefs.edit()
            .putBoolean(protectSeedRevealKey, settings.protectSeedReveal)
            .putBoolean(requireAppUnlockKey, settings.requireAppUnlock)
            .putString(appLockTimeoutKey, settings.appLockTimeout.storageValue)
            .apply()
    }

    fun isDeviceSecure(): Boolean =
        appContext.getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true

    fun isDeviceLocked(): Boolean =
        appContext.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == true

    fun credentialIntent(title: String, description: String): Intent? {
        val keyguardManager = appContext.getSystemService(KeyguardManager::class.java) ?: return null
        // An insecure device yields null, so callers get no credential prompt to launch.
        if (!keyguardManager.isDeviceSecure) return null
        @Suppress("DEPRECATION")
        return keyguardManager.createConfirmDeviceCredentialIntent(title, description)
    }

    private companion object {
        const val prefsName = "alnemex_device_protection_settings_v1"
        const val protectSeedRevealKey = "protect_seed_reveal"
        const val requireAppUnlockKey = "require_app_unlock"
        const val appLockTimeoutKey = "app_lock_timeout"
    }
}
